package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provides a {@link java.util.concurrent.Future<V>} implementation but
 * also callback for asynchronous result.
 */
public final class ListenableFutureTask<Progress, V> extends FutureTask<V>
        implements ListenableFuture<V>, ListenableProgressFuture<Progress, V> {

    /**
     * Shared no-op job, kept as a single instance so that it is never allocated per use.
     */
    private static final Runnable EMPTY_JOB = new Runnable() {

        @Override
        public void run() {

        }
    };
    /**
     * Holds the listeners added through addListener; done() runs them once the task has completed,
     * was cancelled, or failed.
     */
    private final ExecutionList executionList = new ExecutionList();
    /**
     * Created lazily on the first progress callback. A copy-on-write list lets progressPublish
     * iterate while another thread adds callbacks, with no lock.
     */
    private CopyOnWriteArrayList<FutureProgressCallback<Progress, ? super V>> mProgressCallbacks;
    /**
     * Stays false until setHasProgress is called from inside the package; nothing in this class
     * sets it itself.
     */
    private boolean mHasProgress = false;

    private ListenableFutureTask(final Runnable runnable, final V result) {
        super(runnable, result);
    }

    ListenableFutureTask(final Callable<V> callable) {
        super(callable);
    }

    /**
     * Tasks built from a plain Callable can never report progress, so the Progress type is fixed
     * to Void.
     */
    public static <V> ListenableFutureTask<Void, V> create(final Callable<V> callable) {
        return new ListenableFutureTask<Void, V>(callable);
    }

    public static <Progress, V> ListenableFutureTask<Progress, V> create(final ProgressCallable<Progress, V> callable) {
        return new ListenableFutureTask<Progress, V>(callable);
    }

    /**
     * Will create an event waiting for a {@link std.concurrent.Future.FutureEvent#finish(Object)} or
     * {@link std.concurrent.Future.FutureEvent#finish(Object)}. It is save to {@link std.concurrent.Future.FutureEvent#await()} on
     * the event even if it has already finished or {@link #stop(Throwable)}ed at the time of awaiting.
     * This way an event can be used like a Future as a signaling means to leave a wait without a timeout,
     * to do work until one eventually is cancelled or completed. If someone calls later {@link std.concurrent.Future.FutureEvent#await()}, the
     * event is already in that state as well and it immediately returns with success.
     */
    public static <V> FutureEvent<V> create(final Class<V> clazz) {
        // The class argument only selects V for the compiler and is otherwise ignored.
        return new FutureEvent<>();
    }

    /**
     * Returns true if this {@link java.util.concurrent.Future} has any progress reporting. This will stay false
     * as long as no progress information was reported.
     */
    public boolean hasProgress() {
        return mHasProgress;
    }

    void setHasProgress(final boolean b) {
        mHasProgress = b;
    }

    /**
     * Just fail with the given reason.
     */
    public static <V> ListenableFuture<V> create(final Exception failCause) {
        // A null cause is rejected at once, because throwing null inside call() would surface
        // later as a NullPointerException instead of the intended failure.
        if(failCause == null) {
            throw new RuntimeException("failcause may not be null");
        }
        // Running the throwing Callable on an executor makes the returned future complete
        // exceptionally, with get() reporting the cause wrapped in an ExecutionException.
        return MoreExecutors.futureThreadExecutor().submit(new Callable<V>() {

            @Override
            public V call() throws Exception {
                throw failCause;
            }
        });
    }

    /**
     * Creates an immediate result. Practically this is something which would not
     * need to be asynchronous at all but sometimes its easier to handle such cases asynchronous
     * when the caller of a method does not know when data is available.
     */
    public static <V> ListenableFuture<V> create(final V result) {
        // This future is already complete, so listeners and callbacks run right away on the
        // caller's thread.
        return new ListenableFuture<V>() {

            @Override
            public void addListener(final Runnable runnable,
                                    final Executor executor) {
                // A null executor means the listener runs inline on the calling thread.
                if(executor == null) {
                    runnable.run();
                } else {
                    executor.execute(runnable);
                }
            }

            @Override
            public void addCallback(final FutureCallback<? super V> callback,
                                    final Executor executor) {
                // The executor is ignored here; the callback always runs synchronously on the
                // caller's thread.
                callback.onSuccess(result);
            }

            @Override
            public void addCallback(final FutureCallback<? super V> callback) {
                callback.onSuccess(result);
            }

            @Override
            public boolean cancel(final boolean b) {
                // A completed result can never be cancelled, so this always reports false.
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public V get() throws InterruptedException, ExecutionException {
                return result;
            }

            @Override
            public V get(final long l,
                         final TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
                // The timeout is ignored because the value is already available.
                return result;
            }
        };
    }

    /**
     * Returns a Future which references the next execution of a previous future. It is not defined, if
     * this Future also listens to the original future or if its just an Ids thing. Practically, this can be
     * used to create a wrapped Futures of roughly the same result with additional code, for example when
     * double typing a result.
     */
    @SuppressWarnings("unchecked")
    public static <Progress, V, O> ListenableFutureTask<Progress, V> wrap(final ListenableFuture<O> wrapped, final Callable<V> callable) {
        // The new task does not start by itself; it runs only when the wrapped future succeeds.
        // The wrapped value O is dropped, and the callable computes V on its own.
        final ListenableFutureTask<Progress, V> newWrappedGuy = new ListenableFutureTask<Progress, V>(callable);


        wrapped.addCallback(new FutureCallback<O>() {

            @Override
            public void onSuccess(final O v) {
                newWrappedGuy.run();
            }

            @Override
            public void onFailure(final Throwable throwable) {
                // A failure of the wrapped future completes the new task with the same throwable,
                // and the callable is never run.
                newWrappedGuy.setException(throwable);
            }
        });
        return newWrappedGuy;
    }


    /**
     * Wraps a runnable and its result into a listenable task.
     */
    public static <Progress, V> ListenableFutureTask<Progress, V> create(final Runnable runnable,
                                                                         final V result) {
        return new ListenableFutureTask<Progress, V>(runnable, result);
    }

    @Override
    public void addListener(final Runnable runnable,
                            final Executor executor) {
        // Listeners added after completion are still run, as decided by ExecutionList.
        executionList.add(runnable, executor);
    }

    @Override
    protected void done() {
        // FutureTask calls done() exactly once on any kind of completion, and that call fires
        // every registered listener.
        executionList.execute();
    }


    /**
     * Widened from protected to public so that wrap() and other package code can fail the task
     * from outside.
     */
    @Override
    public void setException(final Throwable throwable) {
        super.setException(throwable);
    }

    @Override
    public void addCallback(final FutureCallback<? super V> callback,
                            final Executor executor) {
        // Progress callbacks skip the executor and go through addCallbackProgress, so they also
        // receive progress updates.
        if(callback instanceof FutureProgressCallback) {
            addCallbackProgress((FutureProgressCallback) callback);
        } else {
            Futures.addCallback(this, callback, executor);
        }
    }

    @Override
    public void addCallback(final FutureCallback<? super V> callback) {
        if(callback instanceof FutureProgressCallback) {
            addCallbackProgress((FutureProgressCallback) callback);
        } else {
            Futures.addCallback(this, callback);
        }
    }

    public void addCallbackProgress(final FutureProgressCallback<Progress, ? super V> callback) {
        // The callback is registered for completion first and only then for progress, so it
        // receives the final result even if it never sees any progress.
        Futures.addCallback(this, callback);
        if(callback instanceof PostFutureProgressCallback) {
            ((PostFutureProgressCallback) callback).init(this);
        } else if(callback instanceof Futures.WeakFutureProgressCallback) {
            // A weak wrapper may already have lost its delegate, in which case init is skipped.
            FutureProgressCallback delegate = ((Futures.WeakFutureProgressCallback) callback).getDelegate();
            if(delegate != null && delegate instanceof PostFutureProgressCallback) {
                ((PostFutureProgressCallback) delegate).init(this);
            }
        }

        // This lazy initialisation is not synchronized, so two threads adding the first callbacks
        // at the same time may race on creating the list.
        ensureProgressList();
        mProgressCallbacks.add(callback);
    }

    private void ensureProgressList() {
        if(mProgressCallbacks == null) {
            mProgressCallbacks = new CopyOnWriteArrayList<>();
        }
    }


    /* package */ void progressPublish(final Progress progress) {
        // When no progress callback was ever added, the progress value is simply dropped.
        if(mProgressCallbacks != null) {
            for(FutureProgressCallback<Progress, ? super V> futureProgressCallback : mProgressCallbacks) {
                futureProgressCallback.onProgressUpdate(progress);
            }
        }
    }
}
