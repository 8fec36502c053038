/*
 * Hooks into the JVM's default handling of uncaught exceptions. Construction captures the current
 * default handler and installs this instance in its place. On each uncaught exception, every
 * listener is called in turn, and then the exception goes on to the captured handler, so earlier
 * behaviour is kept.
 */
package std.services.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Installs itself as default handler of uncaught exceptions and reports each crash to its
 * listeners, then to the handler installed before.
 */
public class ServiceCrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Notified about an uncaught exception.
     */
    public interface UncaughtCrashListener {
        void onUncaughtCrash(Thread thread, Throwable throwable);
    }

    /**
     * A copy-on-write list, so listeners can be added or removed while a crash is being dispatched
     * without disturbing the loop.
     */
    private final List<UncaughtCrashListener> mListeners = new CopyOnWriteArrayList<>();
    private final Thread.UncaughtExceptionHandler mPrevious;

    public ServiceCrashHandler() {
        // The old handler must be read before the set call, or this instance would capture itself.
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void addListener(UncaughtCrashListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(UncaughtCrashListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        for (UncaughtCrashListener l : mListeners) {
            try {
                l.onUncaughtCrash(thread, throwable);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Skips forwarding when there was no earlier handler, and guards against the captured
        // handler being this object, which would recurse forever.
        if (mPrevious != null && mPrevious != this) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
