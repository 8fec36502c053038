/*
 * Attaches a future to a FutureManagerCallback. prepare returns a FutureEnvironmentBuilder, which
 * first turns any Future into a ListenableFuture and then collects options through chained
 * setters. attach registers callbacks that turn completion, cancellation, failure and progress
 * into callback calls, with failures going through an optional FailedFutureInterceptor first. The
 * attachment notice and progress updates are posted to the default handler from HandlerFactory.
 * The cancel and try-again tasks, message object, progress delay and cancelable flag are only
 * stored and returned by the builder.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Attaches futures and reports their outcome to a callback, optionally letting an interceptor handle failures.
 *
 */
public interface FutureManager
    {
    /**
     * Each method is called at most from the builder's attach callbacks, and every call there is
     * skipped when the callback is null.
     */
    public interface FutureManagerCallback<V>
        {
        void onCancelled(V value);

        void onSuccess(V value);

        void onFailure(Throwable e);

        void onProgress(Object object);

        /**
         * Called if any available (FailedFutureInterceptor) has intercepted failures.
         */
        void onErrorIntercepted(Throwable e);

        /**
         * Posted to the default handler by attach, so it can arrive after attach has already
         * returned.
         */
        void onAttached(FutureEnvironmentBuilder<V> builder);
        }

    /**
     * Is called every time a future fails.
     */
    public interface FailedFutureInterceptor
        {
        /**
         * Handle failure
         *
         * @return true if the failure has been handled, otherwise false when no error handling was available.
         */
        boolean intercept(ListenableFuture<?> listenableFuture, Throwable e);
        }

    /**
     * One builder wraps one future; attach can be used to register its callbacks on that future.
     */
    public static class FutureEnvironmentBuilder<Result>
        {
        private final ListenableFuture<Result> future;
        private boolean cancelable;
        private boolean hasProgress;
        private Runnable futureFailedCancelTask;
        private Runnable futureFailedTryAgainTask;
        private Object messageObject;
        private CalledHereCallback backtrace;
        private FailedFutureInterceptor interceptor;
        private FutureManagerCallback<Result> managerCallback;
        /**
         * Set to 300 in the constructor; the builder only stores and returns it.
         */
        private int progressDelay;

        protected FutureEnvironmentBuilder(Future<Result> future,
                                           FutureManagerCallback<Result> managerCallback)
            {
            this.managerCallback = managerCallback;
            this.progressDelay = 300;
            // managerCallback is assigned before this check, but a null future still fails the
            // construction with IllegalArgumentException.
            if (future == null)
                {
                throw new IllegalArgumentException();
                }
            else if (future instanceof ListenableFutureTask)
                {
                // ListenableFutureTask is tested first because it is also a
                // ListenableProgressFuture (submit returns it as one), and its own flag must
                // decide rather than a blanket true.
                this.hasProgress = ( (ListenableFutureTask) future ).hasProgress();
                this.future = (ListenableFutureTask<?, Result>) future;
                }
            else if (future instanceof ListenableProgressFuture)
                {
                this.hasProgress = true;
                this.future = (ListenableFuture<Result>) future;
                }
            else if (future instanceof ListenableFuture)
                {
                this.hasProgress = false;
                this.future = (ListenableFuture<Result>) future;
                }
            else
                {
                // A plain Future is wrapped by a GCD task that blocks in get, so the new future's
                // result is the value the original future delivers. hasProgress stays false.
                this.future = GCD.submit("wrapFuture", new Callable<Result>()
                {
                @Override
                public Result call() throws Exception
                    {
                    return future.get();
                    }
                });
                }

            }

        public Runnable getFutureFailedCancelTask()
            {
            return futureFailedCancelTask;
            }

        public FutureEnvironmentBuilder<Result> setFutureFailedCancelTask(
                Runnable futureFailedCancelTask)
            {
            this.futureFailedCancelTask = futureFailedCancelTask;
            return this;
            }

        public Runnable getFutureFailedTryAgainTask()
            {
            return futureFailedTryAgainTask;
            }

        public FutureEnvironmentBuilder<Result> setFutureFailedTryAgainTask(
                Runnable futureFailedTryAgainTask)
            {
            this.futureFailedTryAgainTask = futureFailedTryAgainTask;
            return this;
            }

        public boolean isCancelable()
            {
            return cancelable;
            }

        public FutureEnvironmentBuilder<Result> setCancelable(boolean cancelable)
            {
            this.cancelable = cancelable;
            return this;
            }

        public ListenableFuture<Result> getFuture()
            {
            return future;
            }

        public boolean hasProgress()
            {
            return hasProgress;
            }

        /**
         * The CalledHereCallback is created when this method is called. attach adds it to the
         * future, and failures then also print their stack trace.
         */
        public FutureEnvironmentBuilder<Result> backtrace()
            {
            backtrace = new CalledHereCallback("", false, true);
            return this;
            }

        public FutureEnvironmentBuilder<Result> setMessageObject(Object messageObject)
            {
            this.messageObject = messageObject;
            return this;
            }

        /**
         * Default is 300
         */
        public FutureEnvironmentBuilder<Result> setProgressDelay(int length)
            {
            progressDelay = length;
            return this;
            }

        public int getProgressDelay()
            {
            return progressDelay;
            }

        public Object getMessageObject()
            {
            return messageObject;
            }

        public FutureEnvironmentBuilder<Result> setThrowableInterceptor(
                FailedFutureInterceptor interceptor)
            {
            this.interceptor = interceptor;
            return this;
            }


        /**
         * First posts the attachment notice, then adds the backtrace callback, then the outcome
         * callback, then the progress callback when hasProgress is set. It returns the future held
         * since construction.
         */
        public ListenableFuture<Result> attach()
            {
            // Posted instead of called directly, so onAttached runs through the default handler
            // rather than on the thread calling attach.
            HandlerFactory.getInstance().getDefaultHandler().post(new Runnable()
            {
            @Override
            public void run()
                {
                // Signalisieren der Attachierung
                if (managerCallback != null)
                    managerCallback.onAttached(FutureEnvironmentBuilder.this);
                }
            });


            if (backtrace != null)
                {
                future.addCallback(backtrace);
                }

            future.addCallback(new PostFutureCallback<Result>()
            {
            @Override
            protected void onFailed(Throwable throwable)
                {
                if (backtrace != null)
                    {
                    throwable.printStackTrace();
                    }

                // If an interceptor returns true, only onErrorIntercepted is called; if it returns
                // false, or there is no interceptor, onFailure is called.
                if (interceptor != null)
                    {
                    if (interceptor.intercept(future, throwable))
                        {
                        if (managerCallback != null)
                            managerCallback.onErrorIntercepted(throwable);
                        }
                    else
                        {
                        if (managerCallback != null)
                            {
                            managerCallback.onFailure(throwable);
                            }
                        }
                    }
                else
                    {
                    // report the failure
                    if (managerCallback != null)
                        {
                        managerCallback.onFailure(throwable);
                        }
                    }
                }

            @Override
            protected void onCancelled(Result res)
                {
                if (managerCallback != null)
                    managerCallback.onCancelled(res);

                }

            @Override
            protected void onCompleted(final Result res)
                {

                    {
                    if (managerCallback != null)
                        managerCallback.onSuccess(res);
                    }
                }
            });

            // hasProgress is true only for a ListenableProgressFuture, or for a
            // ListenableFutureTask whose flag was set, so the raw cast matches the future's type.
            if (hasProgress)
                {
                ((ListenableProgressFuture) future).addCallback(
                        new FutureProgressCallback<Object, Object>()
                        {

                        // Outcomes are ignored here because the PostFutureCallback above already
                        // reports them.
                        @Override
                        public void onFailure(Throwable throwable)
                            {
                            // ignore
                            }

                        @Override
                        public void onSuccess(Object o)
                            {
                            // ignore
                            }

                        @Override
                        public void onProgressUpdate(final Object val)
                            {
                            // Each progress value is posted as its own Runnable, so the handler
                            // delivers every update in turn instead of only the latest.
                            HandlerFactory.getInstance().getDefaultHandler().post(
                                    new Runnable()
                                    {
                                    @Override
                                    public void run()
                                        {
                                        if (managerCallback != null)
                                            managerCallback.onProgress(val);
                                        }
                                    });
                            }
                        });
                }

            return future;
            }
        }

    <V> FutureEnvironmentBuilder<V> prepare(Future<V> future);

    void dismiss();

    }
