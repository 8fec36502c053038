/*
 * An interface for receiving progress of some work. It can also carry a stop request, which by
 * default is never raised.
 */
package de.brilaro.core.lang;

/**
 * Receives progress of some work and may ask it to stop.
 */
public interface ProgressCallback<T> {

    void notifyProgress(T progress);

    /**
     * Asks the work to stop; the default ignores it.
     */
    default void interrupt() {
    }

    /**
     * True when the work should stop.
     */
    default boolean isInterrupted() {
        return false;
    }

    /**
     * Reports the progress and answers whether the work should go on.
     */
    default boolean apply(T progress) {
        // Progress is reported before the interruption check, so the latest value is delivered
        // even on the step that makes the work stop.
        notifyProgress(progress);
        return !isInterrupted();
    }
}
