package de.brilaro.core.concurrent;

import de.brilaro.core.Preconditions;
import de.brilaro.core.lang.AsyncFunction;
import de.brilaro.core.lang.Function;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for attaching callbacks to, chaining and unwrapping futures.
 */
public class Futures {

    public static <V> void addCallback(final ListenableFuture<V> future,
                                       final FutureCallback<? super V> callback) {
        addCallback(future, callback, MoreExecutors.futureThreadExecutor());
    }

    public static <E> void addCallback(final ListenableFuture<E> future,
                                       final FutureCallback<? super E> callback, Executor exector) {

        // The future is not checked here, so a null future fails with a NullPointerException on
        // the addListener call below.
        Preconditions.checkNotNull(callback);
        future.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // Listeners run only once the future is done, so this blocking get returns at
                    // once; any exception, a cancellation included, goes to onFailure instead.
                    E value = Uninterruptibles.getUninterruptibly(future);
                    callback.onSuccess(value);
                } catch (Throwable e) { callback.onFailure(e); }
            }
        }, exector);


    }

    /**
     * Every failure, interruption included, is wrapped in the library IOException; the thread's
     * interrupt flag is not restored.
     */
    public static <E> E getIOEX(ListenableFuture<E> future) throws IOException {
        try {
            return future.get();
        } catch (Throwable e) { throw new de.brilaro.core.io.IOException(e); }
    }

    /**
     * Blocks until done and wraps any failure, cancellation and interruption included, in an
     * unchecked RuntimeException.
     */
    public static <E> E get(Future<E> future) throws RuntimeException {
        try {
            return future.get();
        } catch (Throwable e) { throw new RuntimeException("failed to get future result", e); }
    }

    public static <V> ListenableFuture<V> create(V value) {
        return ListenableFutureTask.create(value);
    }


    @SuppressWarnings("unchecked")
    public static <E> FutureCallback<E> createWeakCallback(FutureCallback<E> callback) {
        // The raw construction is why the unchecked warning is suppressed; the caller must keep
        // its own strong reference to the callback or it may be collected before the future
        // completes.
        return new WeakFutureCallback(callback);
    }

    /**
     * Forwards to the wrapped callback only while it is still strongly reachable elsewhere; once
     * collected, results are silently dropped.
     */
    private static class WeakFutureCallback<E> implements FutureCallback<E> {

        private WeakReference<FutureCallback<E>> wr;

        public WeakFutureCallback(FutureCallback<E> weak) {
            wr = new WeakReference<FutureCallback<E>>(weak);

        }

        @Override
        public void onSuccess(E o) {
            FutureCallback<E> real = wr.get();
            if (real != null) {
                real.onSuccess(o);
            }
        }

        @Override
        public void onFailure(Throwable e) {
            FutureCallback<E> real = wr.get();
            if (real != null) {
                real.onFailure(e);
            }
        }
    }

    public static void checkInterrupt() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("will not finish, because interrupted");
        }
    }

    public static <Progress, Result> ListenableProgressFuture<Progress, Result> asProgressFuture(ListenableFuture<Result> future) {
        final FutureProgressEvent<Progress, Result> event = new FutureProgressEvent<>();
        future.addCallback(new FutureCallback<Result>() {
            @Override
            public void onSuccess(Result result) {
                event.publishResult(result);
            }

            @Override
            public void onFailure(Throwable e) {

                // An exact class match: a subclass of CancellationException is treated as an
                // ordinary failure.
                if (e.getClass() == CancellationException.class) {
                    event.cancel();
                } else {
                    // This cast throws ClassCastException if the failure is an Error or another
                    // non-Exception Throwable.
                    event.fail((Exception) e);
                }
            }
        });

        return event.getFuture();
    }

    /**
     * You can use this to keep a weak reference on a FutureProgressCallback. But note, that the FutureProgressCallback MUST
     * hold a strong reference at the same scope.
     *
     * @param delegate   the callback which should be referenced weakly
     * @param <Progress> Progress
     * @param <E>        Result
     * @return callback
     */
    @SuppressWarnings("unchecked")
    public static <Progress, E> FutureProgressCallback<Progress, E> createWeakCallback(FutureProgressCallback<Progress, E> delegate) {
        return new WeakFutureProgressCallback(delegate);
    }

    /**
     * This class keeps a {@link WeakReference} to the {@link FutureProgressCallback}.
     * If the strong reference somewhere else does not exists anymore, then no further progress / success / failure callback gets fired
     *
     */
    static class WeakFutureProgressCallback<Progress, E> implements FutureProgressCallback<Progress, E> {
        private WeakReference<FutureProgressCallback<Progress, E>> mDelegate;


        public WeakFutureProgressCallback(FutureProgressCallback<Progress, E> delegate) {
            mDelegate = new WeakReference<FutureProgressCallback<Progress, E>>(delegate);
        }


        @Override
        public void onSuccess(E o) {
            FutureProgressCallback<Progress, E> listener = mDelegate.get();
            if (listener != null) {
                listener.onSuccess(o);
            }
        }

        @Override
        public void onFailure(Throwable e) {
            FutureProgressCallback<Progress, E> listener = mDelegate.get();
            if (listener != null) {
                listener.onFailure(e);
            }
        }


        @Override
        public void onProgressUpdate(Progress progress) {
            FutureProgressCallback<Progress, E> listener = mDelegate.get();
            if (listener != null) {
                listener.onProgressUpdate(progress);
            }
        }


        public FutureProgressCallback<Progress, E> getDelegate() {
            return mDelegate.get();
        }

    }

    public static <I, O> ListenableFuture<O> transform(final ListenableFuture<I> future,
                                                       final Function<? super I, ? extends O> function,
                                                       Executor executor) {
        Preconditions.checkNotNull(function);
        // Adapts the plain function to the async form by wrapping its result in an already
        // completed future.
        return transform(future, new AsyncFunction<I, O>() {
            @Override
            public ListenableFuture<O> apply(I input) {
                return immediateFuture(function.apply(input));
            }
        }, executor);


    }

    public static <I, O> ListenableFuture<O> transform(ListenableFuture<I> future,
                                                       AsyncFunction<? super I, ? extends O> function,
                                                       Executor executor) {
        // The chaining future is itself the listener, so its run method fires once the input
        // completes.
        ChainingListenableFuture<I, O> output = new ChainingListenableFuture<I, O>(function, future);
        future.addListener(output, executor);
        return output;
    }


    /**
     * A future whose value is the result of the async function applied to the input's result.
     * Cancelling it also cancels the input and any output future in flight.
     */
    private static class ChainingListenableFuture<I, O>
            extends AbstractFuture<O>
            implements Runnable {
        private AsyncFunction<? super I, ? extends O> function;
        private ListenableFuture<? extends I> inputFuture;
        private volatile ListenableFuture<? extends O> outputFuture;
        /**
         * Counted down after run has finished setting up, whatever the outcome.
         */
        private final CountDownLatch outputCreated = new CountDownLatch(1);

        private ChainingListenableFuture(AsyncFunction<? super I, ? extends O> function,
                                         ListenableFuture<? extends I> inputFuture) {
            this.function = Preconditions.checkNotNull(function);
            this.inputFuture = Preconditions.checkNotNull(inputFuture);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (super.cancel(mayInterruptIfRunning)) {
                cancel(inputFuture, mayInterruptIfRunning);
                // outputFuture may still be null here if the function has not been applied yet;
                // the null check in cancel handles that.
                cancel(outputFuture, mayInterruptIfRunning);
                return true;
            }
            return false;
        }

        private void cancel(Future<?> future, boolean mayInterruptIfRunning) {
            if (future != null) {
                future.cancel(mayInterruptIfRunning);
            }


        }

        @Override
        public void run() {
            try {
                I sourceResult;
                try {
                    sourceResult = Uninterruptibles.getUninterruptibly(inputFuture);
                } catch (CancellationException e) {
                    // Cancel this future and return.
                    // At this point, inputFuture is cancelled and outputFuture doesn't exist, so
                    // without this cancel() call, this future will never call set() or setException(), which means
                    // any threads waiting in get() will deadlock.
                    cancel(false);
                    return;
                } catch (ExecutionException e) {
                    // Set the cause of the exception as this future's exception
                    setException(e.getCause());
                    return;
                }

                // The field is written before the cancel check so a concurrent cancel can reach
                // the output future too.
                final ListenableFuture<? extends O> outputFuture = this.outputFuture =
                        function.apply(sourceResult);
                if (isCancelled()) {
                    // Handles the case where cancel was called while the function
                    // was being applied, so the output future is cancelled here.
                    outputFuture.cancel(wasInterrupted());
                    this.outputFuture = null;
                    return;
                }
                outputFuture.addListener(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Here it would have been nice to have had an
                            // UninterruptibleListenableFuture, but we don't want to start a
                            // combinatorial explosion of interfaces, so we have to make do.
                            set(Uninterruptibles.getUninterruptibly(outputFuture));
                        } catch (CancellationException e) {
                            // Cancel this future and return.
                            // At this point, inputFuture and outputFuture are done, so
                            // this call is guaranteed to neither do anything nor throw.
                            cancel(false);
                            return;
                        } catch (ExecutionException e) {
                            // Set the cause of the exception as this future's exception
                            setException(e.getCause());
                        } finally {
                            // Don't pin inputs beyond completion.  Fields are volatile.
                            ChainingListenableFuture.this.outputFuture = null;
                        }
                    }
                }, MoreExecutors.sameThreadExecutor());
            } catch (UndeclaredThrowableException e) {
                // Set the cause of the exception as this future's exception.
                setException(e.getCause());
            } catch (Throwable e) {
                // This exception is irrelevant in this thread, but useful for the client
                setException(e);
            } finally {
                // Don't pin inputs beyond completion.  Fields are volatile.
                function = null;
                inputFuture = null;
                // Allow our get routines to examine outputFuture now.
                outputCreated.countDown();
            }
        }
    }

    public static <V> ListenableFuture<V> immediateFuture(V value) {
        // The raw construction yields an unchecked assignment to ListenableFuture of V.
        return new ImmediateSuccessfulFuture(value);

    }

    private static class ImmediateSuccessfulFuture<V> extends ImmediateFuture<V> {

        private final V value;

        ImmediateSuccessfulFuture(V value) {
            this.value = value;
        }

        @Override
        public V get() {
            return value;
        }
    }


    /**
     * A future that is already complete: it can never be cancelled, and listeners run at once on
     * the given executor.
     */
    private abstract static class ImmediateFuture<V> implements ListenableFuture<V> {

        private static final Logger log = LoggerFactory.getLogger(ImmediateFuture.class);

        @Override
        public void addListener(Runnable listener, Executor executor) {
            Preconditions.checkNotNull(listener, "Runnable was null.");
            Preconditions.checkNotNull(executor, "Executor was null.");

            try {
                executor.execute(listener);
            } catch (RuntimeException e) {
                // A rejecting executor is only logged, so the listener is dropped without reaching
                // the caller.
                log.error("RuntimeException while executing runnable " + listener + " with executor " + executor, e);
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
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
        public abstract V get()
                throws ExecutionException;

        @Override
        public V get(long timeout, TimeUnit unit)
                throws ExecutionException {
            Preconditions.checkNotNull(unit);
            // The timeout is ignored because the value is already there; only the unit is checked
            // for null.
            return get();
        }

        @Override
        public void addCallback(FutureCallback<? super V> callback) {
            Futures.addCallback(this, callback);
        }

        @Override
        public void addCallback(FutureCallback<? super V> callback, Executor executor) {
            Futures.addCallback(this, callback, executor);
        }
    }

}
