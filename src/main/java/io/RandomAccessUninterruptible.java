package io;

import java.io.InterruptedIOException;

/**
 * A {@link RandomAccess} whose operations are retried when interrupted; the interrupt is noted and
 * handed over later by {@link #handleInterrupt()}.
 */
public interface RandomAccessUninterruptible extends RandomAccess {

    /**
     * @return whether an interrupt was noted and not yet handled
     */
    boolean wasInterrupted();

    /**
     * Throws the noted interrupt, if any, and clears it.
     */
    void handleInterrupt() throws InterruptedException, InterruptedIOException;

    /**
     * Notes (true) or clears (false) an interrupt.
     */
    void setInterrupted(boolean value);
}
