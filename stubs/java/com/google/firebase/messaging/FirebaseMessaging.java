// Stand-in for Firebase (not served by Maven Central): called members only; no Google services on this machine.
package com.google.firebase.messaging;

/** Push messaging switch; holds the auto-init flag only. */
public class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	/**
	 * This starts false here. In Firebase, auto-init is on unless the app's manifest turns it off,
	 * and setting the flag here starts no token fetch.
	 */
	private volatile boolean mAutoInitEnabled;

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public boolean isAutoInitEnabled() {
		return mAutoInitEnabled;
	}

	public void setAutoInitEnabled(boolean enable) {
		mAutoInitEnabled = enable;
	}
}
