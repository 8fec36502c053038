/*
 * Callable base that links itself to the future task running it. Once init stores that task,
 * progress is forwarded to the task's progress callbacks, and cancellation is read from the task
 * or applied to it. Before init, every method is a no-op or reports not cancelled.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;

import de.brilaro.core.lang.ProgressCallback;

/**
 * A {@link Callable} which can publish progress to the callbacks of the future it runs in; as a
 * {@link ProgressCallback} it can be handed to work reporting progress.
 */
public abstract class ProgressCallable<Progress, V> implements Callable<V>, ProgressCallback<Progress> {

    /**
     * Each method reads this into a local first, so the null check and the later use see the same
     * task.
     */
    private volatile ListenableFutureTask<Progress, V> mTask;

    void init(ListenableFutureTask<Progress, V> listenableFutureTask) {
        mTask = listenableFutureTask;
    }

    /**
     * Hands the progress to every progress callback of the future; dropped while not submitted.
     */
    public void publishProgress(Progress progress) {
        ListenableFutureTask<Progress, V> task = mTask;
        if (task != null) {
            task.progressPublish(progress);
        }
    }

    /**
     * True once the future this callable runs in was cancelled.
     */
    public boolean isCancelled() {
        ListenableFutureTask<Progress, V> task = mTask;
        return task != null && task.isCancelled();
    }

    @Override
    public void notifyProgress(Progress progress) {
        // The ProgressCallback view of the callable: work that reports progress through it ends up
        // in publishProgress.
        publishProgress(progress);
    }

    /**
     * Cancels the future this callable runs in, interrupting it.
     */
    @Override
    public void interrupt() {
        ListenableFutureTask<Progress, V> task = mTask;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * True when the future was cancelled or the thread running this callable was interrupted.
     */
    @Override
    public boolean isInterrupted() {
        return isCancelled() || Thread.currentThread().isInterrupted();
    }
}
