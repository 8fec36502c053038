/*
 * Runs the native image filter on a forked task and blocks the caller until the task yields a
 * result or an error, or until the caller is interrupted. The two threads share three holders: a
 * cancel flag handed to native code, a result holder that also serves as the wait/notify monitor,
 * and an error holder.
 */
package de.brilaro.cwassistant.jni;

import de.brilaro.core.concurrent.Forked;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class CWAssistant {
    static {
        CWAssistantLib.load();
    }

    /**
     * @param imagePaths Image file paths to process
     * @return CWAssistantResult with information about the filtered images
     */
    public static CWAssistantResult filter(String[] imagePaths, int coverCount, final int evaluators) throws CWAssistant.Exception, InterruptedException {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final AtomicReference<CWAssistantResult> resultRef = new AtomicReference<>();
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();
        // The monitor is taken before forking so the task cannot notify before this thread waits.
        // wait releases the monitor, which lets the task's synchronized block run.
        synchronized (resultRef) {
            Forked.fork(() -> {
                CWAssistantResult result = null;
                try {
                    result = jniFilter(imagePaths, coverCount, cancelled, evaluators);
                } catch (Throwable t) {
                    // The error is recorded first, and the task still enters the block below so
                    // that the waiting thread is woken.
                    errorRef.set(t);
                }
                synchronized (resultRef) {
                    resultRef.set(result);
                    resultRef.notifyAll();
                }
            });

            // Both holders are re-checked after each wake-up, so a spurious wake-up just waits
            // again.
            while (resultRef.get() == null && errorRef.get() == null) {
                try {
                    resultRef.wait();
                    continue;
                } catch (InterruptedException e) {
                    // signals the native filter to stop
                    cancelled.set(true);
                }
                break;
            }
        }
        // Interruption takes priority over any result or error, and the caller returns without
        // waiting for the native filter to finish.
        if (cancelled.get()) {
            throw new InterruptedException();
        }

        if (errorRef.get() != null) {
            throw new CWAssistant.Exception(errorRef.get());
        } else {
            return resultRef.get();
        }
    }

    private static native CWAssistantResult jniFilter(String[] imagePaths, int coverCount, AtomicBoolean cancelled, int evaluators) throws Throwable;

    public static class Exception extends java.lang.Exception {
        public Exception() {
        }

        public Exception(String detailMessage) {
            super(detailMessage);
        }

        public Exception(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public Exception(Throwable throwable) {
            super(throwable);
        }

        public Exception(String detailMessage, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
            super(detailMessage, throwable, enableSuppression, writableStackTrace);
        }
    }
}
