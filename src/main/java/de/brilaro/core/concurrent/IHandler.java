/*
 * Queues Runnables to run on some thread, either now or after a delay, and withdraws ones still
 * pending.
 */
package de.brilaro.core.concurrent;

/**
 * Posts work to a thread, like android.os.Handler does.
 */
public interface IHandler {

    boolean post(Runnable r);

    boolean postDelayed(Runnable r, long delayMillis);

    void removeCallbacks(Runnable r);
}
