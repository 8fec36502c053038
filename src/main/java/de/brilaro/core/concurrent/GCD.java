/*
 * Runs named tasks on one process-wide thread pool that the static initializer builds once. Each
 * submit wraps the callable in a delegate that renames the running thread before calling through,
 * hands it to the shared listening executor and returns that executor's future. shutdown stops
 * this pool together with the future-callback executor.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.collections.WeakLinkedList;

import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A global dispatcher, modelled after Apple's GCD. Tasks run on a shared thread pool which grows up to
 * {@link #MAX_THREADS} threads; each task names its thread while running.
 *
 */
public class GCD {

    /**
     * With a core size of zero, every pool thread may time out once idle, so an idle pool can
     * shrink to no threads at all.
     */
    private static final int CORE_POOL_SIZE = 0;
    /**
     * The SynchronousQueue below holds no tasks, so a submit made while all 128 threads are busy
     * goes to the pool's rejection handler instead of waiting.
     */
    private static final int MAX_THREADS = 128;
    private static final String THREAD_IDLE_NAME = "GCD_IDLE";
    private static final WeakLinkedList<Thread> sThreads = new WeakLinkedList<>();
    private static final ThreadGroup sGCDGroup = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "gcd");

    private final static ListeningExecutorService sGCDExecutor;

    static {

        // Threads join the gcd group and start as GCD_IDLE; the delegate callables overwrite this
        // name when a task starts.
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(sGCDGroup, r);
                thread.setName(THREAD_IDLE_NAME);
                return thread;
            }
        };

        // Keep-alive is 120 microseconds, so a thread with no task to take exits almost at once
        // and a later submit creates a new thread.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAX_THREADS,
                120,
                TimeUnit.MICROSECONDS,
                new SynchronousQueue<Runnable>(),
                factory);
        sGCDExecutor = MoreExecutors.listeningDecorator(threadPoolExecutor);
    }

    public static <Progress, Result> ListenableProgressFuture<Progress, Result> submit(String name, ProgressCallable<Progress, Result> callable) {


        ListenableProgressFuture deez;
        deez = sGCDExecutor.submit(new DelegateProgressCallable(name, callable));

        return deez;
    }

    public static <Result> ListenableFuture<Result> submit(String name, Callable<Result> callable) {
        return sGCDExecutor.submit(new DelegateCallable(name, callable));
    }

    /**
     * Also stops the executor that Futures.addCallback uses by default, so callbacks added that
     * way have nowhere to run afterwards.
     */
    public static void shutdown() {
        sGCDExecutor.shutdown();
        MoreExecutors.futureThreadExecutor().shutdown();
    }


    public static class DelegateProgressCallable<Progress, Result> extends ProgressCallable<Progress, Result> {

        private ProgressCallable<Progress, Result> delegate;
        private String name;

        public DelegateProgressCallable(String name, ProgressCallable<Progress, Result> delegate) {
            super();
            this.delegate = delegate;
            this.name = name;
        }

        /**
         * Forwards the task so that the wrapped callable, not this wrapper, is bound to the future
         * created for it.
         */
        @Override
        void init(ListenableFutureTask<Progress, Result> listenableFutureTask) {
            delegate.init(listenableFutureTask);
        }

        @Override
        public Result call() throws Exception {
            // The name is not reset after the call, so the thread keeps it until another task
            // renames it.
            Thread.currentThread().setName(name);
            return delegate.call();
        }


    }

    public static class DelegateCallable<Result> implements Callable<Result> {

        private String name;
        private Callable<Result> delegate;

        public DelegateCallable(String name, Callable<Result> delegate) {
            this.name = name;
            this.delegate = delegate;
        }


        @Override
        public Result call() throws Exception {
            Thread.currentThread().setName(name);
            return delegate.call();
        }
    }


}
