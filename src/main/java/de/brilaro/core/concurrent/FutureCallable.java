/*
 * A Callable that carries a reference to the future it runs in, stored through the package-private
 * init.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} which is given the future it runs in before it is executed.
 */
public abstract class FutureCallable<V> implements Callable<V> {

    /**
     * Volatile so a value stored on one thread is visible to the thread running call; null until
     * init.
     */
    private volatile ListenableFuture<V> mFuture;

    void init(ListenableFuture<V> future) {
        mFuture = future;
    }

    public ListenableFuture<V> getFuture() {
        return mFuture;
    }
}
