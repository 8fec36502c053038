/*
 * Extends the standard Future with completion hooks. Plain listeners run on a given executor, and
 * result callbacks, with or without an executor, receive the outcome once the computation ends.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} which accepts listeners and callbacks that run once the computation is complete.
 */
public interface ListenableFuture<V> extends Future<V> {

    /**
     * Runs the listener on the executor once this future is done (at once if it is already done).
     */
    void addListener(Runnable listener, Executor executor);

    void addCallback(FutureCallback<? super V> callback);

    void addCallback(FutureCallback<? super V> callback, Executor executor);
}
