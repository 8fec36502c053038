// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.common.api;

/** A failed Play services call, carrying its status code. */
public class ApiException extends Exception {
	private final Status mStatus;

	public ApiException(Status status) {
		super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
		mStatus = status;
	}

	public Status getStatus() {
		return mStatus;
	}

	public int getStatusCode() {
		return mStatus.getStatusCode();
	}
}
