/*
 * Renders a bitmap at most once per hash and caches it as a PNG in the app cache directory. render
 * first takes a permit from a semaphore, then tries to decode the cached file. On a miss it calls
 * the RenderFun and hands a copy to an encoder thread, which writes the PNG and releases the
 * permit. The static mCacheLock serialises lookups and writes across all instances, so a lookup of
 * a file that is still being written waits for the write to finish.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;

public class CachedRenderable {
    public static class RenderException extends Exception {

        public RenderException() {
        }

        public RenderException(String message) {
            super(message);
        }

        public RenderException(String message, Throwable cause) {
            super(message, cause);
        }

        public RenderException(Throwable cause) {
            super(cause);
        }

        public RenderException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }

    public interface RenderFun {
        Bitmap render() throws InterruptedException, RenderException;
    }

    /**
     * Shared by every instance built with the three-argument constructor, so at most 4 of them
     * hold a permit at once. Passing a null semaphore removes the limit.
     */
    static Semaphore sDefaultSemaphore = new Semaphore(4);
    int mHash;
    RenderFun mRenderFun;
    Context mContext;
    ThreadGroup mThreads;
    Semaphore mSemaphore;
    static Object mCacheLock = new Object();

    public CachedRenderable(Context context, Semaphore allowedInParallel, int hashCode, RenderFun fun) {
        mHash = hashCode;
        mRenderFun = fun;
        mContext = context;
        mSemaphore = allowedInParallel;
        mThreads = new ThreadGroup(getClass().getName());
    }

    public CachedRenderable(Context context, int hashCode, RenderFun fun) {
        this(context, sDefaultSemaphore, hashCode, fun);
    }

    /**
     * Builds <cacheDir>/<class name>/<hash>.png, so a hash of -17 gives "-17.png". Throws
     * IOException when the directory cannot be created.
     */
    static File getCachePath(Context context, int hashCode) throws IOException {
        File path = new File(context.getCacheDir(), CachedRenderable.class.getName());
        if (!path.exists()) {
            if (!path.mkdirs()) {
                throw new IOException("could not create " + path.getAbsolutePath());
            }
        }
        return new File(path, String.format("%d.png", hashCode));

    }


    @SuppressWarnings("SynchronizeOnNonFinalField")
    public Bitmap render() throws InterruptedException, RenderException {
        IBitmap cachedBitmap = null;
        Bitmap bitmap = null;
        File cacheFile = null;
        Thread enc = null;
        // The permit is taken outside the try, so an interrupted acquire leaves without reaching
        // the finally and releases nothing.
        if (mSemaphore != null) mSemaphore.acquire();
        try {
            // 1. lookup disk cache
            synchronized (mCacheLock) { // on modifications
                try {
                    cacheFile = getCachePath(mContext, mHash);
                } catch (IOException e) {
                    // An IOException caused by an interrupt becomes InterruptedException. Any
                    // other cause is logged, and rendering continues without a cache file.
                    if (Interrupt.traceContainsInterrupt(e)) throw new InterruptedException();
                    Log.e(getClass(), e);
                }
                Interrupt.check();
                if (cacheFile != null && cacheFile.exists()) {

                    try {
                        cachedBitmap = AndroidGraphics.getInstance().decodeFile(cacheFile);
                        if (cachedBitmap != null) {
                            // On a cache hit enc stays null, so the finally releases the permit.
                            return ((AndroidBitmap) cachedBitmap).unwrap();
                        }
                    } catch (Throwable e) {
                        // A decode failure not caused by an interrupt falls through to deleting
                        // the file and rendering again.
                        if (Interrupt.traceContainsInterrupt(e)) throw new InterruptedException();
                    }
                }
                // drop a cache entry that could not be used
                if (cacheFile != null) {
                    cacheFile.delete();
                }

            }

            // 2. invoke main render fun
            bitmap = mRenderFun.render();


            // The render runs outside mCacheLock, so up to the permit count of renders proceed in
            // parallel.
            Interrupt.check();
            // 3. store result to disk cache
            if (cacheFile != null) {
                // The encoder works on the result of UtilBitmap.copy, not on the bitmap returned
                // to the caller.
                final IBitmap finalBitmap = UtilBitmap.copy(SkiaGraphics.getInstance(), AndroidBitmap.wrap(bitmap));
                try {
                    final File finalCacheFile = cacheFile;
                    SimpleCondition condition = new SimpleCondition();
                    // the encoder thread releases the semaphore when it is done
                    enc = Forked.forkInto(mThreads, () -> {
                        synchronized (mCacheLock) { // on modifications
                            condition.signal();
                            try {
                                finalBitmap.getGraphics().encodeFile(finalBitmap, finalCacheFile, IGraphics.IImageFormat.PNG, 100);
                            } catch (Throwable e) {
                                Log.e(getClass(), e);
                            } finally {
                                if (mSemaphore != null) mSemaphore.release();
                            }
                        }
                    });
                    // Waits until the encoder holds mCacheLock, so that a later lookup for this
                    // hash blocks until the PNG is complete.
                    condition.await();
                } catch (Throwable t) {
                    Log.e(getClass(), t);
                }

            }
        } catch (Throwable t) {
            // After Interrupt.rethrow, a RenderException is rethrown as is and any other throwable
            // is wrapped in a new RenderException.
            Interrupt.rethrow(t);

            if (t instanceof RenderException) {
                throw t;
            }

            throw new RenderException(t);
        } finally {
            // Releases the permit only when no encoder thread has taken it over.
            if (enc == null && mSemaphore != null) mSemaphore.release();
        }
        return bitmap;
    }
}
