/*
 * Wraps a native shader handle. Each static factory converts its enum arguments to ints, asks
 * native code for a shader and wraps the returned handle. Paint reads the handle through
 * getSkShader, which throws IllegalStateException after destroy. A bitmap shader also keeps the
 * ImageBitmap it was built from, so the image stays reachable until destroy clears the reference.
 * destroy frees the native shader at most once and is also called from finalize.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.IWDGObject;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

public class Shader implements IWDGObject, IShader {
    static {
        Native.ensure();
    }

    private long mSkShader;
    private boolean mDestroyed;
    /**
     * Set only by createBitmapShader, null for gradients, and cleared by destroy.
     */
    private ImageBitmap mBitmap;

    /**
     * Private, so instances come only from the factory methods, which wrap whatever handle native
     * code returns.
     */
    private Shader(long skShader) {
        mSkShader = skShader;
        mBitmap = null;
    }

    private Shader(long skShader, ImageBitmap bitmap) {
        this(skShader);
        mBitmap = bitmap;
    }

    /**
     * Synchronized, and the flag check keeps a later finalize or a second caller from freeing the
     * handle again.
     */
    @Override
    public synchronized void destroy() {
        if (mDestroyed) {
            return;
        }
        if (SkiaGraphics.getInstance().logDestroy()) {
            Log.d(getClass(), String.format("Destroying %d", mSkShader));
        }

        mDestroyed = true;
        nativeDestroy(mSkShader);
        mBitmap = null;
    }

    long getSkShader() {
        checkState();
        return mSkShader;
    }

    private void checkState() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    @Override
    public IGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }


    /**
     * The colors and positions arrays are passed to native code as given.
     */
    public static Shader createRadialGradient(float centerX, float centerY, float radius, int[] colors, float[]
            positions, TileMode tileMode) {
        return new Shader(nativeCreateRadialGradient1(centerX, centerY, radius, colors, positions, tileMode.getValue()));
    }

    public static Shader createRadialGradient(float centerX, float centerY, float radius, int centerColor, int
            edgeColor, TileMode tileMode) {
        return new Shader(nativeCreateRadialGradient2(centerX, centerY, radius, centerColor, edgeColor, tileMode.getValue()));
    }

    public static Shader createLinearGradient(float x0, float y0, float x1, float y1, int[] colors, float[] positions, IShader.TileMode tileMode) {
        return new Shader(nativeCreateLinearGradient1(x0, y0, x1, y1, colors, positions, tileMode.getValue()));
    }

    /**
     * The bitmap handle is read once when the shader is created, and the image is stored through
     * the two-argument constructor. The tile modes are passed in the order given.
     */
    public static Shader createBitmapShader(ImageBitmap image, TileMode tileMode1, TileMode tileMode2) {
        return new Shader(nativeCreateBitmapShader(image.getSkBitmap(), tileMode1.getValue(), tileMode2.getValue()),
                image);
    }

    public static Shader createLinearGradient(float x0, float y0, float x1, float y1, int color0, int color1, IShader.TileMode tileMode) {
        return new Shader(nativeCreateLinearGradient2(x0, y0, x1, y1, color0, color1, tileMode.getValue()));
    }


    private static native long nativeCreateRadialGradient1(float centerX, float centerY, float radius, int[] colors,
                                                           float[] positions, int tileMode);

    private static native long nativeCreateRadialGradient2(float centerX, float centerY, float radius, int
            centerColor, int edgeColor, int tileMode);

    private static native void nativeDestroy(long shader);

    private static native long nativeCreateLinearGradient1(float x0, float y0, float x1, float y1, int[] colors, float[] positions, int tileMode);
    private static native long nativeCreateLinearGradient2(float x0, float y0, float x1, float y1, int color0, int color1, int tileMode);
    private static native long nativeCreateBitmapShader(long bitmapPtr, int tileMode1, int tileMode2);
}
