// Stand-in for Google Play services (not served by Maven Central): called members only; Play services are absent here.
package com.google.android.gms.common.api;

/** Status codes shared by the Play services APIs. */
public class CommonStatusCodes {
	public static final int INTERNAL_ERROR = 8;
}
