// Stand-in for Google Play services Tasks (not served by Maven Central): called members only; a task is created complete.
package com.google.android.gms.tasks;

/**
 * A finished task: it holds its result or its failure; listeners run at once.
 */
public class Task<TResult> {
	private final TResult mResult;
	private final Exception mException;

	Task(TResult result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public boolean isComplete() {
		return true;
	}

	public boolean isSuccessful() {
		return mException == null;
	}

	public boolean isCanceled() {
		return false;
	}

	public TResult getResult() {
		if (mException != null) {
			throw new RuntimeExecutionException(mException);
		}
		return mResult;
	}

	public Exception getException() {
		return mException;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		if (mException == null) {
			// The listener runs at once on the calling thread; the real Task posts it to the main
			// thread.
			listener.onSuccess(mResult);
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		if (mException != null) {
			listener.onFailure(mException);
		}
		return this;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}

	public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
		return this;
	}
}
