// Stand-in for Google Places SDK (not served by Maven Central): called members only; the Places service is not reachable here, so requests fail with ApiException NETWORK_ERROR (7).
package com.google.android.libraries.places.api.model;

import java.util.UUID;

/** Groups the requests of one search session. */
public final class AutocompleteSessionToken {
	private final String mToken;

	private AutocompleteSessionToken(String token) {
		mToken = token;
	}

	public static AutocompleteSessionToken newInstance() {
		return new AutocompleteSessionToken(UUID.randomUUID().toString());
	}

	@Override
	public String toString() {
		return mToken;
	}
}
