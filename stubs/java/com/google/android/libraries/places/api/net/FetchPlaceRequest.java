// Stand-in for Google Places SDK (not served by Maven Central): called members only; the Places service is not reachable here, so requests fail with ApiException NETWORK_ERROR (7).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

/** Asks for the fields of one place. */
public final class FetchPlaceRequest {
	private final String mPlaceId;
	private final List<Place.Field> mFields;

	private FetchPlaceRequest(String placeId, List<Place.Field> fields) {
		mPlaceId = placeId;
		mFields = fields;
	}

	public static Builder builder(String placeId, List<Place.Field> fields) {
		return new Builder(placeId, fields);
	}

	public String getPlaceId() {
		return mPlaceId;
	}

	public List<Place.Field> getPlaceFields() {
		return mFields;
	}

	/** Builder of a fetch request. */
	public static final class Builder {
		private final String mPlaceId;
		private final List<Place.Field> mFields;

		Builder(String placeId, List<Place.Field> fields) {
			mPlaceId = placeId;
			mFields = new ArrayList<>(fields);
		}

		public FetchPlaceRequest build() {
			return new FetchPlaceRequest(mPlaceId, mFields);
		}
	}
}
