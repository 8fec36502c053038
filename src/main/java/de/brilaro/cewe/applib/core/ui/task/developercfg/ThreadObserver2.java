/*
 * Watches the Android main thread from a background watchdog thread and reports to the crash data
 * collector when the main thread stops answering. The single instance runs at most one watchdog at
 * a time. startObserving forks it and stopObserving stops it and clears the reference. Each pass
 * of the watchdog loop may post a flag-setting task to main, then sleeps one second and counts the
 * seconds the flag stays unset. Sixteen silent checks in a row trigger
 * onMainThreadOccupationDetected, which logs main's stack and raises a crash notice. When main
 * answers again after that, onMainThreadOccupationResolved runs, and heap usage is logged from the
 * same loop about every 31 passes.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.os.Debug;
import android.os.Looper;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceDSL;
import std.services.Services;
import std.services.services.ServiceCrashDataCollector;

public class ThreadObserver2 {

    private static ThreadObserver2 instance;
    /**
     * Each watchdog thread is forked into this one static group named "watchdog".
     */
    private static ThreadGroup threads = new ThreadGroup("watchdog");

    /**
     * Lazily creates the single instance; it is synchronized so two first callers cannot create
     * two instances.
     */
    public static synchronized ThreadObserver2 getInstance() {
        if (instance == null) {
            instance = new ThreadObserver2();
        }
        return instance;
    }

    /**
     * The running watchdog thread, or null when none runs; it is read and written only under the
     * instance lock in startObserving and stopObserving.
     */
    private Thread mWatchdog;

    private ThreadObserver2() {

    }

    /**
     * Returns at once if a watchdog already runs, so repeated calls never fork a second one; the
     * controller c is captured for the detection and resolution callbacks.
     */
    public synchronized void startObserving(UIController c) {
        if (mWatchdog != null) {
            return;
        }

        mWatchdog = Forked.forkInto(threads, () -> {
            int WAIT_SECONDS = 15;

            // True once main has run the last posted task; it starts true so the first pass posts
            // a ping, and while it stays false no further ping is posted.
            AtomicBoolean present = new AtomicBoolean(true);
            // Counts consecutive one-second checks that found main silent.
            AtomicInteger count = new AtomicInteger(0);

            // Counts passes since the last heap log; from 0 it takes 30 increments before
            // compareAndSet(30, 0) succeeds, so the log runs on the 31st pass.
            AtomicInteger logHeap = new AtomicInteger(0);

            // Records that a detection was reported, so the resolution callback runs only after a
            // detection.
            AtomicBoolean detected = new AtomicBoolean(false);
            while (!Thread.interrupted()) {

                // ping the main thread; the flag is set again once main processes the runnable
                if (present.compareAndSet(true, false)) {
                    main.run(() -> present.set(true));
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt during sleep ends the loop and with it the watchdog thread.
                    break;
                }

                if (logHeap.compareAndSet(30, 0)) {
                    logHeap();
                } else {
                    logHeap.incrementAndGet();
                }

                if (!present.get()) {
                    // getAndIncrement returns the old count, so the report fires once, on the 16th
                    // silent check when stuck is 15; later checks count past 15 and do not repeat
                    // it.
                    int stuck = count.getAndIncrement();
                    if (stuck == WAIT_SECONDS) {
                        onMainThreadOccupationDetected(c);
                        detected.set(true);
                    }
                } else {
                    // Any answer from main resets the count, so only unbroken silence reaches the
                    // threshold.
                    count.set(0);
                    if (detected.get()) {
                        onMainThreadOccupationResolved(c);
                        detected.set(false);
                    }
                }

            }
        });
    }

    /**
     * Declares a module on the controller's service container and starts it. Its require field
     * rMod is passed to the crash helpers. Its run body reads main's thread state at that moment:
     * RUNNABLE is not reported, and every other state is reported.
     */
    private void onMainThreadOccupationDetected(UIController c) {
        c.getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<ServiceCrashDataCollector> rMod;

            Executor mayRunHere = Exec.inBackground();
            ServiceDSL.run once = () -> {
                Thread.State ts = Looper.getMainLooper().getThread().getState();
                // E.g. BLOCKED gives "main-thread is occupied in blocked state!".
                String msg = "main-thread is occupied in " + ts.toString().toLowerCase() + " state!";

                switch (ts) {
                    case RUNNABLE:
                        break;
                    case BLOCKED:
                        notifyCrashMainThreadBlocked(rMod, msg);
                        break;
                    case TERMINATED:
                    case NEW:
                    case TIMED_WAITING:
                    case WAITING:
                        notifyCrashMainThread(rMod, msg);

                        break;

                }

            };
        }).start();
    }

    /**
     * Reports a main thread that is stuck in the blocked state.
     */
    private void notifyCrashMainThreadBlocked(ServiceDSL.require<ServiceCrashDataCollector> rMod, String msg) {
        notifyCrashMainThread(rMod, msg);
    }

    /**
     * Reports a main thread that is stuck in the runnable state.
     */
    private void notifyCrashMainThreadRunnable(ServiceDSL.require<ServiceCrashDataCollector> rMod, String msg) {
        notifyCrashMainThread(rMod, msg);
    }

    /**
     * Logs main's current stack through traceToString, then notifies the collector with the
     * calling thread, not main, and a RuntimeException carrying msg.
     */
    private void notifyCrashMainThread(ServiceDSL.require<ServiceCrashDataCollector> rMod, String msg) {
        LoggerFactory.getLogger(getClass()).error("WUFF! Watchdog found ANR!");
        LoggerFactory.getLogger(getClass()).error("main is stuck at:\n");
        StackTraceElement[] ste = Looper.getMainLooper().getThread().getStackTrace();
        LoggerFactory.getLogger(getClass()).error(traceToString(ste));
        LoggerFactory.getLogger(getClass()).error("");

        rMod.require().notifyCrash(Thread.currentThread(), new RuntimeException(msg));
    }

    /**
     * With three frames or fewer the loop body never runs and the result is an empty string.
     */
    private static String traceToString(StackTraceElement[] ste) {
        StringBuilder sb = new StringBuilder();

        // the first three frames are skipped

        for (int i = 3; i < ste.length; i++) {
            StackTraceElement te = ste[i];
            sb.append("\t");

            append(sb, te);

            sb.append('\n');
        }
        return sb.toString();
    }

    public static void logHeap() {

        // Byte counts are divided by 1024*1024 and printed with exactly two decimals, e.g.
        // 52428800 bytes prints as 50.00.
        Double allocated = Double.valueOf(Debug.getNativeHeapAllocatedSize()) / (1024.0 * 1024.0);
        Double available = Double.valueOf(Debug.getNativeHeapSize()) / (1024.0 * 1024.0);
        Double free = Double.valueOf(Debug.getNativeHeapFreeSize()) / (1024.0 * 1024.0);


        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);

        LoggerFactory.getLogger(ThreadObserver2.class).info("memory. =================================");
        LoggerFactory.getLogger(ThreadObserver2.class).info("memory.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        // The java line reports Runtime's total memory as allocated, its max memory as the limit
        // and its free memory as free.
        LoggerFactory.getLogger(ThreadObserver2.class).info("memory.java: allocated: " + df.format(Double.valueOf(Runtime.getRuntime().totalMemory() / (1024.0 * 1024.0))) + "MB of " + df.format(Double.valueOf(Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0))) + "MB (" + df.format(Double.valueOf(Runtime.getRuntime().freeMemory() / (1024.0 * 1024.0))) + "MB free)");

    }


    /**
     * Formats a frame as Class.method(File:line), e.g. a.B.c(B.java:42); an unknown file name
     * prints as null and an unknown line as a negative number.
     */
    private static void append(StringBuilder sb, StackTraceElement te) {
        sb.append(te.getClassName());
        sb.append('.');
        sb.append(te.getMethodName());
        sb.append('(');
        sb.append(te.getFileName());
        sb.append(':');
        sb.append(te.getLineNumber());
        sb.append(')');
    }

    /**
     * Runs ServiceAndroidCrashUI.checkForCrashes once through the controller's services.
     */
    private void onMainThreadOccupationResolved(UIController c) {
        Services.runOnce(c, ServiceAndroidCrashUI.class, ServiceAndroidCrashUI::checkForCrashes);
    }

    /**
     * If killThread throws InterruptedException, the caller's interrupt flag is restored. The
     * finally block clears mWatchdog in every case, so a later startObserving forks a fresh
     * watchdog.
     */
    public synchronized void stopObserving() {
        if (mWatchdog != null) {
            try {
                Interrupt.killThread(mWatchdog);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // recover
            } finally {
                mWatchdog = null;
            }
        }
    }
}
