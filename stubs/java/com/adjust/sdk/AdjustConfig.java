// Stand-in for the Adjust SDK (attribution/analytics, not served by Maven Central): called members only; nothing is sent anywhere.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
	public static final String ENVIRONMENT_SANDBOX = "sandbox";
	public static final String ENVIRONMENT_PRODUCTION = "production";

	final Context context;
	final String appToken;
	final String environment;
	OnAttributionChangedListener onAttributionChangedListener;

	public AdjustConfig(Context context, String appToken, String environment) {
		this.context = context;
		this.appToken = appToken;
		this.environment = environment;
	}

	/**
	 * Only stored: nothing here ever calls the listener, whereas Adjust calls it when the
	 * attribution changes.
	 */
	public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
		this.onAttributionChangedListener = listener;
	}
}
