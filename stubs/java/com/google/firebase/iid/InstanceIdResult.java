// Stand-in for Firebase (not served by Maven Central): called members only; no Google services on this machine.
package com.google.firebase.iid;

/** The result of an instance id fetch. */
public interface InstanceIdResult {
	String getId();

	String getToken();
}
