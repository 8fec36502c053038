/*
 * Checks that the Places API can be reached by sending one autocomplete query and blocking until
 * its callback answers. check() builds a fresh client and session token and fires the request. The
 * success or failure listener then hands its outcome to a shared ConditionalValue that the calling
 * thread waits on, and a non-null list means OK.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.text.SpannableStringBuilder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.core.concurrent.ConditionalValue;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

class ConstraintPlacesAPI implements CheckConstraint {

  /**
   * Supplies the Context for both the Places client and the error Toast.
   */
  UIController mController;

  ConstraintPlacesAPI(UIController controller) {
    mController = controller;
  }

  @Override public String getTitle() {
    return null;
  }

  @Override public SpannableStringBuilder getDescription() {
    return new SpannableStringBuilder("Places-API-Key funktioniert");
  }

  @Override public CheckResult check() {
    // Create a new Places client instance.
    PlacesClient placesClient = Places.createClient(mController.getContext());

    // Create a new token for the autocomplete session. Pass this to FindAutocompletePredictionsRequest.
    AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

    // Use the builder to create a FindAutocompletePredictionsRequest.
    FindAutocompletePredictionsRequest request =
        FindAutocompletePredictionsRequest.builder().setSessionToken(token)
            .setQuery("123")
            .build();
    // Shared between the listeners and the waiting thread: success stores a copy of the
    // predictions, and any failure stores null.
    ConditionalValue<List<AutocompletePrediction>> result = new ConditionalValue<>();
    placesClient.findAutocompletePredictions(request).addOnSuccessListener((c) -> {
      // An empty prediction list still passes, since only a non-null value is tested below.
      result.set(new ArrayList<>(c.getAutocompletePredictions()));
    }).addOnFailureListener(e -> {

      // Only ApiException failures are logged and shown as a Toast; any other exception just sets
      // null.
      if (e instanceof ApiException) {
        ApiException apiException = (ApiException) e;

        Log.e(getClass().getSimpleName(),"Place not found: " + apiException.getStatusCode());

        Toast.makeText(mController.getContext(),
            "Error contacting API: " + apiException.getMessage(),
            Toast.LENGTH_SHORT).show();
        LoggerFactory.getLogger(this.getClass())
            .error(this.getClass().getSimpleName(),
                "Error getting autocomplete prediction API call: " + apiException.toString());
      }
      result.set(null);
    });

    try {
      // Waits with a limit of 60 * 1000 = 60000; an interruption is logged and the check falls
      // through to PROBLEM.
      result.await(60 * 1000);
      if (result.get() != null) {
        return CheckResult.OK;
      }
    } catch (InterruptedException e) {
      LoggerFactory.getLogger(this.getClass())
          .error("Exception while waiting!", e);
    }

    // Reached when the stored value is null or the wait was interrupted.
    return CheckResult.PROBLEM;
  }
}
