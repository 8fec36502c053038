// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.common.api;

/** An OAuth scope. */
public final class Scope {
	private final String mScopeUri;

	public Scope(String scopeUri) {
		mScopeUri = scopeUri;
	}

	public String getScopeUri() {
		return mScopeUri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Scope && mScopeUri.equals(((Scope) o).mScopeUri);
	}

	@Override
	public int hashCode() {
		return mScopeUri.hashCode();
	}

	@Override
	public String toString() {
		return mScopeUri;
	}
}
