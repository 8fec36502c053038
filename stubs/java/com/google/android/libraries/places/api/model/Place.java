// Stand-in for Google Places SDK (not served by Maven Central): called members only; the Places service is not reachable here, so requests fail with ApiException NETWORK_ERROR (7).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** A place with the fields a request asked for. */
public class Place {
	/** Fields a request can ask for. */
	public enum Field {
		ID, NAME, LAT_LNG, ADDRESS
	}

	private final String mId;
	private final String mName;
	private final LatLng mLatLng;

	public Place(String id, String name, LatLng latLng) {
		mId = id;
		mName = name;
		mLatLng = latLng;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public LatLng getLatLng() {
		return mLatLng;
	}
}
