package de.brilaro.core.concurrent;

import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SimpleCondition but with a fluid callback support.
 */
public class TriggerCondition extends SimpleCondition {

    protected Runner mDefaultRunner;

    protected LinkedList<QueuedJob> mRunQueue;

    public TriggerCondition() {
        // By default jobs run synchronously on the thread that calls then or signal.
        this(Runnable::run);
    }

    public TriggerCondition(@NotNull final Runner runner) {
        mDefaultRunner = runner;
    }

    /**
     * Queue a job which will be executed after the condition has been signalized.
     * If the condition is already signalized, the payload is immediately executed.
     * This operation is protected by the monitor, the payload not: it can block.
     *
     * @param runner   may be null, thus using the default runner
     * @param workload
     */
    public synchronized void then(@Nullable Runner runner, final Runnable workload) {
        if(workload == null) {
            return;
        }
        if(runner == null) {
            runner = mDefaultRunner;
        }
        // Runs at once while the monitor is held, so a blocking runner also holds up signal and
        // await on this object.
        if(isSignaled()) {
            runner.run(workload);
            return;
        } else {
            if(mRunQueue == null) {
                mRunQueue = new LinkedList<>();
            }
            mRunQueue.add(new QueuedJob(workload, runner));
        }
    }

    /**
     * Queue a job which will be executed after the condition has been signalized.
     * If the condition is already signalized, the payload is immediately executed.
     * This operation is protected by the monitor, the payload not: it can block.
     *
     * @param workload
     */
    public synchronized void then(final Runnable workload) {
        then(null, workload);
    }

    @Override
    public synchronized void signal() {
        super.signal();
        if(mRunQueue != null) {
            // The queue is detached before the jobs are replayed, because isSignaled is already
            // true and then() therefore runs them directly instead of adding them to the queue
            // again.
            LinkedList<QueuedJob> mRunQueue = this.mRunQueue;
            this.mRunQueue = null;
            for(QueuedJob job : mRunQueue) {
                then(job.runner, job.workload);
            }
        }
    }

    protected static class QueuedJob {
        Runnable workload;
        Runner runner;

        public QueuedJob(final Runnable workload, final Runner runner) {
            this.workload = workload;
            this.runner = runner;
        }
    }


    public interface Runner {
        void run(Runnable task);
    }
}
