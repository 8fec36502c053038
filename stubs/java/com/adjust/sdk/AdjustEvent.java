// Stand-in for the Adjust SDK (attribution/analytics, not served by Maven Central): called members only; nothing is sent anywhere.
package com.adjust.sdk;

public class AdjustEvent {
	final String eventToken;
	Double revenue;
	String currency;

	public AdjustEvent(String eventToken) {
		this.eventToken = eventToken;
	}

	final java.util.Map<String, String> callbackParameters = new java.util.LinkedHashMap<>();

	public void addCallbackParameter(String key, String value) {
		callbackParameters.put(key, value);
	}

	public void setRevenue(double revenue, String currency) {
		this.revenue = revenue;
		this.currency = currency;
	}
}
