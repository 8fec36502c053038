// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Entry to Google sign-in. */
public final class GoogleSignIn {
	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	/** No sign-in activity exists here, so any result intent means a canceled sign-in (12501). */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		return Tasks.forException(new ApiException(new Status(12501, "SIGN_IN_CANCELLED")));
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		// Always null, whereas Play services returns the last signed-in account when there is one.
		return null;
	}
}
