// Stand-in for Firebase (not served by Maven Central): called members only; no Google services on this machine.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/** A resolved dynamic link. */
public class PendingDynamicLinkData {
	private final Uri mLink;

	public PendingDynamicLinkData(Uri link) {
		mLink = link;
	}

	public Uri getLink() {
		return mLink;
	}
}
