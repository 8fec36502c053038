// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Sign-in client; no account is ever signed in without Play services. */
public class GoogleSignInClient {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	private final GoogleSignInOptions mOptions;

	GoogleSignInClient(GoogleSignInOptions options) {
		mOptions = options;
	}

	public Intent getSignInIntent() {
		Intent intent = new Intent(ACTION_SIGN_IN);
		intent.setPackage("com.google.android.gms");
		return intent;
	}

	/** Fails with SIGN_IN_REQUIRED (4): no earlier sign-in exists. */
	public Task<GoogleSignInAccount> silentSignIn() {
		return Tasks.forException(new ApiException(new Status(4, "SIGN_IN_REQUIRED")));
	}

	public Task<Void> signOut() {
		// Completes at once, whereas Play services signs the current account out.
		return Tasks.forResult(null);
	}

	GoogleSignInOptions getOptions() {
		return mOptions;
	}
}
