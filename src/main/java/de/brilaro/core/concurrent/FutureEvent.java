/*
 * Lets a producer settle a future from outside: publishResult, fail and cancel complete it, and
 * getFuture hands it to consumers.
 */
package de.brilaro.core.concurrent;

/**
 * An event which completes its future when a result is published, or when it fails or is cancelled.
 */
public class FutureEvent<V> {

    private final SettableFuture<V> mFuture = SettableFuture.create();

    public void publishResult(V result) {
        mFuture.set(result);
    }

    public void fail(Throwable t) {
        mFuture.setException(t);
    }

    public void cancel() {
        // Cancels without asking to interrupt.
        mFuture.cancel(false);
    }

    public ListenableFuture<V> getFuture() {
        return mFuture;
    }
}
