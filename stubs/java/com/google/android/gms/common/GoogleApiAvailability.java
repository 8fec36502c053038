// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.common;

import android.content.Context;

/** Reports Play services as missing (ConnectionResult.SERVICE_MISSING = 1). */
public class GoogleApiAvailability {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return SERVICE_MISSING;
	}

	public String getErrorString(int errorCode) {
		switch (errorCode) {
			case SUCCESS: return "SUCCESS";
			case SERVICE_MISSING: return "SERVICE_MISSING";
			default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
		}
	}
}
