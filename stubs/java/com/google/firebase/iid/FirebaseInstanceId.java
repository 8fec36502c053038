// Stand-in for Firebase (not served by Maven Central): called members only; no Google services on this machine.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/** Instance ids for push tokens; without a push service the token fetch fails. */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/**
	 * This always fails with an IOException. Firebase returns an instance id and a push token.
	 */
	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.forException(new IOException("no push service available"));
	}

	public void deleteInstanceId() throws IOException {
	}
}
