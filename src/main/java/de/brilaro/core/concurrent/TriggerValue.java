package de.brilaro.core.concurrent;

import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import std.Procedure;

/**
 * ConditionalValue but with a fluid callback support.
 */
public class TriggerValue<T> extends ConditionalValue<T> {

    protected Runner mDefaultRunner;

    protected LinkedList<QueuedJob<T>> mRunQueue;

    public TriggerValue() {
        this(Runnable::run);
    }

    public TriggerValue(@NotNull final Runner runner) {
        mDefaultRunner = runner;
    }

    /**
     * Queue a job which will be executed after the condition has been signalized.
     * If the condition is already signalized, the payload is immediately executed.
     * This operation is protected by the monitor, the payload not: it can block.
     *
     * @param runner may be null, thus using the default runner
     * @param then
     */
    public synchronized void then(@Nullable Runner runner, final Procedure<T> then) {
        if(then == null) {
            return;
        }
        if(runner == null) {
            runner = mDefaultRunner;
        }
        if(isSignaled()) {
            // The value is copied while the monitor is held, so the job receives the value that
            // was current when it was dispatched.
            T value = this.value;
            runner.run(() -> then.apply(value));
            return;
        } else {
            if(mRunQueue == null) {
                mRunQueue = new LinkedList<>();
            }
            mRunQueue.add(new QueuedJob<>(then, runner));
        }
    }

    /**
     * Queue a job which will be executed after the condition has been signalized.
     * If the condition is already signalized, the payload is immediately executed.
     * This operation is protected by the monitor, the payload not: it can block.
     *
     * @param then
     */
    public synchronized void then(final Procedure<T> then) {
        then(null, then);
    }

    @Override
    public synchronized void signal() {
        super.signal();
        if(mRunQueue != null) {
            // The queue is detached first; because the object is signaled, each replayed then()
            // runs its job directly with the current value.
            LinkedList<QueuedJob<T>> listeners = mRunQueue;
            mRunQueue = null;
            for(QueuedJob<T> job : listeners) {
                then(job.runner, job.workload);
            }
        }
    }

    protected static class QueuedJob<T> {
        Procedure<T> workload;
        Runner runner;

        public QueuedJob(final Procedure<T> workload, final Runner runner) {
            this.workload = workload;
            this.runner = runner;
        }
    }


    public interface Runner {
        void run(Runnable task);
    }
}
