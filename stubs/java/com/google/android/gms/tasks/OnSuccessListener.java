// Stand-in for Google Play services Tasks (not served by Maven Central): called members only; a task is created complete.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
