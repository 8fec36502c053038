// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.auth;

/** A Google account token request failed. */
public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
