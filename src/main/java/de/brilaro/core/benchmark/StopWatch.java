/*
 * A reusable timer based on System.nanoTime.
 */
package de.brilaro.core.benchmark;

/**
 * Measures elapsed time between {@link #start()} and {@link #stop()}.
 */
public class StopWatch {

    private long mStart;
    /**
     * -1 marks a running watch; start resets it and stop records the end.
     */
    private long mStop = -1;

    public static StopWatch createAndStart() {
        return new StopWatch().start();
    }

    public StopWatch start() {
        mStart = System.nanoTime();
        mStop = -1;
        return this;
    }

    public StopWatch stop() {
        mStop = System.nanoTime();
        return this;
    }

    /**
     * Milliseconds from start to stop (or to now while running).
     */
    public long getAsMilliseconds() {
        long end = mStop < 0 ? System.nanoTime() : mStop;
        // Integer division truncates: 1,999,999 ns give 1 ms. Before start, mStart is 0, so the
        // result counts from nanoTime's arbitrary origin.
        return (end - mStart) / 1_000_000L;
    }
}
