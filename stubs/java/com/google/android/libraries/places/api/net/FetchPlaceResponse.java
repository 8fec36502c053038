// Stand-in for Google Places SDK (not served by Maven Central): called members only; the Places service is not reachable here, so requests fail with ApiException NETWORK_ERROR (7).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

/** Answer of a fetch request. */
public final class FetchPlaceResponse {
	private final Place mPlace;

	public FetchPlaceResponse(Place place) {
		mPlace = place;
	}

	public Place getPlace() {
		return mPlace;
	}
}
