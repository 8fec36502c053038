// Stand-in for Firebase (not served by Maven Central): called members only; no Google services on this machine.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Dynamic links: no link service, so no intent carries a pending link. */
public class FirebaseDynamicLinks {
	private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

	public static FirebaseDynamicLinks getInstance() {
		return INSTANCE;
	}

	/**
	 * This always resolves to null, whatever the intent. Firebase resolves the dynamic link that
	 * the intent carries.
	 */
	public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
		return Tasks.forResult(null);
	}
}
