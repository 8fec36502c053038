/*
 * Runs work on the Android main thread from any thread through one handler bound to the main
 * looper, either by posting it, by running it inline when already on the main thread, or by
 * posting it and waiting for it to finish.
 */
package de.brilaro.android.core.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class main {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    @Deprecated
    public static void run(Runnable goMainRunnable) {
        runLater(goMainRunnable);
    }


    public static void runLater(Runnable goMainRunnable) {
        mainHandler.post(goMainRunnable);
    }

    @Deprecated
    public static void runDelayed(Runnable goMainRunnable, long delayMillis) {
        mainHandler.postDelayed(goMainRunnable, delayMillis);
    }

    public static void runDelayed(long delayMillis, Runnable goMainRunnable) {
        mainHandler.postDelayed(goMainRunnable, delayMillis);
    }

    /**
     * Posts the task and blocks until it has finished or been skipped; an interrupt during the
     * wait is kept and rethrown only after that.
     */
    public static void ran(Runnable runnable) throws InterruptedException {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            AtomicReference<InterruptedException> interruptedException = new AtomicReference<>();
            AtomicBoolean slot = new AtomicBoolean();
            AtomicBoolean signaledTo = new AtomicBoolean(false);

            mainHandler.post(() -> {

                try {
                    // A task that starts after the caller was interrupted skips the work, and the
                    // finally still wakes the waiter.
                    if (interruptedException.get() == null) {
                        runnable.run();
                    }
                } finally {
                    synchronized (slot) {
                        slot.set(true);
                        slot.notify();
                    }
                }
            });

            synchronized (slot) {
                while (!slot.get()) {
                    try {
                        slot.wait();
                    } catch (InterruptedException e) {
                        // wait() clears the interrupt flag, so the loop goes on waiting, and
                        // compareAndSet keeps only the first exception.
                        interruptedException.compareAndSet(null, e);
                    }
                }
            }

            if (interruptedException.get() != null) {
                throw interruptedException.get();
            }
        }
    }

    /**
     * Off the main thread this only posts the task and returns.
     */
    public static void runNow(Runnable r) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            run(r);
        }
    }

}
