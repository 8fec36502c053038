/*
 * Feeds place predictions into an auto-complete list. The filter's worker thread sends the typed
 * text to the PlacesClient, together with one session token and the country, and waits for the
 * answer; publishResults then swaps the predictions into mResults on the UI thread. getCount,
 * getItem and getView read only mResults, and a chosen row turns into the prediction's full text.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Place suggestions for the store finder's search field. Suggestions come from the Places service
 * (a plain stand-in here); without answers the list stays empty and the typed text is searched as
 * it is.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
	private final PlacesClient mClient;
	private final Object mBounds;
	private final String mCountry;
	/**
	 * Written only in publishResults, so it changes on the UI thread, where the list also reads
	 * it.
	 */
	private final List<AutocompletePrediction> mResults = new ArrayList<>();
	/**
	 * One token for the adapter's whole lifetime, sent with every request.
	 */
	private final AutocompleteSessionToken mSessionToken = AutocompleteSessionToken.newInstance();

	/**
	 * @param bounds  area to prefer (may be null)
	 * @param country ISO country to restrict the suggestions to (may be null)
	 */
	public PlaceAutocompleteAdapter(Context context, PlacesClient client, Object bounds, String country) {
		// The simple_expandable_list_item_2 layout supplies the text1 and text2 views that getView
		// fills.
		super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
		mClient = client;
		mBounds = bounds;
		mCountry = country;
	}

	@Override
	public int getCount() {
		return mResults.size();
	}

	@Override
	public AutocompletePrediction getItem(int position) {
		return mResults.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base row binds text1 to the item's toString. Both text views are then overwritten
		// with the prediction's primary and secondary text, and the null style argument means no
		// highlighting.
		View row = super.getView(position, convertView, parent);
		AutocompletePrediction item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.getPrimaryText(null));
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getSecondaryText(null));
		return row;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<AutocompletePrediction> predictions = new ArrayList<>();
				// Runs on the filter's worker thread, so the blocking wait is allowed; a failed
				// request leaves the suggestions empty.
				if (constraint != null && constraint.length() > 0 && mClient != null) {
					// Reached only with non-empty text and a non-null client; otherwise an empty
					// list is published.
					FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
							.setSessionToken(mSessionToken)
							.setCountry(mCountry)
							.setQuery(constraint.toString())
							.build();
					try {
						// Tasks.await blocks until the task completes and throws
						// ExecutionException when the task failed.
						predictions.addAll(Tasks.await(mClient.findAutocompletePredictions(request)).getAutocompletePredictions());
					} catch (ExecutionException e) {
						LoggerFactory.getLogger(PlaceAutocompleteAdapter.class).warn("no place suggestions for '{}': {}", constraint, e.getCause() == null ? e : e.getCause().getMessage());
					} catch (InterruptedException e) {
						// Restores the interrupt flag that catching the exception cleared, so the
						// worker thread can still see it.
						Thread.currentThread().interrupt();
					}
				}
				results.values = predictions;
				results.count = predictions.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mResults.clear();
				if (results != null && results.values != null) {
					mResults.addAll((List<AutocompletePrediction>) results.values);
				}
				// Zero results invalidate the data set instead of reporting a change, as happens
				// when the field is cleared.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// Defines what the field shows once a suggestion is picked: the prediction's full
				// text, without styling.
				return resultValue instanceof AutocompletePrediction
						? ((AutocompletePrediction) resultValue).getFullText(null) : super.convertResultToString(resultValue);
			}
		};
	}

	public String getCountry() {
		return mCountry;
	}
}
