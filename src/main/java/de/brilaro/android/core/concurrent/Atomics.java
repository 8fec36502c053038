/*
 * Blocks the caller until an AtomicReference holds a non-null value; whoever sets it must notify
 * on that reference's monitor to wake the caller.
 */
package de.brilaro.android.core.concurrent;

import java.util.concurrent.atomic.AtomicReference;

public class Atomics {
    public static void waitNotNull(AtomicReference reference) throws InterruptedException {
        synchronized (reference) {
            while (reference.get() == null) {
                reference.wait();
            }
        }
    }
}
