// Stand-in for the Adjust SDK (attribution/analytics, not served by Maven Central): called members only; nothing is sent anywhere.
package com.adjust.sdk;

public class AdjustEvent {
	final String eventToken;
	Double revenue;
	String currency;

	public AdjustEvent(String eventToken) {
		this.eventToken = eventToken;
	}

	public void setRevenue(double revenue, String currency) {
		this.revenue = revenue;
		this.currency = currency;
	}
}
