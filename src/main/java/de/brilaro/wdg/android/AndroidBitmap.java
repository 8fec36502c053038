/*
 * Wraps an android Bitmap as an IBitmap, drawing storage from the default bitmap pool and handing
 * it back to that pool on destroy. Instances come from wrap, create, createAndroidBitmap or
 * decodeResource, which decodes through AndroidGraphics. One ReentrantLock guards pixel reads,
 * erasing and native pixel access: lockData takes it and leaves it held until the matching
 * unlockData, and lockBitmap and unlockBitmap expose the same lock to callers. Once recycle marks
 * the object destroyed, methods that call checkDestroyed throw IllegalStateException. A
 * reflection-based BitmapCheck decides whether a bitmap still owns native storage before it is
 * pooled again.
 */
package de.brilaro.wdg.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Build;
import android.util.TypedValue;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.DestroyableInterceptor;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The android bitmap is a wrapper for an android Bitmap object
 */
public class AndroidBitmap implements IBitmap, DestroyableInterceptor {

    /**
     * Set from the bitmap's width and height in wrap and again in decodeResource; it is not
     * cleared by recycle.
     */
    private Dimension mDimension;
    /**
     * Direct view over the native pixel memory, built on the first lockData and dropped when
     * mCount falls back to zero.
     */
    private ByteBuffer mPixelBuffer;
    /**
     * Nesting depth of lockData calls not yet matched by unlockData.
     */
    private int mCount;
    /**
     * Set only by recycle; checkDestroyed tests it.
     */
    private boolean mDestroyed;
    private Bitmap mBitmap;
    /**
     * True after setDestroyable(false); recycle then returns at once, so destroy releases nothing.
     */
    private boolean mIgnoreDestroy;

    /**
     * Reentrant, so one thread can nest lockBitmap, lockData and destroy without deadlocking
     * itself.
     */
    private ReentrantLock mThreadLock = new ReentrantLock();

    /**
     * Only the static factories build instances, filling mBitmap and mDimension themselves.
     */
    private AndroidBitmap() {
    }

    /**
     * Decode an android bitmap from source, whereas optional options might already reduce quality and size
     *
     * @param context
     * @param resId
     * @param options
     * @return a non null AndroidBitmap
     * @throws DecodingException if resId is not present or broken or unsupported
     */
    public static AndroidBitmap decodeResource(Context context, int resId, ImageDecoderOptions options) throws
            DecodingException {

        // Receives the resource metadata from openRawResource; it is not read afterwards.
        TypedValue tempValue = new TypedValue();
        try {
            InputStream in = context.getResources().openRawResource(resId, tempValue);


            try {
                // The cast requires that AndroidGraphics.decodeStream yields an AndroidBitmap.
                AndroidBitmap tmp = (AndroidBitmap) AndroidGraphics.getInstance().decodeStream(in, options);

                tmp.mDimension = new Dimension(tmp.getWidth(), tmp.getHeight());
                return tmp;

            } finally {
                // Runs whether decoding returns or throws, so the resource stream never stays
                // open.
                in.close();
            }
        } catch (IOException e) {
            // An IOException from opening or closing the stream surfaces as DecodingException.
            throw new DecodingException(e);
        }
    }

    public static AndroidBitmap decodeResource(Context context, int resId) throws DecodingException {
        return decodeResource(context, resId, (ImageDecoderOptions) null);
    }


    public static AndroidBitmap decodeResource(Context context, int resId, Scale optScale) throws DecodingException {
        // A null scale becomes Scale.none, so the options passed on always carry a scale.
        if (optScale == null) {
            optScale = Scale.none();
        }

        ImageDecoderOptions opts = new ImageDecoderOptions();
        opts.setScale(optScale);
        return decodeResource(context, resId, opts);
    }


    /**
     * @param pxFormat
     * @return
     */
    public static Config getAndroidBitmapConfig(PixelFormat pxFormat) {
        // Both 8888 formats map to ARGB_8888, but getPixelFormat maps ARGB_8888 back only to
        // PM_RGBA_8888, so a PM_BGRA_8888 format does not round-trip.
        switch (pxFormat) {
            case PM_BGRA_8888:
            case PM_RGBA_8888:
                return Config.ARGB_8888;
            case N8:
                return Config.ALPHA_8;
            default:
                throw new IllegalArgumentException("the pixelformat " + pxFormat + " is not supported by android");
        }
    }

    public static PixelFormat getPixelFormat(Config config) {
        switch (config) {
            case ARGB_8888:
                return PixelFormat.PM_RGBA_8888;
            case ALPHA_8:
                return PixelFormat.N8;
            default:
                throw new IllegalArgumentException("the config " + config + " is not supported by PixelFormat");
        }
    }


    /**
     * Creates a memory optimal android bitmap, in case the source is not already an android bitmap.
     *
     * @param src
     * @return
     */
    public static AndroidBitmap createAndroidBitmap(IBitmap src) {
        try {
            // The source stays locked for the whole copy; the finally block unlocks it on every
            // path, including the early return.
            src.lockBitmap();

            // An AndroidBitmap source is returned as the same object, not copied.
            if (src instanceof AndroidBitmap) {
                return (AndroidBitmap) src;
            }
            Config config = getAndroidBitmapConfig(src.getPixelFormat());

            // A pooled bitmap of the source's size and mapped config receives the pixels; an
            // unsupported format throws IllegalArgumentException before anything is borrowed.
            AndroidBitmap ab = AndroidBitmap.wrap(BitmapPoolFactory.getDefaultPool().borrowBitmap(src.getWidth(),
                    src.getHeight(), config));
            UtilBitmap.copy(src, ab);
            return ab;

        } finally {
            src.unlockBitmap();
        }
    }


    @Override
    public void setDestroyable(boolean value) {
        try {
            mThreadLock.lock();
            // Inverted on purpose: setDestroyable(false) makes later destroy calls no-ops.
            mIgnoreDestroy = !value;
        } finally {
            mThreadLock.unlock();
        }
    }

    /**
     * Pack the given bitmap without making aliases
     *
     * @param src
     * @return
     */
    public static AndroidBitmap wrap(Bitmap src) {
        // Null input gives null, so create also returns null when the pool hands out null.
        if (src == null) {
            return null;
        }
        AndroidBitmap tmp = new AndroidBitmap();
        tmp.mBitmap = src;
        tmp.mDimension = new Dimension(src.getWidth(), src.getHeight());
        return tmp;
    }


    /**
     * Create an unitialized bitmap with the given size.
     *
     * @param width
     * @param height
     * @return the new bitmap
     */
    public static AndroidBitmap create(int width, int height) {
        Bitmap tmp = BitmapPoolFactory.getDefaultPool().borrowBitmap(width, height, Config.ARGB_8888);
        return wrap(tmp);
    }

    @Override
    public void destroy() {
        try {
            mThreadLock.lock();
            recycle();
        } finally {
            mThreadLock.unlock();
        }
    }

    /**
     * Synchronized on the object monitor, which is separate from mThreadLock; the three guards
     * make repeated or ignored calls no-ops.
     */
    public synchronized void recycle() {
        if (mIgnoreDestroy) {
            return;
        }
        if (mDestroyed) {
            return;
        }
        if (mBitmap == null) {
            return;
        }
        // The field is cleared and the flag set before pooling, so this wrapper can never touch
        // the bitmap once another borrower has it.
        Bitmap tmp = mBitmap;
        mBitmap = null;
        mDestroyed = true;
        // Only bitmaps whose native storage still looks present go back to the pool; others are
        // simply dropped.
        if (checkValidity(tmp)) {
            BitmapPoolFactory.getDefaultPool().returnBitmap(tmp);
        }
    }

    static boolean checkValidity(Bitmap bitmap) {
        return sBitmapCheck.isValid(bitmap);
    }

    public Bitmap getPlatformBitmap() {
        checkDestroyed();
        return mBitmap;
    }

    public long getAllocationByteCount() {
        // Before KitKat there is no allocation size, so the byte count is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return mBitmap.getAllocationByteCount();
        } else {
            return getByteCount();
        }
    }

    public long getByteCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return mBitmap.getByteCount();
        } else {
            // Computed by hand before HONEYCOMB_MR1: for example 100x50 at a 32 bits-per-pixel
            // format gives 100*50*32/8 = 20000 bytes; the product is int arithmetic before the
            // division.
            return (mBitmap.getWidth() * mBitmap.getHeight() * getPixelFormat(mBitmap.getConfig()).getBitsPerPixel())
                    / 8;
        }
    }

    public Bitmap getDelegate() {
        return mBitmap;
    }

    @Override
    public int getPixel(int px, int py) {
        // Reads under the lock, but unlike the size getters it does not call checkDestroyed.
        try {
            mThreadLock.lock();
            return mBitmap.getPixel(px, py);
        } finally {
            mThreadLock.unlock();
        }
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public int getWidth() {
        checkDestroyed();
        return mBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        checkDestroyed();
        return mBitmap.getHeight();
    }

    @Override
    public PixelFormat getPixelFormat() {
        checkDestroyed();
        return getPixelFormat(mBitmap.getConfig());
    }

    @Override
    public int getDensity() {
        checkDestroyed();
        return mBitmap.getDensity();
    }

    @Override
    public void setDensity(int density) {
        checkDestroyed();
        mBitmap.setDensity(density);
    }

    @Override
    public void eraseColor(int color) {
        try {
            mThreadLock.lock();
            checkDestroyed();
            mBitmap.eraseColor(color);
        } finally {
            mThreadLock.unlock();
        }
    }

    @Override
    public ByteBuffer lockData() {
        try {
            mThreadLock.lock();
            checkDestroyed();
            // Every call counts one level; only the first builds the buffer, later calls re-lock
            // natively and return the same buffer.
            mCount++;
            if (mPixelBuffer != null) {
                nativeLockPixelsAPI8(mBitmap);
                return mPixelBuffer;
            }

            long address = nativeLockPixelsAPI8(mBitmap);
            // The buffer size is rowBytes * height, so row padding is counted.
            int bytes = mBitmap.getRowBytes() * mBitmap.getHeight();
            mPixelBuffer = MemoryManager.getByteBufferFromAddress(address, bytes);
            return mPixelBuffer;
        } catch (Throwable th) {
            // Releases the lock only on failure; on success the lock stays held until unlockData.
            mThreadLock.unlock();
            throw th;
        }
    }

    @Override
    public synchronized void unlockData() {
        // Releases the hold taken in lockData last. This throws IllegalMonitorStateException if
        // the current thread did not lock.
        try {
            checkDestroyed();
            if (mPixelBuffer == null) {
                return;
            }
            mCount--;

            nativeUnlockPixelsAPI8(mBitmap);

            // When the last nested lock is released the buffer is dropped, so the next lockData
            // asks native code for a fresh address.
            if (mCount == 0) {
                mPixelBuffer = null;
            }
        } finally {
            mThreadLock.unlock();
        }
    }

    /**
     * Checks if the bitmap is still alive, otherwise throws an IllegalStateException
     */
    public void checkDestroyed() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    @Override
    public AndroidGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

    @Override
    public void lockBitmap() {
        // The same lock lockData and getPixel use, so holding it blocks other threads' pixel
        // access; each call needs a matching unlockBitmap on the same thread.
        mThreadLock.lock();

    }

    @Override
    public void unlockBitmap() {
        mThreadLock.unlock();

    }

    @Override
    public Dimension getDimension() {
        return mDimension;
    }

    /**
     * Note: use this method with care, because the actual reference not being wrapped is being returned.
     * Because there might still be one grip on our self onto the bitmap this object, you shall
     * treat an unwrapped android bitmap also like a destroyed object. I mean: do not use it anymore.
     *
     * @return
     */
    public Bitmap unwrap() {
        // Clearing the field first makes recycle's null guard return early, so the bitmap is
        // neither pooled nor marked destroyed and the caller owns it.
        Bitmap tmp = mBitmap;
        mBitmap = null;
        destroy();
        return tmp;
    }


    @Override
    protected void finalize() throws Throwable {
        // to avoid that this object has a stongly referenced root
        mBitmap = null;
        super.finalize();
    }

    private static native long nativeLockPixelsAPI8(Bitmap bitmap);

    private static native long nativeUnlockPixelsAPI8(Bitmap bitmap);

    static BitmapCheck sBitmapCheck;

    static {
        // Runs at class initialisation, before any native lock call can be made.
        System.loadLibrary("android_graphics");
        sBitmapCheck = new BitmapCheck();
    }

    /**
     * Reads Bitmap's private mFinalizer and its mNativeBitmap handle by reflection to tell whether
     * native storage has been released.
     */
    static class BitmapCheck {
        Class bitmapClass;
        Class finalizerClass;
        Field finalizerField;
        Field nativeBitmapField;
        boolean nativeBitmapIsLong;

        public BitmapCheck() {
            // If the class or a field is missing, nativeBitmapField stays null and isValid reports
            // every bitmap as valid.
            try {
                bitmapClass = Class.forName("android.graphics.Bitmap");
                finalizerField = bitmapClass.getDeclaredField("mFinalizer");
                finalizerField.setAccessible(true);
                finalizerClass = finalizerField.getType();
                nativeBitmapField = finalizerClass.getDeclaredField("mNativeBitmap");
                nativeBitmapField.setAccessible(true);
                // The handle is stored as long or int depending on the platform; checkNBZero
                // unboxes according to this flag.
                nativeBitmapIsLong = nativeBitmapField.getType().equals(long.class);
            } catch (ClassNotFoundException ex) {

            } catch (NoSuchFieldException ex) {
                // android version too new or none existing, in that case there might be a
                // right answer so ignore it
            }
        }

        private boolean checkNBZero(Object finalizer) {
            if (nativeBitmapIsLong) {
                Long n = (Long) finalizer;
                // A zero handle means the native bitmap is gone.
                return n == 0;
            } else {
                Integer n = (Integer) finalizer;
                return n == 0;
            }
        }

        boolean isValid(Bitmap b) {
            if (nativeBitmapField == null) {
                return true;
            }
            try {
                // A null finalizer, a null handle or a zero handle count as invalid; an
                // IllegalAccessException falls through to valid.
                Object finalizer = finalizerField.get(b);
                if (finalizer == null) {
                    return false;
                }
                Object nativeBitmap = nativeBitmapField.get(finalizer);

                if (nativeBitmap == null) {
                    return false;
                }

                if (checkNBZero(nativeBitmap)) {
                    return false;
                }

            } catch (IllegalAccessException e) {
            }
            return true;
        }

    }

}
