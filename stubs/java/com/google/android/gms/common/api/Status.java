// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.common.api;

/** Result status of a Play services call. */
public final class Status {
	private final int mStatusCode;
	private final String mStatusMessage;

	public Status(int statusCode) {
		this(statusCode, null);
	}

	public Status(int statusCode, String statusMessage) {
		mStatusCode = statusCode;
		mStatusMessage = statusMessage;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

	public boolean isSuccess() {
		return mStatusCode <= 0;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + ", message=" + mStatusMessage + "}";
	}
}
