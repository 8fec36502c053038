// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

/** Account tokens; without Play services no token can be issued. */
public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, Account account, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		// Always throws, whereas Play services returns an access token for the account.
		throw new GoogleAuthException("SERVICE_NOT_AVAILABLE");
	}

	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
	}
}
