// Stand-in for Google Places SDK (not served by Maven Central): called members only; the Places service is not reachable here, so requests fail with ApiException NETWORK_ERROR (7).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Client of the Places service; every request fails, the service is not reachable. */
public class PlacesClient {
	private final String mApiKey;

	public PlacesClient(String apiKey) {
		mApiKey = apiKey;
	}

	/**
	 * Both requests fail at once with an ApiException, whatever the request. The SDK's client
	 * sends the request to the Places service instead.
	 */
	public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
		return Tasks.forException(failure());
	}

	public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
		return Tasks.forException(failure());
	}

	private ApiException failure() {
		if (mApiKey == null) {
			return new ApiException(new Status(9011, "Places must be initialized first"));
		}
		return new ApiException(new Status(7, "NETWORK_ERROR: Places service not reachable"));
	}
}
