/*
 * A process-wide holder of a default IHandler, created lazily as a CommonHandler unless one was
 * set earlier. CommonHandler runs posted work on a single scheduled thread. It keeps two maps:
 * each runnable to its latest scheduled future, and each future to its runnable. Together they let
 * removeCallbacks cancel every pending post of a runnable.
 */
package de.brilaro.core.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the default {@link IHandler} (on Android the main looper, set at start; elsewhere a
 * {@link CommonHandler}).
 */
public class HandlerFactory {

    private static final HandlerFactory sInstance = new HandlerFactory();

    private volatile IHandler mDefaultHandler;

    public static HandlerFactory getInstance() {
        return sInstance;
    }

    public IHandler getDefaultHandler() {
        // Double-checked: once set, the volatile read skips the lock, and the second check under
        // the lock keeps two threads from creating two handlers.
        IHandler h = mDefaultHandler;
        if (h == null) {
            synchronized (this) {
                if (mDefaultHandler == null) {
                    mDefaultHandler = new CommonHandler();
                }
                h = mDefaultHandler;
            }
        }
        return h;
    }

    public void setDefaultHandler(IHandler handler) {
        // Can replace the default at any time; handlers already handed out stay with their
        // holders.
        mDefaultHandler = handler;
    }

    /**
     * A handler running the posted work in order on one thread of its own.
     */
    public static class CommonHandler implements IHandler {

        private final ScheduledExecutorService mExecutor;
        private final Map<Runnable, ScheduledFuture<?>> mPending = new ConcurrentHashMap<>();
        private final Map<ScheduledFuture<?>, Runnable> mScheduled = new ConcurrentHashMap<>();

        public CommonHandler() {
            ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1,
                    new NamedThreadFactory("CommonHandler", Thread.NORM_PRIORITY, true));
            // Cancelled jobs leave the queue at once instead of staying until their delay passes.
            exec.setRemoveOnCancelPolicy(true);
            mExecutor = exec;
        }

        @Override
        public boolean post(Runnable r) {
            return postDelayed(r, 0);
        }

        @Override
        public boolean postDelayed(final Runnable r, long delayMillis) {
            if (mExecutor.isShutdown()) {
                return false;
            }
            // The job needs its own future to clean up, but that future exists only after schedule
            // returns. The holder array carries it, and its monitor keeps a zero-delay job from
            // reading holder[0] before it is stored.
            final ScheduledFuture<?>[] holder = new ScheduledFuture<?>[1];
            Runnable job = new Runnable() {
                @Override
                public void run() {
                    synchronized (holder) {
                        // The two-argument remove deletes only if r still maps to this future, so
                        // a newer post of the same runnable keeps its entry.
                        mPending.remove(r, holder[0]);
                        mScheduled.remove(holder[0]);
                    }
                    // Entries are dropped before r runs, so removeCallbacks called from inside r
                    // finds nothing left of this post.
                    r.run();
                }
            };
            synchronized (holder) {
                // Negative delays are treated as zero.
                holder[0] = mExecutor.schedule(job, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
                // Posting the same runnable twice replaces its mPending entry, but both futures
                // stay in mScheduled.
                mPending.put(r, holder[0]);
                mScheduled.put(holder[0], r);
            }
            return true;
        }

        @Override
        public void removeCallbacks(Runnable r) {
            ScheduledFuture<?> f = mPending.remove(r);
            if (f != null) {
                f.cancel(false);
            }
            // Scans mScheduled to reach every pending post of r, including ones mPending no longer
            // points at. The conditional remove skips entries that a starting job has just taken
            // out.
            for (Map.Entry<ScheduledFuture<?>, Runnable> e : mScheduled.entrySet()) {
                if (e.getValue().equals(r) && mScheduled.remove(e.getKey(), e.getValue())) {
                    e.getKey().cancel(false);
                }
            }
        }
    }
}
