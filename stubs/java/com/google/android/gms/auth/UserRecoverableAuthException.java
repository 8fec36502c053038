// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.auth;

import android.content.Intent;

/** A token request the user can resolve through the carried intent. */
public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
