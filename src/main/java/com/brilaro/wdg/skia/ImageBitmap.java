/*
 * Wraps a native Skia bitmap handle as an IBitmap whose pixels can be read, converted, encoded and
 * destroyed. createBitmap validates the size, books the expected byte count with MemoryManager,
 * sets the native image info, allocates pixels and clears them to 0. One ReentrantLock guards the
 * handle: most methods take it briefly, lockBitmap and lockData keep it until unlockBitmap or
 * unlockData on the same thread. destroy, convertToPixelFormat and the encoder each make matching
 * MemoryManager malloc and free calls, so the accounting follows the native memory. After destroy,
 * most accessors throw IllegalStateException through checkState.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.DestroyableInterceptor;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.SurrogatePointer;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.LoggerFactory;

/**
 * Class loading runs the static block below, which loads the native library and picks the default
 * pixel format before any instance exists.
 */
public class ImageBitmap implements IBitmap, DestroyableInterceptor {
    /**
     * The current density of the bitmap. if the bitmap should be interpreted with a density of 1
     * then just set the density of the bitmap to 1.
     */
    private int mDensity = 0;
    /**
     * guards all access to the native bitmap, also held between lockData() and unlockData()
     */
    private ReentrantLock mThreadLock = new ReentrantLock();
    /**
     * Native handle; 0 means none, either because nativeCreate failed or because destroy has
     * released it.
     */
    private long mSkBitmap; // holds the SkBitmap data
    /**
     * Volatile, so isDestroyed can be read without taking mThreadLock.
     */
    private volatile boolean mDestroyed;
    /**
     * Set only by createBitmap, so it stays null for an instance made through the package
     * constructor alone.
     */
    private Dimension mDimension;
    /**
     * Override for getPixelFormat; null means the format is derived from the native color type,
     * and a successful convertToPixelFormat resets it to null.
     */
    private PixelFormat mPixelFormat;
    /**
     * Direct view of the native pixels, non-null only while mLockCount is above 0.
     */
    private ByteBuffer mPixelData;
    /**
     * Number of lockData calls not yet matched by unlockData; the buffer is built at 0 to 1 and
     * dropped at 1 to 0.
     */
    private int mLockCount;
    /**
     * Set by setDestroyable(false); destroy is then a no-op until finalize clears it.
     */
    private boolean mIgnoreDestroy; // temporarily mark the image as non destroyable
    private final static PixelFormat sDefaultPixelformat;

    static {
        // The native library has to be loaded before the probe below calls native methods.
        Native.ensure();

        PixelFormat pixelFormat = null;

        // pick the first pixel format which the encoder accepts
        for (PixelFormat candidate : new PixelFormat[]{PixelFormat.PM_RGBA_8888, PixelFormat.PM_BGRA_8888}) {
            // Any Throwable from creating or encoding the probe skips that candidate, and RGBA is
            // tried first, so RGBA is chosen whenever both formats work.
            try {
                // try to encode to ensure that the pixel format is supported
                ImageBitmap ib = ImageBitmap.createBitmap(1, 1, candidate);
                ImageEncoder.encodeStream(ib, new ByteArrayOutputStream(), ImageFormat.JPEG, 90);
                pixelFormat = candidate;
                break;
            } catch (Throwable e) {
                // not able to use
            }
        }

        // Throwing here fails class initialization, so ImageBitmap cannot be used at all in this
        // process when neither format encodes.
        if (pixelFormat == null) {
            throw new RuntimeException("no compatible pixelformat");
        }
        sDefaultPixelformat = pixelFormat;
    }

    ImageBitmap() {
        // A returned handle of 0 is reported as OutOfMemoryError, so callers never get an instance
        // without a native bitmap.
        mSkBitmap = nativeCreate();
        if (mSkBitmap == 0) {
            throw new OutOfMemoryError("Failed to alloc instance");
        }
    }

    public static ImageBitmap createBitmap(int width, int height) {
        // Uses the format picked by the static probe, PM_RGBA_8888 when it encodes and otherwise
        // PM_BGRA_8888.
        return createBitmap(width, height, getDefaultPixelFormat());
    }

    public static ImageBitmap createBitmap(int width, int height, PixelFormat pixelFormat) {
        if (width <= 0) {
            throw new IllegalArgumentException("width must be > 0");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0");
        }
        if (pixelFormat == null) {
            throw new IllegalArgumentException("format must be != null");
        }

        // Memory is booked before the native allocation and freed again on each failure path
        // below, so a failed call leaves the MemoryManager total unchanged.
        ImageBitmap tmp = new ImageBitmap();
        // account for the memory, we now know what we want to allocate
        SurrogatePointer sp = SurrogatePointer.create(tmp, pixelFormat.getBytes(width, height));
        MemoryManager.malloc(sp);

        // set the image info of the empty bitmap
        if (!nativeSetInfo(tmp.getSkBitmap(), width, height, pixelFormat.getBitsPerPixel() * width / 8, SkImageInfo.getSKPixelformat(pixelFormat), true)) {
            MemoryManager.free(sp);
            throw new RuntimeException("not able to set info properly");
        }

        if (!nativeAllocPixels(tmp.getSkBitmap())) {
            MemoryManager.free(sp);
            throw new OutOfMemoryError("not able to allocate pixels for " + width + "x" + height + "@" + pixelFormat);
        }
        // Fresh pixels are cleared to color 0 before the bitmap is returned.
        tmp.eraseColor(0);
        tmp.mDimension = new Dimension(width, height);
        return tmp;
    }

    public static PixelFormat getDefaultPixelFormat() {
        return sDefaultPixelformat;
    }

    public void eraseColor(int color) {
        checkState();
        mThreadLock.lock();
        try {
            nativeEraseColor(mSkBitmap, color);
        } finally {
            mThreadLock.unlock();
        }
    }

    /**
     * Each step runs under mThreadLock, so a thread holding the bitmap through lockData or
     * lockBitmap blocks destroy until it unlocks.
     */
    public void destroy() {
        mThreadLock.lock();
        try {
            if (mIgnoreDestroy) {
                return;
            }

            if (mDestroyed) {
                return;
            }

            if (SkiaGraphics.getInstance().logDestroy()) {
                Log.d(getClass(), String.format("Destroying %d", mSkBitmap));
            }

            // The booked memory is freed only when nativeIsNull reports false for the handle.
            if (!nativeIsNull(mSkBitmap)) {
                MemoryManager.free(SurrogatePointer.createFromBitmap(this));
            }
            // The flag is set before the native release, so a second call returns early and other
            // methods fail through checkState.
            mDestroyed = true;
            if (mSkBitmap != 0) {
                nativeDestroy(mSkBitmap);
                mSkBitmap = 0;
            }
        } finally {
            mThreadLock.unlock();
        }
    }

    @Override
    public long getAllocationByteCount() {
        checkState();

        if (nativeIsNull(mSkBitmap)) {
            return 0;
        }

        // Computed from the dimensions, not from the native size: 100 x 50 at 32 bits per pixel
        // gives 100 * 50 * 32 / 8 = 20000 bytes, and the long cast keeps large images from
        // overflowing int.
        return (long) getWidth() * getHeight() * getPixelFormat().getBitsPerPixel() / 8;
    }

    @Override
    public long getByteCount() {
        return getAllocationByteCount();
    }

    @Override
    protected void finalize() throws Throwable {
        mThreadLock.lock();
        try {
            // override all states
            mIgnoreDestroy = false;
            destroy();
        } finally {
            super.finalize();
            mThreadLock.unlock();
        }
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public int getDensity() {
        return mDensity;
    }

    public void setDensity(int mDensity) {
        this.mDensity = mDensity;
    }

    public int getWidth() {
        // Reads the native width without taking mThreadLock, only the destroyed flag is checked.
        checkState();
        return nativeGetWidth(mSkBitmap);
    }

    public int getHeight() {
        checkState();
        return nativeGetHeight(mSkBitmap);
    }

    @Override
    public PixelFormat getPixelFormat() {
        mThreadLock.lock();

        try {
            checkState();

            // the user could have used setPixelformat() what he should not do in common, but we must respect
            if (null != mPixelFormat) {
                return mPixelFormat;
            }

            // Without an override, the format is mapped from the native color type through
            // SkImageInfo.
            return SkImageInfo.getPixelformat(nativeGetColorType(mSkBitmap));
        } finally {
            mThreadLock.unlock();
        }
    }

    public void setPixelFormat(PixelFormat pixelFormat) {
        mThreadLock.lock();
        try {
            // Only the reported format changes, the native pixels stay as they are.
            mPixelFormat = pixelFormat;
        } finally {
            mThreadLock.unlock();
        }
    }

    @Override
    public ByteBuffer lockData() {
        // On success the lock stays held, and it is released here only when a step below throws.
        mThreadLock.lock();
        try {
            checkState();

            // the thread lock stays held until unlockData() is called
            nativeLockPixels(mSkBitmap);
            mLockCount++;
            // Later nested calls reuse the same buffer and only reset its position and limit, so
            // each caller reads from the start.
            if (mLockCount == 1) { // do this only on the first initial lock
                mPixelData = MemoryManager.getByteBufferFromAddress(nativeGetPixels(mSkBitmap), nativeGetSize(mSkBitmap));
                return mPixelData;
            } else {
                // reset to front pos
                ((Buffer) mPixelData).clear();
            }
            return mPixelData;
        } catch (Throwable e) {
            mThreadLock.unlock();
            throw e;
        }
    }

    @Override
    public synchronized void unlockData() {
        // A call from a thread that does not hold the lock only logs a warning and releases
        // nothing.
        if (!mThreadLock.isHeldByCurrentThread()) {
            LoggerFactory.getLogger(getClass()).warn("unbalanced call to unlockData");
            return;
        }
        try {
        checkState();
        // With no open lockData the warning is logged, yet the finally still drops one hold, which
        // matches a lockBitmap call.
        if (mLockCount == 0) {
            LoggerFactory.getLogger(getClass()).warn("unbalanced call to unlockData");
        } else {
            nativeUnlockPixels(mSkBitmap);
            mLockCount--;
            if (mLockCount == 0) {
                mPixelData = null;
            }
        }
        } finally {
            mThreadLock.unlock();
        }
    }

    @Override
    public void setDestroyable(boolean destroyable) {
        mThreadLock.lock();
        try {
            // Stored inverted, so setDestroyable(false) makes destroy skip all work.
            mIgnoreDestroy = !destroyable;
        } finally {
            mThreadLock.unlock();
        }
    }

    @Override
    public int getPixel(int x, int y) {
        mThreadLock.lock();
        try {
            // The lock is reentrant, so the helper can call back into lockData or other locked
            // methods on this thread.
            return UtilBitmap.getPixel(this, x, y);
        } finally {
            mThreadLock.unlock();
        }
    }

    long getSkBitmap() {
        // Checking here means no native handle is handed to another class after destroy.
        checkState();
        return mSkBitmap;
    }

    public void checkDestroyed() {
        checkState();
    }

    private void checkState() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    public boolean convertToPixelFormat(PixelFormat pixelFormat) throws IllegalArgumentException {
        mThreadLock.lock();
        try {

            // Compares only against the override field, which is null unless setPixelFormat was
            // used, so a call without an override always goes on to a native conversion.
            if (mPixelFormat == pixelFormat) {
                return true;
            }

            int dstType = SkImageInfo.getSKPixelformat(pixelFormat);
            if (dstType == SkImageInfo.kUnknown_SkColorType) {
                throw new IllegalArgumentException("Cannot convert to unknown pixel type");
            }

            // This is the total byte change for the whole image, not per pixel: converting 100 x
            // 50 from 32 to 8 bits gives (32 - 8) * 100 * 50 / 8 = 15000, and from 8 to 32 bits
            // gives -15000.
            final int deltaAbsBytesPerPixel = (getPixelFormat().getBitsPerPixel() - pixelFormat.getBitsPerPixel()) * getWidth() * getHeight() / 8;

            // Growth is booked before the native call so the extra memory is counted while the
            // conversion runs.
            if (deltaAbsBytesPerPixel < 0) {
                // register the additional memory
                MemoryManager.malloc("delta-", -deltaAbsBytesPerPixel);
            }

            if (convertToColorType(mSkBitmap, dstType)) {
                mPixelFormat = null; // clear cached one, it does not apply anymore
                // Shrinking is released only after the conversion has succeeded.
                if (deltaAbsBytesPerPixel > 0) {
                    // release the saved memory
                    MemoryManager.free(SurrogatePointer.create("delta+", deltaAbsBytesPerPixel));
                }
                return true;
            } else {
                if (deltaAbsBytesPerPixel < 0) { // release the registered memory again, because the operation failed
                    MemoryManager.free(SurrogatePointer.create("delta-", -deltaAbsBytesPerPixel));
                }
                return false;
            }
        } finally {
            mThreadLock.unlock();
        }
    }

    @Override
    public void lockBitmap() {
        // Holds mThreadLock until unlockBitmap on the same thread, the reentrant lock lets this
        // thread still call the other locked methods meanwhile.
        mThreadLock.lock();
    }

    @Override
    public void unlockBitmap() {
        mThreadLock.unlock();
    }

    @Override
    public SkiaGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }

    @Override
    public Dimension getDimension() {
        return mDimension;
    }

    static native boolean convertToColorType(long skBitmap, int colorType);

    private static native boolean nativeAllocPixels(long skBitmap);

    private static native long nativeCreate();

    private static native void nativeDestroy(long skBitmap);

    private static native void nativeEraseColor(long skBitmap, int color);

    private static native int nativeGetColorType(long skBitmap);

    private static native int nativeGetHeight(long nativeBitmap);

    private static native long nativeGetPixels(long skBitmap);

    private static native long nativeGetSize(long nativeBitmap);

    private static native int nativeGetWidth(long nativeBitmap);

    private static native boolean nativeIsNull(long skBitmap);

    private static native void nativeLockPixels(long skBitmap);

    private static native boolean nativeSetInfo(
            long skBitmap,
            int width,
            int height,
            int rowBytes,
            int colorType,
            boolean opaque);

    private static native void nativeUnlockPixels(long skBitmap);

    static native int nativekAlpha8();

    static native int nativekBGRA();

    static native int nativekGray8();

    static native int nativekN32();

    static native int nativekRGBA();

    static native int nativekUnkown();
}
