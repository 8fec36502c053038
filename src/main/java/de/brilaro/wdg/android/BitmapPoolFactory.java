/*
 * Keeps one process-wide bitmap pool with a 32 MiB budget that reuses android bitmaps of equal
 * width, height and config. Callers borrow through getDefaultPool and give bitmaps back with
 * returnBitmap. Returned bitmaps are queued by size key until the byte budget is full; after that
 * they are recycled. The pool reads the static pooling flag on every return, so switching pooling
 * off makes later returns recycle, and disablePooling also empties the pool.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Holds the default pool of reusable android bitmaps. Pooling can be switched off; a disabled pool creates and
 * recycles bitmaps directly.
 */
public final class BitmapPoolFactory {
    /**
     * 32L keeps the product in long arithmetic: 33,554,432 bytes.
     */
    private static final AbsAndroidPool sDefault = new SizePool(32L * 1024 * 1024);
    /**
     * volatile so a change made on one thread is seen by the pool on others without taking the
     * pool's lock.
     */
    private static volatile boolean sPooling = true;

    private BitmapPoolFactory() {
    }

    public static BitmapPool getDefaultPool() {
        return sDefault;
    }

    public static boolean isPoolingEnabled() {
        return sPooling;
    }

    public static void enablePooling() {
        sPooling = true;
    }

    /**
     * Switches pooling off and releases the pooled bitmaps.
     */
    public static void disablePooling() {
        sPooling = false;
        sDefault.clear();
    }

    /**
     * A pool of bitmaps.
     */
    public interface BitmapPool {
        /**
         * A bitmap of the given size and config, reused or new; its content is undefined.
         */
        Bitmap borrowBitmap(int width, int height, Bitmap.Config config);

        /**
         * Gives a bitmap back for reuse; the caller must not use it anymore.
         */
        void returnBitmap(Bitmap bitmap);
    }

    public abstract static class AbsAndroidPool implements BitmapPool {
        private volatile boolean mDebug;

        public void setDebug(boolean debug) {
            mDebug = debug;
        }

        public boolean isDebug() {
            return mDebug;
        }

        public abstract void clear();
    }

    /**
     * Keeps returned bitmaps by size and config, up to a total of bytes.
     */
    static final class SizePool extends AbsAndroidPool {
        private final long mMaxBytes;
        /**
         * Free bitmaps per size key, newest first, since push and pop both work at the head of the
         * deque.
         */
        private final Map<String, Deque<Bitmap>> mFree = new HashMap<>();
        /**
         * Sum of getAllocationByteCount over all queued bitmaps; borrow, return and clear keep it
         * in step with mFree.
         */
        private long mBytes;

        SizePool(long maxBytes) {
            mMaxBytes = maxBytes;
        }

        /**
         * Example: 100x50 in ARGB_8888 gives "100x50:ARGB_8888", so bitmaps of another size or
         * config never share a queue.
         */
        private static String key(int width, int height, Bitmap.Config config) {
            return width + "x" + height + ":" + config;
        }

        @Override
        public synchronized Bitmap borrowBitmap(int width, int height, Bitmap.Config config) {
            Deque<Bitmap> free = mFree.get(key(width, height, config));
            // A bitmap recycled elsewhere while queued is dropped, with its bytes taken off the
            // count, and the loop tries the next one; when the queue is empty or missing a new
            // bitmap is created.
            while (free != null && !free.isEmpty()) {
                Bitmap b = free.pop();
                mBytes -= b.getAllocationByteCount();
                if (!b.isRecycled()) {
                    if (isDebug()) {
                        LoggerFactory.getLogger(getClass()).debug("reusing {}x{} {}", width, height, config);
                    }
                    return b;
                }
            }
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public synchronized void returnBitmap(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            long size = bitmap.getAllocationByteCount();
            // Immutable bitmaps are recycled rather than queued. Example with the 32 MiB limit: 30
            // MiB queued plus a 4 MiB bitmap exceeds it, so that bitmap is recycled instead of
            // kept.
            if (!sPooling || !bitmap.isMutable() || mBytes + size > mMaxBytes) {
                bitmap.recycle();
                return;
            }
            mFree.computeIfAbsent(key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()), k -> new ArrayDeque<>()).push(bitmap);
            mBytes += size;
        }

        @Override
        public synchronized void clear() {
            for (Deque<Bitmap> d : mFree.values()) {
                // Only queued bitmaps are recycled here; bitmaps that are currently borrowed are
                // not tracked by the pool and stay usable.
                for (Bitmap b : d) {
                    b.recycle();
                }
            }
            mFree.clear();
            mBytes = 0;
        }
    }
}
