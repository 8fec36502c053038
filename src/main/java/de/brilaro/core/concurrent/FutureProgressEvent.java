/*
 * Works like FutureEvent, but its future also carries progress. The inner future records every
 * callback that is a FutureProgressCallback when it is added. publishProgress calls those
 * callbacks directly on the publishing thread, whatever executor was given for them. Completion
 * goes through AbstractFuture as usual.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * An event with progress: completes its future when a result is published, fails or is cancelled; progress
 * published before goes to the future's {@link FutureProgressCallback}s.
 */
public class FutureProgressEvent<Progress, V> {

    private final EventFuture mFuture = new EventFuture();

    public void publishProgress(Progress progress) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so callbacks added during the loop
        // don't disturb it and first hear the next update.
        for (FutureProgressCallback<Progress, ? super V> cb : mFuture.mProgressCallbacks) {
            cb.onProgressUpdate(progress);
        }
    }

    public void publishResult(V result) {
        mFuture.set(result);
    }

    public void fail(Throwable t) {
        mFuture.setException(t);
    }

    public void cancel() {
        mFuture.cancel(false);
    }

    public ListenableProgressFuture<Progress, V> getFuture() {
        return mFuture;
    }

    private class EventFuture extends AbstractFuture<V> implements ListenableProgressFuture<Progress, V> {
        /**
         * Copy-on-write because consumers add callbacks from their own threads while the producer
         * iterates; entries are never removed.
         */
        final CopyOnWriteArrayList<FutureProgressCallback<Progress, ? super V>> mProgressCallbacks = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        @Override
        public void addCallback(FutureCallback<? super V> callback) {
            // Stored for progress and still registered with the base, so the same object also
            // receives the final outcome.
            if (callback instanceof FutureProgressCallback) {
                mProgressCallbacks.add((FutureProgressCallback<Progress, ? super V>) callback);
            }
            super.addCallback(callback);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void addCallback(FutureCallback<? super V> callback, Executor executor) {
            if (callback instanceof FutureProgressCallback) {
                mProgressCallbacks.add((FutureProgressCallback<Progress, ? super V>) callback);
            }
            super.addCallback(callback, executor);
        }

        @Override
        protected boolean set(V value) {
            return super.set(value);
        }

        @Override
        protected boolean setException(Throwable throwable) {
            return super.setException(throwable);
        }
    }
}
