// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** What a sign-in asks for. */
public final class GoogleSignInOptions {
	/**
	 * Holds only the openid scope, whereas Play services' DEFAULT_SIGN_IN also requests the user's
	 * basic profile.
	 */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestScopes(new Scope("openid")).build();

	private final Set<Scope> mScopes;
	private final String mServerClientId;
	private final boolean mEmail;

	private GoogleSignInOptions(Set<Scope> scopes, String serverClientId, boolean email) {
		mScopes = Collections.unmodifiableSet(scopes);
		mServerClientId = serverClientId;
		mEmail = email;
	}

	public Set<Scope> getScopes() {
		return mScopes;
	}

	public String getServerClientId() {
		return mServerClientId;
	}

	public boolean isEmailRequested() {
		return mEmail;
	}

	/** Builder of sign-in options. */
	public static final class Builder {
		private final Set<Scope> mScopes = new LinkedHashSet<>();
		private String mServerClientId;
		private boolean mEmail;

		public Builder() {
		}

		public Builder(GoogleSignInOptions options) {
			mScopes.addAll(options.mScopes);
			mServerClientId = options.mServerClientId;
			mEmail = options.mEmail;
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			mScopes.add(scope);
			mScopes.addAll(Arrays.asList(scopes));
			return this;
		}

		public Builder requestServerAuthCode(String serverClientId) {
			mServerClientId = serverClientId;
			return this;
		}

		public Builder requestEmail() {
			mEmail = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(new LinkedHashSet<>(mScopes), mServerClientId, mEmail);
		}
	}
}
