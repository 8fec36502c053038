// Stand-in for Google Play services Tasks (not served by Maven Central): called members only; a task is created complete.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
	private Tasks() {
	}

	public static <T> Task<T> forResult(T result) {
		return new Task<>(result, null);
	}

	public static <T> Task<T> forException(Exception e) {
		return new Task<>(null, e);
	}

	public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
		// No thread check; the real await throws IllegalStateException on the main thread.
		if (!task.isSuccessful()) {
			throw new ExecutionException(task.getException());
		}
		return task.getResult();
	}
}
