// Stand-in for Google Places SDK (not served by Maven Central): called members only; the Places service is not reachable here, so requests fail with ApiException NETWORK_ERROR (7).
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/** Entry to the Places SDK. */
public final class Places {
	private static volatile String sApiKey;

	private Places() {
	}

	public static synchronized void initialize(Context context, String apiKey) {
		if (apiKey == null) {
			throw new IllegalArgumentException("API Key must not be null.");
		}
		sApiKey = apiKey;
	}

	public static boolean isInitialized() {
		return sApiKey != null;
	}

	public static PlacesClient createClient(Context context) {
		// No initialisation check; the real createClient throws IllegalStateException before
		// Places.initialize.
		return new PlacesClient(sApiKey);
	}
}
