// Stand-in for the Adjust SDK (attribution/analytics, not served by Maven Central): called members only; nothing is sent anywhere.
package com.adjust.sdk;

public class AdjustAttribution {
	public String trackerToken;
	public String trackerName;
	public String network;
	public String campaign;
}
