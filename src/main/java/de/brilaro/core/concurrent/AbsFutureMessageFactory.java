/*
 * Connects a listenable future to the subclass's notification hooks and to a TaskCallback that may
 * be installed later. futureAttached reports the start at once and registers a callback on the
 * future; for a progress future that callback is wrapped to forward progress. It then returns a
 * control through which the caller installs a TaskCallback or cancels. The future's callback and
 * setTaskCallback share a one-slot callback array, which is also the lock, and an outcome array.
 * An outcome that arrives before any TaskCallback is parked there and delivered once when one is
 * set.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * Base of a factory which shows the state of attached futures: subclasses are told when a job starts,
 * progresses, succeeds, fails or is cancelled.
 */
@Deprecated
public abstract class AbsFutureMessageFactory<Options> implements IFutureMessageFactory<Options> {

    /**
     * Only exposed through getHandler; nothing in this class posts to it.
     */
    private final IHandler mHandler;

    public AbsFutureMessageFactory() {
        this(HandlerFactory.getInstance().getDefaultHandler());
    }

    public AbsFutureMessageFactory(IHandler handler) {
        mHandler = handler;
    }

    public IHandler getHandler() {
        return mHandler;
    }

    @Override
    public <E> ITaskControl<E> futureAttached(Future<E> future) {
        return futureAttached(future, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <E> ITaskControl<E> futureAttached(final Future<E> future, final Options options) {
        if (!(future instanceof ListenableFuture)) {
            throw new IllegalArgumentException("only listenable futures can be attached");
        }
        final ListenableFuture<E> lf = (ListenableFuture<E>) future;
        // Arrays let the anonymous classes share mutable state; taskCallback[0] is the installed
        // callback, and the taskCallback array itself is the monitor guarding both arrays.
        final TaskCallback<E>[] taskCallback = new TaskCallback[1];
        // outcome[0] is null while nothing is parked, otherwise TRUE for success or FALSE for
        // failure; outcome[1] holds the result or the throwable.
        final Object[] outcome = new Object[2];
        // The start hook is chosen by runtime type, so the progress overload receives the progress
        // future.
        if (lf instanceof ListenableProgressFuture) {
            onNotifyJobStart(options, (ListenableProgressFuture<?, ?>) lf);
        } else {
            onNotifyJobStart(options, lf);
        }
        FutureCallback<E> cb = new FutureCallback<E>() {
            @Override
            public void onSuccess(E result) {
                // The subclass is told before the TaskCallback; if the TaskCallback's onSuccess
                // throws, it gets onFailure with that exception, and onFinished runs in either
                // case.
                onNotifyJobSuccess(options, lf, result);
                TaskCallback<E> tc = claim(taskCallback, outcome, true, result);
                if (tc != null) {
                    try {
                        tc.onSuccess(result);
                    } catch (Exception e) {
                        tc.onFailure(e);
                    }
                    tc.onFinished();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // If no TaskCallback is set yet, claim parks the outcome and returns null; then
                // only the subclass hook runs now, and the TaskCallback hears of it later through
                // deliverLate.
                TaskCallback<E> tc = claim(taskCallback, outcome, false, t);
                if (t instanceof CancellationException) {
                    onNotifyJobCanceled(options, lf, null);
                    if (tc != null) {
                        tc.onCanceled();
                    }
                } else {
                    // A TaskCallback whose handleFailure returns true suppresses the subclass's
                    // failure notice; without a TaskCallback the subclass is always told.
                    if (tc == null || !tc.handleFailure(t)) {
                        onNotifyJobFailed(options, lf, t);
                    }
                    if (tc != null) {
                        tc.onFailure(t);
                    }
                }
                if (tc != null) {
                    tc.onFinished();
                }
            }
        };
        if (lf instanceof ListenableProgressFuture) {
            final ListenableProgressFuture<?, ?> pf = (ListenableProgressFuture<?, ?>) lf;
            final FutureCallback<E> inner = cb;
            // Wrapped so progress reaches onNotifyJobProgress while success and failure still take
            // the same path as above.
            cb = new FutureProgressCallback<Object, E>() {
                @Override
                public void onProgressUpdate(Object progress) {
                    onNotifyJobProgress(options, pf, progress);
                }

                @Override
                public void onSuccess(E result) {
                    inner.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    inner.onFailure(t);
                }
            };
        }
        // Registered only after the start hook ran, so the start is reported before any outcome.
        lf.addCallback(cb);
        return new ITaskControl<E>() {
            @Override
            public void setTaskCallback(TaskCallback<E> callback) {
                Object[] done;
                // Under the lock, the new callback replaces the old one; a parked outcome is
                // copied and cleared so it is delivered only once, and delivery happens after the
                // lock is released. Setting null leaves any parked outcome for a later callback.
                synchronized (taskCallback) {
                    taskCallback[0] = callback;
                    if (callback == null || outcome[0] == null) {
                        return;
                    }
                    done = outcome.clone();
                    outcome[0] = null;
                }
                deliverLate(callback, done);
            }

            @Override
            public void cancel(boolean mayInterruptIfRunning) {
                lf.cancel(mayInterruptIfRunning);
            }
        };
    }

    /**
     * Parks the outcome only while no callback is installed, then returns the installed callback
     * or null. For example, success with no callback gives outcome {TRUE, result} and returns
     * null.
     */
    private static <E> TaskCallback<E> claim(TaskCallback<E>[] taskCallback, Object[] outcome, boolean success, Object value) {
        synchronized (taskCallback) {
            if (taskCallback[0] == null) {
                outcome[0] = success;
                outcome[1] = value;
            }
            return taskCallback[0];
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> void deliverLate(TaskCallback<E> tc, Object[] outcome) {
        // Replays a parked outcome like the live path: success (with onFailure if onSuccess
        // throws), cancellation or failure, then onFinished. handleFailure is not asked here,
        // because the subclass was already told when the failure arrived.
        if (Boolean.TRUE.equals(outcome[0])) {
            try {
                tc.onSuccess((E) outcome[1]);
            } catch (Exception e) {
                tc.onFailure(e);
            }
        } else if (outcome[1] instanceof CancellationException) {
            tc.onCanceled();
        } else {
            tc.onFailure((Throwable) outcome[1]);
        }
        tc.onFinished();
    }

    protected abstract void onNotifyJobStart(Options options, ListenableFuture<?> future);

    protected abstract void onNotifyJobStart(Options options, ListenableProgressFuture<?, ?> future);

    protected abstract void onNotifyJobProgress(Options options, ListenableProgressFuture<?, ?> future, Object value);

    protected abstract void onNotifyJobFailed(Options options, ListenableFuture<?> future, Throwable t);

    protected abstract void onNotifyJobCanceled(Options options, ListenableFuture<?> future, Object value);

    protected abstract void onNotifyJobSuccess(Options options, ListenableFuture<?> future, Object value);
}
