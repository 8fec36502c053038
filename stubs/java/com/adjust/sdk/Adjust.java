// Stand-in for the Adjust SDK (attribution/analytics, not served by Maven Central): called members only; nothing is sent anywhere.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public final class Adjust {
	private static AdjustConfig sConfig;
	private static boolean sResumed;
	private static final List<AdjustEvent> sTracked = new ArrayList<>();

	private Adjust() {
	}

	/**
	 * Only stores the config, whereas Adjust's own onCreate starts the SDK.
	 */
	public static synchronized void onCreate(AdjustConfig config) {
		sConfig = config;
	}

	public static synchronized void onResume() {
		sResumed = true;
	}

	public static synchronized void onPause() {
		sResumed = false;
	}

	/** Keeps the event locally (the stand-in has no server). */
	public static synchronized void trackEvent(AdjustEvent event) {
		if (sConfig != null && event != null) {
			sTracked.add(event);
		}
	}

	public static synchronized int getTrackedEventCount() {
		return sTracked.size();
	}
}
