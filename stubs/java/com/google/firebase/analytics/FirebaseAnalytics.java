// Stand-in for Firebase (not served by Maven Central): called members only; no Google services on this machine.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import org.slf4j.LoggerFactory;

/** Analytics sink: events are logged locally, nothing is sent. */
public class FirebaseAnalytics {
	private static FirebaseAnalytics sInstance;
	private volatile boolean mEnabled = true;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setUserProperty(String name, String value) {
		if (mEnabled) {
			LoggerFactory.getLogger(FirebaseAnalytics.class).debug("user property {}={}", name, value);
		}
	}

	/**
	 * Events and user properties only go to a local debug log. Firebase Analytics queues them for
	 * upload instead.
	 */
	public void logEvent(String name, Bundle params) {
		if (mEnabled) {
			LoggerFactory.getLogger(FirebaseAnalytics.class).debug("event {} {}", name, params);
		}
	}
}
