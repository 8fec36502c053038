// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** A signed-in Google account. */
public class GoogleSignInAccount {
	private final String mEmail;
	private final String mServerAuthCode;
	private final Set<Scope> mGrantedScopes;

	public GoogleSignInAccount(String email, String serverAuthCode, Set<Scope> grantedScopes) {
		mEmail = email;
		mServerAuthCode = serverAuthCode;
		mGrantedScopes = Collections.unmodifiableSet(new LinkedHashSet<>(grantedScopes));
	}

	public String getEmail() {
		return mEmail;
	}

	public String getServerAuthCode() {
		return mServerAuthCode;
	}

	public Set<Scope> getGrantedScopes() {
		return mGrantedScopes;
	}
}
