/*
 * Wraps a body so that it runs at most once across all calls and threads.
 */
package de.brilaro.android.core.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A runnable whose body runs at most once, however often {@link #run()} is called.
 * Subclasses override either {@link #runOnce()} or {@link #once()}.
 */
public abstract class RunnableOnce implements Runnable {
    private final AtomicBoolean mDone = new AtomicBoolean();

    @Override
    public void run() {
        // The atomic compare-and-set lets exactly one caller through, even when run is called
        // concurrently.
        if (mDone.compareAndSet(false, true)) {
            runOnce();
        }
    }

    protected void runOnce() {
        once();
    }

    protected void once() {
    }
}
