package std.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import std.Environment;
import std.FeaturesLang;
import std.Lang;
import std.None;
import std.Panic;
import std.Result;

/**
 * Abstraction of java.util.concurrent executors.
 * <pre> {@code
 * // execute code in a background thread pool
 * Exec.inBackground().submit(() -> {
 *   // ... some stuff
 * });
 *
 * // and now continue in the main (UI) thread:
 * Exec.inMain().submit(() -> {
 *   // ... some stuff
 * });
 * } </pre>
 */
public final class Exec {
    /**
     * Holds the factory used by init() and newFixedThreadPool(int, ThreadFactory); it is never
     * null after class initialization because the static block installs the default first.
     */
    static ExecutorServiceFactory sExecutorServiceFactory;

    /**
     * Specifies how {@link Exec#inScope(Executor, WhenOutOfScope, Scope)} deals with
     * tasks which are submitted while the scope is invalid.
     * Except for {@link #Delay}, such a task is rejected with an error result.
     */
    public enum WhenOutOfScope {
        Interrupt,
        Discard,
        /**
         * The task is submitted as soon as the scope becomes valid again.
         */
        Delay,
        Ignore
    }

    private static Executor sHeavyBackground;
    private static Executor sLightBackground;
    private static Executor sMainBackground;
    private static Executor sGCDExecutor;
    private static ThreadGroup sThreadGroup;

    private static MainHandler sMainHandler;
    private static final int MAX_THREADS = Integer.MAX_VALUE;
    private static final int CORE_POOL_SIZE = 0;
    private static final String THREAD_IDLE_NAME = "Exec" + "_IDLE";
    private static final String THREAD_IDLE_NAME_LIGHT = "Exec" + "_IDLE" + "_LIGHT";
    private static final String THREAD_IDLE_NAME_HEAVY = "Exec" + "_IDLE" + "_HEAVY";
    private static final ScheduledExecutorService sScheduler;
    private static TaggedExecutorProvider sTaggedExecutorProvider;

    static {
        // Must run before init(), which calls create() on this factory; init() then sees a null
        // sThreadGroup, so the pools built here create threads in the creating thread's group.
        setExecutorServiceFactory(null);
        Exec.init();
        // Detection comes after init(), so only threads created later, by the scheduler and the
        // fixed pools, use the detected handler's thread group.
        sMainHandler = detectHandler();
        Lang.println("auto detected mainExecutor: {}", sMainHandler);
        sThreadGroup = sMainHandler.getThreadGroup();
        // A single daemon thread only waits out delays for post(); the delayed task itself runs on
        // the target executor.
        sScheduler = Executors.newScheduledThreadPool(1, runnable -> {
            Thread r = new Thread(sThreadGroup, runnable, "scheduler");
            r.setDaemon(true);
            return r;
        });
    }

    /**
     * Sets the factory which creates the java executor services.
     * Passing null restores the default factory.
     *
     * @param factory the factory to use or null
     */
    public static void setExecutorServiceFactory(ExecutorServiceFactory factory) {
        // The default factory builds a pool with the requested core and maximum sizes, so the
        // fixed sizes requested in init() and newFixedThreadPool take effect.
        sExecutorServiceFactory = factory == null ? new ExecutorServiceFactory() {
            @Override
            public java.util.concurrent.ExecutorService create(
                    int corePoolSize, int maximumPoolSize, int keepAlive, TimeUnit timeUnit,
                    BlockingQueue<Runnable> queue, ThreadFactory threadFactory) {
                // the default factory uses the requested pool sizes
                return new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                        keepAlive, timeUnit, queue, threadFactory);
            }
        } : factory;
    }

    /**
     * Initialize relevant singletons.
     */
    public static void init() {
        ThreadFactory idleThreadFact = (runnable -> {
            Thread retval = new Thread(sThreadGroup, runnable);
            retval.setDaemon(true);
            retval.setName(THREAD_IDLE_NAME);
            return retval;
        });
        // With a SynchronousQueue each submit either hands off to an idle thread or starts a new
        // one, so tasks never queue; idle threads end after 3 microseconds.
        sGCDExecutor = from(sExecutorServiceFactory.create(
                0, MAX_THREADS,
                3, TimeUnit.MICROSECONDS,
                new SynchronousQueue<>(),
                idleThreadFact));
        // At least 4 threads; with 8 processors this gives 7.
        int heavyPoolSize = Math.max(4, Runtime.getRuntime().availableProcessors() - 1);
        sHeavyBackground = from(sExecutorServiceFactory.create(
                heavyPoolSize, heavyPoolSize, 3, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread retval = new Thread(sThreadGroup, runnable);
                    retval.setDaemon(true);
                    retval.setName(THREAD_IDLE_NAME_HEAVY);
                    return retval;
                }
        ));
        // Twice the processor count, for example 16 with 8 processors.
        int backgroundPoolSize =
                (Runtime.getRuntime().availableProcessors() * 2);

        sLightBackground = from(sExecutorServiceFactory.create(
                backgroundPoolSize, backgroundPoolSize,
                3, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread retval = new Thread(sThreadGroup, runnable);
                    retval.setDaemon(true);
                    retval.setPriority(Thread.MIN_PRIORITY);
                    retval.setName(THREAD_IDLE_NAME_LIGHT);
                    return retval;
                }));

        // This is created directly rather than through the factory, so it always has exactly one
        // thread and runs tasks in submission order.
        sMainBackground = from(Executors.newFixedThreadPool(1,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread retval = new Thread(sThreadGroup, runnable);
                        retval.setDaemon(true);
                        retval.setPriority(Thread.MIN_PRIORITY);
                        retval.setName("MAIN_BACKGROUND");
                        return retval;
                    }

                }));
        // Resets the tag mapping so that every tag resolves to inBackground().
        setTaggedExecutorProvider(null);
    }

    private Exec() {
        // Only static members are used; creating an instance is an error.
        throw new InternalError();
    }


    /**
     * Replaces the detected handler; only threads created afterwards pick up the new thread group,
     * since existing pools keep their threads.
     */
    public static void setMainExecutor(MainHandler mainExecutor) {
        sMainHandler = mainExecutor;
        sThreadGroup = sMainHandler.getThreadGroup();
    }

    public interface MainHandler {
        Executor getExecutor();

        ThreadGroup getThreadGroup();

        boolean isMainDispatchThread();
    }

    public static class Android implements MainHandler {
        final Handler mHandler;
        final Executor mExec;

        public Android() {
            mHandler = new Handler(Looper.getMainLooper());
            mExec = runnable -> {
                // Handler.post returns false when the main looper is quitting; the task is then
                // reported as ignored instead of being lost without notice.
                if (!mHandler.post(runnable)) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored));
                }
                return Result.none();
            };
        }

        @Override
        public ThreadGroup getThreadGroup() {
            return mHandler.getLooper().getThread().getThreadGroup();
        }

        @Override
        public Executor getExecutor() {
            return mExec;
        }

        @Override
        public boolean isMainDispatchThread() {
            return Looper.getMainLooper().getThread() == Thread.currentThread();
        }
    }

    public static class Custom implements MainHandler {

        private Thread mThread;
        private ThreadGroup mThreadGroup;

        /**
         * The thread and its group are recorded only when the single thread is first created,
         * which happens on the first submit; until then getThreadGroup() returns null and
         * isMainDispatchThread() returns false.
         */
        Executor mExec = from(Executors.newSingleThreadExecutor((runnable) -> {
            Thread r = new Thread(runnable, "customMainThread");
            mThreadGroup = r.getThreadGroup();
            r.setDaemon(true);
            mThread = r;
            return r;
        }));

        @Override
        public ThreadGroup getThreadGroup() {
            return mThreadGroup;
        }

        @Override
        public Executor getExecutor() {
            return mExec;
        }

        @Override
        public boolean isMainDispatchThread() {
            return mThread == Thread.currentThread();
        }

        /**
         * The thread is used only for isMainDispatchThread(); the thread group stays as it was.
         */
        public void setExecutor(Thread thread, Executor exec) {
            this.mExec = exec;
            this.mThread = thread;
        }
    }

    /**
     * Decorates a java.util.concurrent.Executor with the Executor interface of Cliche.
     *
     * @param exec The Java Executor to turn into a Cliche Executor
     * @return A Cliche Executor which depends to exec.
     * You will probably loose the specific exception type of the java implementation.
     */
    public static Executor from(java.util.concurrent.Executor exec) {
        return from(exec, true, true);
    }

    /**
     * Skips the finalizing wrapper, so the caller owns the shutdown of the service.
     */
    public static Executor nonFinalizingFrom(java.util.concurrent.Executor exec) {
        return from(exec, true, false);

    }

    private static Executor from(java.util.concurrent.Executor exec,
                                 boolean catchThreadLocals, boolean use) {
        // Only ExecutorServices get the finalizing wrapper that supports shutdown; any other java
        // Executor is wrapped as a plain submit function.
        if (use &&
                exec instanceof java.util.concurrent.ExecutorService) {
            return new FinalizableDelegateExectorService(new ExecutorService() {

                java.util.concurrent.ExecutorService mExec
                        = (java.util.concurrent.ExecutorService) exec;

                @Override
                public void shutdown() {
                    mExec.shutdown();
                }

                @Override
                public void shutdownNow() {
                    mExec.shutdownNow();
                }

                @Override
                public Result<None, AsyncErr> submit(Runnable command) {
                    try {
                        if (catchThreadLocals && !FeaturesLang.DisableThreadLocalLeakProtection.isActive()) {
                            mExec.execute(protectThreadLocals(command));
                        } else {
                            mExec.execute(command);
                        }
                        return Result.none();
                    } catch (RejectedExecutionException rej) {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, rej));
                    }
                }
            });
        } else {
            return command -> {
                try {
                    if (catchThreadLocals && !FeaturesLang.DisableThreadLocalLeakProtection.isActive()) {
                        exec.execute(protectThreadLocals(command));
                    } else {
                        exec.execute(command);
                    }
                    return Result.none();
                } catch (RejectedExecutionException rej) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, rej));
                }
            };
        }

    }

    private static Runnable protectThreadLocals(Runnable command) {
        // currently passes the runnable through unchanged
        return command;
    }

    public static ExecutorService newFixedThreadPool(int threads, String name, int idlePriority) {
        return Exec.newFixedThreadPool(threads, new ThreadFactory() {

            // Used only by newThread; the thread numbers start at 0 and go up by one per thread.
            private int mNo;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(sThreadGroup, r);
                // For example, "worker (0)" and then "worker (1)".
                t.setName(name + " (" + mNo + ")");
                t.setPriority(idlePriority);
                ++mNo;
                return t;
            }
        });
    }

    public static ExecutorService newFixedThreadPool(int threads, ThreadFactory fact) {
        return new FinalizableDelegateExectorService(new ExecutorService() {

          final java.util.concurrent.ExecutorService mService =
                      sExecutorServiceFactory.create(threads, threads, 1, TimeUnit.DAYS,
                              new LinkedBlockingQueue<>(), fact);

            @Override
            public void shutdown() {
                mService.shutdown();
            }

            @Override
            public void shutdownNow() {
                mService.shutdownNow();
            }

            @Override
            public Result<None, AsyncErr> submit(Runnable command) {
                try {
                    mService.execute(protectThreadLocals(command));
                    return Result.none();
                } catch (RejectedExecutionException rej) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, rej));
                }
            }
        });
    }

    /**
     * shutdown and shutdownNow do nothing, so a shared executor can be handed out without letting
     * the holder stop it.
     */
    public static ExecutorService unstoppable(Executor ex) {
        class UnstoppableExecutorProxy implements ExecutorService {
            @Override
            public void shutdown() {
            }

            @Override
            public void shutdownNow() {

            }

            @Override
            public Result<None, AsyncErr> submit(Runnable u) {
                return ex.submit(u);
            }
        }

        return new UnstoppableExecutorProxy();
    }

    /**
     * Execute commands in an blocking manner.
     *
     * @return An executor which is using the
     * current thread to execute the runnable (on its Run method).
     */
    public static Executor blocking() {
        class BlockingExecutorProxy implements Executor {
            @Override
            public Result<None, AsyncErr> submit(Runnable r) {
                // Exceptions from the runnable propagate to the caller of submit.
                r.run();
                return Result.none();
            }
        }
        return new BlockingExecutorProxy();
    }

    public static Executor inLimitedBackground() {
        return sHeavyBackground;
    }

    public static Executor inLowPriority() {
        return sLightBackground;
    }


    public static Executor inMain() {
        return sMainHandler.getExecutor();
    }

    /**
     * An effectively unlimited threadpool.
     * Contained threads are created and destroyed based on demand.
     *
     * @return an {@link Executor} which is highly responsive but also may demand for
     * many concurrent threads.
     */
    public static Executor inBackground() {
        return sGCDExecutor;
    }


    /**
     * Returns the executor which the tagged executor provider maps the given tag to.
     *
     * @param request The tag of the executor to use
     */
    public static Executor in(@Nullable final String request) {
        return sTaggedExecutorProvider.get(request);
    }

    public static void setTaggedExecutorProvider(@Nullable TaggedExecutorProvider provider) {
        if (provider == null) {
            // Without a provider the tag is ignored and every request maps to the background pool.
            sTaggedExecutorProvider = (key) -> inBackground();
        } else {
            sTaggedExecutorProvider = provider;
        }
    }

    /**
     * @return an {@link Executor} which runs its tasks one after another on a single
     * low priority background thread.
     */
    public static Executor inMainBackground() {
        return sMainBackground;
    }


    /**
     * Returns an executor which submits each runnable to the given executor after the given delay.
     * If the given executor rejects the runnable, the future of a {@link Task} is cancelled,
     * otherwise the rejection is logged.
     *
     * @param originalExecutor the executor to submit to
     * @param delay            the delay
     * @param timeUnit         the unit of the delay
     * @return a timeout based executor, which will be executed after the given delay time.
     */
    public static Executor post(Executor originalExecutor, final long delay, final TimeUnit timeUnit) {
        class SXExecutorProxy implements Executor {

            public Result<None, AsyncErr> submit(final Runnable runnable) {

                // The returned result is always none; any rejection by originalExecutor only shows
                // up later, inside the scheduled callback.
                sScheduler.schedule(() -> {
                    Result<None, AsyncErr> res =
                            originalExecutor.submit(runnable);
                    if (res.hasErr()) {
                        if (runnable instanceof Task) {
                            Task taskreq = (Task) runnable;
                            // Failing the task's future lets waiters see the rejection instead of
                            // blocking forever.
                            taskreq.getFuture().setException(new CancellationException("" +
                                            "posted executor " + originalExecutor
                                            + " is already dead: "
                                            + res.getErr()));
                        } else {
                            Lang.println("cannot submit {}," +
                                            " " +
                                            "the executor {} rejected: {}", runnable, originalExecutor,
                                    res.getErr());
                        }
                    }
                }, delay, timeUnit);


                return Result.none();
            }
        }


        return new SXExecutorProxy();
    }

    public static void assertMainThread(String errMsg) throws Panic {
        if (!isMainThread()) {
            throw new Panic(errMsg);
        }
    }

    public static void assertMainThread() throws Panic {
        assertMainThread("");
    }

    public static void assertNotMainThread() throws Panic {
        if (isMainThread()) {
            throw new Panic();
        }
    }

    public static boolean isMainThread() {
        return sMainHandler.isMainDispatchThread();
    }


    @SuppressWarnings("serial")
    public static class DeadlockError extends Error {
        public DeadlockError(String msg) {
            super(msg);
        }
    }

    /**
     * Returns an executor which submits to the target while the scope is valid.
     * Otherwise the task is delayed or rejected according to out.
     *
     * @param target the executor to submit to
     * @param out    how to deal with tasks while the scope is invalid
     * @param scope  the scope which has to be valid
     * @return the scoped executor
     */
    public static Executor inScope(final Executor target, final WhenOutOfScope out,
                                   final Scope scope) {
        class ExecutorProxyImpl implements Executor {
            @Override
            public Result<None, AsyncErr> submit(Runnable runnable) {
                if (scope.isValid()) {
                    return target.submit(runnable);
                }
                if (out == WhenOutOfScope.Delay) {
                    // The listener runs on each scope change, and the task is submitted only when
                    // the scope reports valid; a failed submit then throws DeadlockError from
                    // inside the listener.
                    scope.addListener(scp -> {
                        if (scp.isValid()) {
                            Result<None, AsyncErr> result = target.submit(runnable);
                            if (result.hasErr()) {
                                Lang.println("failed to submit delayed " +
                                        "action, expect a stall: {}", result.getErr());
                                throw new DeadlockError("detected a possible deadlock-situation." +
                                        " The executor " + target + " rejected task execution," +
                                        " triggered by scope " + scope + ". Depending tasks will " +
                                        "never get executed.");
                            }
                        }
                    });
                    return Result.none();
                }
                // Interrupt, Discard and Ignore all behave the same way here: the task is rejected
                // without being run.
                switch (out) {
                    case Interrupt:
                    case Discard:
                    case Ignore:
                    default:
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored,
                                "the scope " + scope + " is invalid"));
                }
            }
        }

        return new ExecutorProxyImpl();
    }

    private static MainHandler detectHandler() {
        if (Environment.getJavaPlatform() ==
                Environment.JavaPlatform.Android) {
                return new Android();
        }
        Lang.println("detected Java SE platform");
        // The class is looked up by name, so platforms without Swing fail inside the try block and
        // fall back to Custom.
        String[] swingImpla = new String[]{"std.concurrent.Exec$JavaSwing"};
        for (String cl : swingImpla) {
            try {
                Constructor<?> javaHandler = Class.forName(cl).getDeclaredConstructor();
                javaHandler.setAccessible(true);
                MainHandler handler = (MainHandler) javaHandler.newInstance();
                // A test submit makes sure invokeLater is usable before this handler is chosen.
                handler.getExecutor().submit(() -> {
                });// simple test,
                return handler;
            } catch (Exception | NoClassDefFoundError _cnf) {
                Lang.println("handler {} is currently not supported. Reason: {}", cl, _cnf);
            }
        }
        return new Custom();
    }

    /**
     * A signature for mapping several tags into a consistent executor.
     */
    public interface TaggedExecutorProvider {
        Executor get(@Nullable final String request);
    }

    static class JavaSwing implements MainHandler {

        final Executor mExec = runnable -> {
            SwingUtilities.invokeLater(protectThreadLocals(runnable));
            return Result.none();
        };

        @Override
        public boolean isMainDispatchThread() {
            return SwingUtilities.isEventDispatchThread();
        }

        @Override
        public Executor getExecutor() {
            return mExec;
        }

        @Override
        public ThreadGroup getThreadGroup() {
            // This returns the group of the calling thread, not of the event dispatch thread.
            return Thread.currentThread().getThreadGroup();
        }
    }

    /**
     * Handles interfacing to factories of Java Executors.
     */
    public interface ExecutorServiceFactory {
        java.util.concurrent.ExecutorService create(
                int corePoolSize, int maximumPoolSize, int keepAlive, TimeUnit timeUnit,
                BlockingQueue<Runnable> queue, ThreadFactory threadFactory);
    }

}
