// Stand-in for Google Places SDK (not served by Maven Central): called members only; the Places service is not reachable here, so requests fail with ApiException NETWORK_ERROR (7).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

/** A place search by text. */
public final class FindAutocompletePredictionsRequest {
	private final String mQuery;
	private final String mCountry;
	private final AutocompleteSessionToken mSessionToken;

	private FindAutocompletePredictionsRequest(String query, String country, AutocompleteSessionToken token) {
		mQuery = query;
		mCountry = country;
		mSessionToken = token;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getQuery() {
		return mQuery;
	}

	public String getCountry() {
		return mCountry;
	}

	public AutocompleteSessionToken getSessionToken() {
		return mSessionToken;
	}

	/** Builder of a search. */
	public static final class Builder {
		private String mQuery;
		private String mCountry;
		private AutocompleteSessionToken mSessionToken;

		public Builder setQuery(String query) {
			mQuery = query;
			return this;
		}

		public Builder setCountry(String country) {
			mCountry = country;
			return this;
		}

		public Builder setSessionToken(AutocompleteSessionToken token) {
			mSessionToken = token;
			return this;
		}

		public FindAutocompletePredictionsRequest build() {
			return new FindAutocompletePredictionsRequest(mQuery, mCountry, mSessionToken);
		}
	}
}
