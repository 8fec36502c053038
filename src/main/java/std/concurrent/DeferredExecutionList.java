/*
 * Holds back task submissions until execute releases them in order, then sends any later task
 * straight to its executor; a rejected submit fails that task's future.
 */
package std.concurrent;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;

/**
 * Collects (executor, task) pairs until {@link #execute()} is called, then submits them; pairs
 * added afterwards are submitted at once.
 */
final class DeferredExecutionList {
    /**
     * execute sets this to null, so mExecuted must be checked under the lock before the list is
     * touched.
     */
    private List<Object[]> mPending = new ArrayList<>();
    private boolean mExecuted;

    void addOrExecute(Executor executor, Task<?> task) {
        synchronized (this) {
            if (!mExecuted) {
                mPending.add(new Object[]{executor, task});
                return;
            }
        }
        // Submitting outside the lock means a slow executor does not block other callers that are
        // adding tasks.
        submit(executor, task);
    }

    /**
     * Submits all collected tasks, in the order they were added. Only the first call has an
     * effect.
     */
    void execute() {
        List<Object[]> pending;
        synchronized (this) {
            if (mExecuted) {
                return;
            }
            mExecuted = true;
            pending = mPending;
            mPending = null;
        }
        // The list was swapped out under the lock and is walked outside it, so tasks added
        // meanwhile go straight to submit.
        for (Object[] p : pending) {
            submit((Executor) p[0], (Task<?>) p[1]);
        }
    }

    private static void submit(Executor executor, Task<?> task) {
        Result<None, AsyncErr> res = executor.submit(task.getFuture());
        if (res.hasErr()) {
            // A rejected task is failed through its future, using the exception form of the error
            // from Result.asException.
            task.getFuture().setException(res.getErr().asException());
        }
    }
}
