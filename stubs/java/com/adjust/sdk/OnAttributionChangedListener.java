// Stand-in for the Adjust SDK (attribution/analytics, not served by Maven Central): called members only; nothing is sent anywhere.
package com.adjust.sdk;

public interface OnAttributionChangedListener {
	void onAttributionChanged(AdjustAttribution attribution);
}
