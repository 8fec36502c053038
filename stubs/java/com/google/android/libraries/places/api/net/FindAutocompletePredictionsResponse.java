// Stand-in for Google Places SDK (not served by Maven Central): called members only; the Places service is not reachable here, so requests fail with ApiException NETWORK_ERROR (7).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.List;

/** Answer of a place search. */
public final class FindAutocompletePredictionsResponse {
	private final List<AutocompletePrediction> mPredictions;

	public FindAutocompletePredictionsResponse(List<AutocompletePrediction> predictions) {
		mPredictions = predictions;
	}

	public List<AutocompletePrediction> getAutocompletePredictions() {
		return mPredictions;
	}
}
