/*
 * Runs a list of Jobs on up to threadCount threads. Each thread repeatedly claims the next job
 * index from a shared counter, and the caller blocks until every started worker has finished. The
 * workers share an interruption flag, the job counter, a running count that also serves as the
 * monitor the caller waits on, and the first recorded failure. When throwOnOutOfBandExceptions is
 * set, a RuntimeException or Panic from a job stops further claims and is rethrown to the caller
 * after all workers end. forkInto creates and starts a named thread and retries while thread start
 * fails with OutOfMemoryError. runWorker and Worker hold the same worker loop as a static method
 * and a Runnable.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.log.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.CheckReturnValue;

import org.slf4j.LoggerFactory;

import std.Panic;

/**
 * Forked executes a list of {@link Job}s concurrently on a limited number of native threads.
 *
 *
 */
public class Forked
    {

    /**
     * Unit of work for forked. An InterruptedException from run stops all workers from claiming
     * further jobs.
     */
    public static interface Job
        {
        void run() throws InterruptedException;
        }

    /**
     * throwOnOutOfBandExceptions is read by every worker for each failure and by forked once all
     * workers are done.
     */
    public static class ForkedConfig
        {
        /**
         * If set, the first failure of a job stops the remaining jobs and is rethrown to the forking caller.
         */
        boolean throwOnOutOfBandExceptions;

        public ForkedConfig(boolean throwOnOutOfBandExceptions)
            {
            this.throwOnOutOfBandExceptions = throwOnOutOfBandExceptions;
            }
        }

    /**
     * The default rethrows the first job failure to the caller of forked.
     */
    public static final ForkedConfig ForkedDefaultConfig = new ForkedConfig(true);

    public static final void forked(List<Job> jobs,
                                    int threadCount,
                                    ForkedConfig config) throws InterruptedException
        {
        // constraints
        threadCount = Math.min(threadCount, jobs.size());

        // threadCount is capped at jobs.size(); for example, 8 threads and 3 jobs give 3 threads.
        // An empty list gives 0 threads, and the wait below returns at once. A negative count
        // makes the array creation throw NegativeArraySizeException.
        final Thread[] threads = new Thread[threadCount];
        final AtomicBoolean interrupted = new AtomicBoolean();
        // getAndIncrement is atomic, so each job index goes to exactly one worker; an index at or
        // past the end makes the claiming worker stop.
        final AtomicInteger nextJob = new AtomicInteger();
        // Counts workers still expected to finish. It is incremented after each successful start,
        // and every worker decrements it in its finally block.
        final AtomicInteger running = new AtomicInteger();
        // compareAndSet(null, …) keeps only the first failure when several workers fail.
        final AtomicReference<RuntimeException> outOfBandException = new AtomicReference<RuntimeException>();

        // A child group named "forked", so forkInto names the threads "forked.Thread-N".
        ThreadGroup threadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(),
                "forked");

        // now run
        for (int i = 0; i < threadCount; i++)
            {
            threads[i] = forkInto(threadGroup, new Runnable()
            {

                @Override
                public void run()

                    {
                    try
                        {
                        // The flag is checked before each claim, so a stop request set by any
                        // worker or by the caller takes effect after the current job.
                        while (!interrupted.get())
                            {
                            int j = nextJob.getAndIncrement();
                            if (j >= jobs.size())
                                break;
                            // else run it
                            try
                                {
                                jobs.get(j).run();
                                }
                            catch (InterruptedException ie)
                                {
                                // Stops the other workers after their current jobs. This alone
                                // does not make forked throw; it throws only when the calling
                                // thread itself is interrupted.
                                interrupted.set(true);
                                break;
                                }
                            catch (RuntimeException rex)
                                {
                                // The failure is always logged. With the flag off, the worker just
                                // goes on with the next job.
                                Log.e(Forked.class, rex);
                                if (config.throwOnOutOfBandExceptions)
                                    {
                                    outOfBandException.compareAndSet(null, rex);
                                    interrupted.set(true);
                                    break;
                                    }
                                }
                            catch (Panic panic)
                                {
                                Log.e(Forked.class, panic);
                                if (config.throwOnOutOfBandExceptions)
                                    {
                                    // Panic is wrapped in a RuntimeException so that it fits
                                    // outOfBandException and can be rethrown as one.
                                    outOfBandException.compareAndSet(null, new RuntimeException(panic));
                                    interrupted.set(true);
                                    break;
                                    }
                                }

                            }
                        }
                    finally
                        {
                        // Decrementing and notifying under the monitor the caller waits on means
                        // the caller cannot miss the wake-up between checking the count and
                        // calling wait.
                        synchronized (running)
                            {
                            // we are signaling the barrier release to the master thread
                            running.decrementAndGet();
                            running.notify();

                            }
                        }

                    }
            });
            // forkInto returns null when the group is destroyed or its start retry was
            // interrupted. No further threads are then started, and the threads already running
            // still claim the remaining jobs; if none started, no job runs and forked returns.
            if (threads[i] == null)
                {
                // the thread could not be started, so no further threads are forked
                break;
                }
            // Only started threads are counted, so the caller waits exactly for those.
            running.incrementAndGet();
            }

        // now wait for the barrier release
        boolean wasInterrupted = false;
        synchronized (running)
            {
            // The count is rechecked after every wake-up because each finishing worker notifies
            // once.
            while (running.get() > 0)
                {
                try
                    {
                    running.wait();
                    }
                catch (InterruptedException ie)
                    {
                    // the calling thread was interrupted: stop and interrupt all workers
                    interrupted.set(true);
                    // Sets the stop flag and interrupts every started thread, then keeps waiting
                    // until all have finished, so no worker outlives the call. The exception is
                    // thrown only after that wait.
                    for (Thread t : threads)
                        {
                        if (t != null)
                            {
                            t.interrupt();
                            }
                        }
                    wasInterrupted = true;
                    }
                }
            }
        if (wasInterrupted)
            {
            throw new InterruptedException();
            }

        // A recorded failure is rethrown only after all workers are done, and only if the caller
        // was not interrupted, since interruption is thrown first.
        if (config.throwOnOutOfBandExceptions)
            {
            if (outOfBandException.get() != null)
                throw outOfBandException.get();
            }

        }

    public static void forked(List<Job> jobs, int threadCount) throws InterruptedException
        {
        forked(jobs, threadCount, ForkedDefaultConfig);
        }

    /**
     * A null group means the caller's group. A destroyed group returns null without creating a
     * thread.
     */
    public static Thread forkInto(ThreadGroup threadGroup, Runnable job)
        {
        if (threadGroup == null)
            {
            threadGroup = Thread.currentThread().getThreadGroup();
            }

        if (threadGroup.isDestroyed())
            {
            return null;
            }

        // prefix the thread name with the name of its group
        Thread t = new Thread(threadGroup, job);
        // Prefixes the default thread name with the group name, for example "forked.Thread-7".
        t.setName(t.getThreadGroup().getName() + "." + t.getName());

        // retry starting until there is enough memory for the thread
        while (true)
            {
            try
                {
                // If start fails with OutOfMemoryError, the same Thread object is retried every 20
                // ms with no retry limit. Interruption during the sleep restores the interrupt
                // flag and returns null.
                t.start();
                return t;
                }
            catch (OutOfMemoryError oom)
                {
                LoggerFactory.getLogger(Forked.class).info(
                        "OutOfMemory: current thread" + Thread.currentThread());
                try
                    {
                    Thread.sleep(20);
                    }
                catch (InterruptedException ie)
                    {
                    Thread.currentThread().interrupt();
                    return null;
                    }
                }
            }

        }

    /**
     * Executes the given job in a newly created native thread.
     */
    @CheckReturnValue
    public static Thread fork(Runnable job)
        {
        // Uses the current thread's group. The result may be null, which @CheckReturnValue asks
        // callers to check.
        return forkInto(null, job);
        }

    public static Thread forkIgnoreInterruptInto(ThreadGroup threadGroup, Job job)
        {
        // Converts the Job into a Runnable through Interrupt.wrapIgnoreInterrupt before forking it
        // into the given group.
        return forkInto(threadGroup, Interrupt.wrapIgnoreInterrupt(job));
        }

    @CheckReturnValue
    public static Thread forkIgnoreInterrupt(Job job)
        {
        return fork(Interrupt.wrapIgnoreInterrupt(job));
        }

    /**
     * The worker loop of {@link #forked(List, int, ForkedConfig)} as a static method (target of
     * Worker): claims jobs until none are left or the run was interrupted, then
     * signals the waiting caller through running.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void runWorker(AtomicBoolean interrupted, AtomicInteger nextJob, List jobs,
                                 ForkedConfig config, AtomicReference outOfBandException, AtomicInteger running)
        {
        // The same claim loop as the anonymous Runnable in forked, using raw types and casting
        // each element to Job. The finally block always decrements running and notifies, so the
        // thread that started this worker must already have counted it.
        try
            {
            while (!interrupted.get())
                {
                int j = nextJob.getAndIncrement();
                if (j >= jobs.size())
                    break;
                try
                    {
                    ((Job) jobs.get(j)).run();
                    }
                catch (InterruptedException ie)
                    {
                    interrupted.set(true);
                    break;
                    }
                catch (RuntimeException rex)
                    {
                    Log.e(Forked.class, rex);
                    if (config.throwOnOutOfBandExceptions)
                        {
                        outOfBandException.compareAndSet(null, rex);
                        interrupted.set(true);
                        break;
                        }
                    }
                catch (Panic panic)
                    {
                    Log.e(Forked.class, panic);
                    if (config.throwOnOutOfBandExceptions)
                        {
                        outOfBandException.compareAndSet(null, new RuntimeException(panic));
                        interrupted.set(true);
                        break;
                        }
                    }
                }
            }
        finally
            {
            synchronized (running)
                {
                running.decrementAndGet();
                running.notify();
                }
            }
        }

    /**
     * Runnable that forwards its six captured values, in the same order, to Forked.runWorker.
     */
    public static final class Worker implements Runnable
        {
        /**
         * All six fields are the shared objects of one forked run, passed to runWorker unchanged.
         */
        private final AtomicBoolean interrupted;
        private final AtomicInteger nextJob;
        private final List jobs;
        private final Forked.ForkedConfig config;
        private final AtomicReference outOfBandException;
        private final AtomicInteger running;

        public Worker(AtomicBoolean interrupted, AtomicInteger nextJob, List jobs, Forked.ForkedConfig config, AtomicReference outOfBandException, AtomicInteger running)
            {
            this.interrupted = interrupted;
            this.nextJob = nextJob;
            this.jobs = jobs;
            this.config = config;
            this.outOfBandException = outOfBandException;
            this.running = running;
            }

        @Override
        public final void run()
            {
            Forked.runWorker(this.interrupted, this.nextJob, this.jobs, this.config, this.outOfBandException, this.running);
            }
        }

    }
