package de.brilaro.core.concurrent;

/**
 * Utilities to work with threads.
 */
public class ThreadUtils {

    /**
     * Returns the uppermost threadgroup from the thread group of the calling
     * thread on.
     */
    public static ThreadGroup getUppermostThreadGroup() {
        ThreadGroup group = null;
        group = Thread.currentThread().getThreadGroup();

        while (true) {
            if (group == null) {
                break;
            }
            // The loop stops at the root group, or at a group that names itself as its parent,
            // which guards against an endless loop.
            ThreadGroup parent = group.getParent();

            if (parent == null) {
                break;
            }

            if (parent == group) {
                break;
            }

            group = parent;
        }

        return group;
    }

    /**
     * This method switching the underlying running job onto another thread. The caller of this method has no
     * advantage in other jobs but the expiring of the given thread.
     *
     * @param threadToKill thread to be nicely interrupted and kept busy until it is removed from the active
     *                     thread group. May be null, if you are sure that no thread is currently running and the
     *                     pool in which this thread runs does not kill idle threads unexpectedly.
     * @param runnable     runnable to be switched to.
     * @return the thread to be executed on.
     */
    public static Thread switchThread(final Thread threadToKill, final Runnable runnable) {
        return switchThread(Thread.currentThread().getThreadGroup(), threadToKill, runnable);
    }

    /**
     * @param group        thread group of a newly created thread
     * @param threadToKill one and only thread to be waited for killing. You can only safely specify one thread here.
     * @param runnable     runnable to be switched to.
     * @return the thread to be executed on.
     */
    public static Thread switchThread(final ThreadGroup group, final Thread threadToKill, final Runnable runnable) {
        boolean interrupted = false;
        SwitchThread t = null;

        // an existing switch thread which has not yet started its job takes over the new one
        if(threadToKill != null && threadToKill instanceof SwitchThread) {
            if(((SwitchThread) threadToKill).trySwitch(runnable)) {
                return threadToKill;
            }
        }
        t = new SwitchThread(group, threadToKill, runnable);

        while(true) {
            try {
                // Thread.start can throw OutOfMemoryError when no native thread can be created.
                // The start is retried every 5 ms until it works or the caller is interrupted.
                t.start();
                break;
            } catch(OutOfMemoryError e) {
                //ignore out of memory and try again
                try {
                    Thread.sleep(5l);
                } catch(InterruptedException e1) {
                    interrupted = true;
                    // If interrupted while retrying, the loop gives up and returns a thread that
                    // was never started. The interrupt flag is then restored.
                    break;
                }
            }
        }

        if(interrupted) {
            Thread.currentThread().interrupt();
        }


        return t;
    }

    /**
     * The interrupt flag is ignored for the job, but correctly taken into account for starting a new thread.
     */
    public static Thread switchThreadIgnoreInterrupt(final Thread threadToKill, final Forked.Job job) {
        return switchThread(threadToKill, Interrupt.wrapIgnoreInterrupt(job));
    }

    public static Thread switchThreadIgnoreInterrupt(final ThreadGroup group, final Thread threadToKill, final Forked.Job job) {
        return switchThread(group, threadToKill, Interrupt.wrapIgnoreInterrupt(job));
    }

    /**
     * Thread which waits until a previous thread has died and then runs its switchable job.
     */
    protected static class SwitchThread extends Thread {
        protected SwitchRunnable mJob;

        @Override
        public synchronized void interrupt() {
            // Clearing the job before the interrupt makes a thread still waiting for its
            // predecessor exit without running anything.
            mJob.interruptCurrentJob();
            super.interrupt();
        }

        public SwitchThread(final ThreadGroup group, final Thread threadToKill, final Runnable job) {
            // The thread gets no Runnable of its own; run() is overridden to hand off to mJob.
            super(group, (Runnable) null);
            mJob = new SwitchRunnable(threadToKill, job);
        }

        /**
         * Tries to switch to a new runnable. This fails and returns false if the current job has already
         * been taken for execution.
         */
        public synchronized boolean trySwitch(final Runnable job) {
            if(mJob.trySwitch(job)) {
                // Clears any interrupt left over from an earlier interrupt() call so the new job
                // does not start out interrupted. This runs on the calling thread, so it clears
                // the caller's interrupt flag, not this thread's.
                Thread.interrupted();
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            mJob.run();
        }

        /**
         * This Runnable class waits until the threadToKill is dead and then executes
         * the payload.
         */
        protected static class SwitchRunnable implements Runnable {
            boolean mAcceptJobs = true;
            Thread mThreadToKill;
            Runnable mJob;

            public SwitchRunnable(final Thread threadToKill, final Runnable job) {
                mThreadToKill = threadToKill;
                mJob = job;
            }

            public synchronized void interruptCurrentJob() {
                mJob = null;
            }

            /* package */ synchronized boolean trySwitch(final Runnable job) {
                if(mAcceptJobs) {
                    mJob = job;
                    return true;
                }
                return false;
            }

            @Override
            public void run() {
                if(mThreadToKill != null) {
                    // The predecessor is interrupted again on every 5 ms join until it has died.
                    // Interrupts arriving at this thread are swallowed during that time.
                    while(mThreadToKill.isAlive()) {
                        mThreadToKill.interrupt();
                        try {
                            mThreadToKill.join(5);
                        } catch(InterruptedException iex) {
                        }
                    }
                }

                Runnable run = null;
                synchronized(this) {
                    // Once this flag is cleared, trySwitch always fails, so the job chosen here is
                    // final.
                    mAcceptJobs = false;
                    if(mJob == null) {
                        return;
                    }
                    run = mJob;
                }
                run.run();
            }
        }
    }
}
