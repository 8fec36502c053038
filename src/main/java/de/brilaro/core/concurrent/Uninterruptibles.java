/*
 * Blocks until a future completes, ignoring interrupts while waiting.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Waits for futures without giving up on interruption; the interrupt flag is restored afterwards.
 */
public final class Uninterruptibles {

    private Uninterruptibles() {
    }

    public static <V> V getUninterruptibly(Future<V> future) throws ExecutionException {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    // An interrupt is only remembered and the wait is retried. The flag is set
                    // again in finally, so callers further up still see it.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
