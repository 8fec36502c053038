/*
 * Collapses bursts of run calls into a single call of runDebounced on the main thread.
 */
package de.brilaro.android.core.listener;

import android.os.Handler;
import android.os.Looper;

/**
 * A runnable whose body runs once on the main thread after calls to {@link #run()} have stopped for a short
 * while; calls in between are merged into that one run.
 */
public abstract class RunnableDebounced implements Runnable {
    public static final long DEFAULT_DELAY_MS = 150;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mDelay;
    private final Runnable mRun = this::runDebounced;

    public RunnableDebounced() {
        this(DEFAULT_DELAY_MS);
    }

    public RunnableDebounced(long delayMs) {
        mDelay = delayMs;
    }

    @Override
    public final void run() {
        // Each call cancels the pending run and schedules a new one. With the 150 ms default,
        // calls at 0, 100 and 200 ms lead to one run at about 350 ms.
        mHandler.removeCallbacks(mRun);
        mHandler.postDelayed(mRun, mDelay);
    }

    protected abstract void runDebounced();
}
