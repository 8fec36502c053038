/*
 * Holds listener and executor pairs until execute runs each pair once. After that, add runs a new
 * listener immediately, on the calling thread or through its executor.
 */
package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A list of listeners with their executors. Listeners added after {@link #execute()} run at once.
 */
public final class ExecutionList {

    private static final Logger log = LoggerFactory.getLogger(ExecutionList.class);

    /**
     * Parallel lists in which index i of each forms one pair; execute sets both to null.
     */
    private List<Runnable> mRunnables = new ArrayList<>();
    private List<Executor> mExecutors = new ArrayList<>();
    private boolean mExecuted;

    public void add(Runnable runnable, Executor executor) {
        // The check and the append happen under the lock, but the late run happens outside it, so
        // a running listener never holds this monitor.
        synchronized (this) {
            if (!mExecuted) {
                mRunnables.add(runnable);
                mExecutors.add(executor);
                return;
            }
        }
        executeListener(runnable, executor);
    }

    public void execute() {
        List<Runnable> runnables;
        List<Executor> executors;
        synchronized (this) {
            // Only the first call takes the lists; later calls return at once, so no queued
            // listener runs twice.
            if (mExecuted) {
                return;
            }
            mExecuted = true;
            runnables = mRunnables;
            executors = mExecutors;
            // Nulled so that later adds cannot reach these lists and the list no longer references
            // the listeners.
            mRunnables = null;
            mExecutors = null;
        }
        for (int i = 0; i < runnables.size(); i++) {
            executeListener(runnables.get(i), executors.get(i));
        }
    }

    private static void executeListener(Runnable runnable, Executor executor) {
        try {
            // A null executor means the listener runs on the calling thread.
            if (executor == null) {
                runnable.run();
            } else {
                executor.execute(runnable);
            }
        } catch (RuntimeException e) {
            log.error("RuntimeException while executing runnable " + runnable + " with executor " + executor, e);
        }
    }
}
