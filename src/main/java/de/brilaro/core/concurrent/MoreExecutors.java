/*
 * Builds listening executors: a decorator that gives any ExecutorService listenable futures, a
 * lazily created shared pool of daemon threads for future callbacks, and an executor that runs
 * tasks inline. invokeAnyImpl backs invokeAny: completion listeners push finished futures onto a
 * queue that the caller polls, and tasks start one at a time. The first success wins, and every
 * future is cancelled on the way out.
 */
package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Factories for {@link ListeningExecutorService}s.
 */
public final class MoreExecutors {

    /**
     * The shared pool behind futureThreadExecutor. It is volatile so that double-checked creation
     * publishes a fully built decorator to other threads.
     */
    private static volatile ListeningExecutorService sFutureThreadExecutor;

    private MoreExecutors() {
    }

    /**
     * Wraps an executor service so that its tasks return {@link ListenableFuture}s.
     */
    public static ListeningExecutorService listeningDecorator(ExecutorService delegate) {
        // An already listening service is returned as it is, so decorating twice never nests
        // wrappers.
        if (delegate instanceof ListeningExecutorService) {
            return (ListeningExecutorService) delegate;
        }
        return new ListeningDecorator(delegate);
    }

    /**
     * The shared executor on which future callbacks run (a cached pool of daemon threads).
     */
    public static ListeningExecutorService futureThreadExecutor() {
        ListeningExecutorService e = sFutureThreadExecutor;
        // Checked first without the lock, then again inside it, so racing callers build only one
        // pool. A pool that was shut down is replaced rather than returned.
        if (e == null || e.isShutdown()) {
            synchronized (MoreExecutors.class) {
                e = sFutureThreadExecutor;
                if (e == null || e.isShutdown()) {
                    // No core threads, no thread limit and a SynchronousQueue: each task goes to
                    // an idle thread or to a new one. Threads idle for 30 seconds end, and as
                    // daemon threads they do not keep the JVM alive.
                    ThreadPoolExecutor pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(), new NamedThreadFactory("futureThread", Thread.NORM_PRIORITY, true));
                    e = sFutureThreadExecutor = new ListeningDecorator(pool);
                }
            }
        }
        return e;
    }

    /**
     * An executor which runs each task on the calling thread.
     */
    public static ListeningExecutorService sameThreadExecutor() {
        // A fresh instance on every call, so shutting one down does not affect other callers.
        return new SameThreadExecutorService();
    }

    /**
     * Runs the tasks and returns the result of the first one to complete successfully; the others are cancelled.
     */
    static <T> T invokeAnyImpl(ListeningExecutorService executorService, Collection<? extends Callable<T>> tasks,
                               boolean timed, long nanos) throws InterruptedException, ExecutionException, TimeoutException {
        int ntasks = tasks.size();
        // An empty collection is rejected before anything is submitted.
        if (ntasks == 0) {
            throw new IllegalArgumentException();
        }
        List<Future<T>> futures = new ArrayList<Future<T>>(ntasks);
        LinkedBlockingQueue<Future<T>> futureQueue = new LinkedBlockingQueue<Future<T>>();
        try {
            ExecutionException ee = null;
            long lastTime = timed ? System.nanoTime() : 0;
            Iterator<? extends Callable<T>> it = tasks.iterator();
            // The first task starts at once. The rest are submitted one per loop pass, and only
            // while no finished future is waiting, so a quick success avoids starting later tasks.
            futures.add(submitAndAddQueueListener(executorService, it.next(), futureQueue));
            --ntasks;
            // active counts submitted futures not yet taken from the queue; ntasks counts tasks
            // not yet submitted.
            int active = 1;
            while (true) {
                Future<T> f = futureQueue.poll();
                if (f == null) {
                    if (ntasks > 0) {
                        --ntasks;
                        futures.add(submitAndAddQueueListener(executorService, it.next(), futureQueue));
                        ++active;
                    } else if (active == 0) {
                        break;
                    } else if (timed) {
                        // A timed wait uses the remaining budget, and the elapsed time is deducted
                        // afterwards: with 100 ms left and a result after 30 ms, the next wait
                        // gets 70 ms.
                        f = futureQueue.poll(nanos, TimeUnit.NANOSECONDS);
                        if (f == null) {
                            throw new TimeoutException();
                        }
                        long now = System.nanoTime();
                        nanos -= now - lastTime;
                        lastTime = now;
                    } else {
                        f = futureQueue.take();
                    }
                }
                // A finished future either returns its value, which ends the call, or records its
                // failure so the loop moves on. A RuntimeException thrown by get is wrapped in the
                // same way.
                if (f != null) {
                    --active;
                    try {
                        return f.get();
                    } catch (ExecutionException eex) {
                        ee = eex;
                    } catch (RuntimeException rex) {
                        ee = new ExecutionException(rex);
                    }
                }
            }
            if (ee == null) {
                ee = new ExecutionException(null);
            }
            throw ee;
        } finally {
            // Runs on every exit, whether success, failure or timeout, and cancels with
            // interruption whatever is still running.
            for (Future<T> f : futures) {
                f.cancel(true);
            }
        }
    }

    private static <T> ListenableFuture<T> submitAndAddQueueListener(ListeningExecutorService executorService,
                                                                     Callable<T> task, final LinkedBlockingQueue<Future<T>> queue) {
        final ListenableFuture<T> future = executorService.submit(task);
        // Each future enqueues itself once done, so the queue holds futures in completion order
        // for the polling loop.
        future.addListener(new Runnable() {
            @Override
            public void run() {
                queue.add(future);
            }
        }, null);
        return future;
    }

    /**
     * Passes lifecycle calls and execute straight to the wrapped service, so shutting down the
     * decorator shuts down the delegate.
     */
    private static class ListeningDecorator extends AbstractListeningExecutorService {
        private final ExecutorService mDelegate;

        ListeningDecorator(ExecutorService delegate) {
            mDelegate = delegate;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return mDelegate.awaitTermination(timeout, unit);
        }

        @Override
        public boolean isShutdown() {
            return mDelegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return mDelegate.isTerminated();
        }

        @Override
        public void shutdown() {
            mDelegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return mDelegate.shutdownNow();
        }

        @Override
        public void execute(Runnable command) {
            mDelegate.execute(command);
        }
    }

    /**
     * Runs each task on the thread that calls execute. shutdown only flips a flag, which the
     * status methods then report.
     */
    private static class SameThreadExecutorService extends AbstractListeningExecutorService {
        private volatile boolean mShutdown;

        @Override
        public void execute(Runnable command) {
            command.run();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return mShutdown;
        }

        @Override
        public boolean isShutdown() {
            return mShutdown;
        }

        @Override
        public boolean isTerminated() {
            return mShutdown;
        }

        @Override
        public void shutdown() {
            mShutdown = true;
        }

        @Override
        public List<Runnable> shutdownNow() {
            mShutdown = true;
            // Nothing is ever queued here, so there are never pending tasks to hand back.
            return new ArrayList<Runnable>();
        }
    }
}
