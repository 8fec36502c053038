/*
 * Package-private wrapper around a native float rectangle handle, filled from a RectF or a Rect
 * when constructed and copied back out by get. Sides are read and written with one native call
 * each, while set with four floats writes them all in one call. Every side accessor checks the
 * destroyed flag and throws IllegalArgumentException after destroy. destroy frees the handle once
 * and is also reached from finalize.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

class SkRect {
    static {
        Native.ensure();
    }

    private long mSkRect;
    private boolean mDestroyed;

    SkRect() {
        mSkRect = nativeCreate();
    }

    /**
     * this() creates the native rect before set fills it.
     */
    SkRect(RectF rect) {
        this();
        set(rect);
    }

    SkRect(Rect rect) {
        this();
        set(rect);
    }

    long getSkRect() {
        checkState();
        return mSkRect;
    }

    public void set(RectF rect) {
        set(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Whatever numeric type Rect's fields have, this call resolves to set(float, float, float,
     * float), the only four-argument set in the class.
     */
    public void set(Rect rect) {
        set(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Copies the sides with four separate native reads. A destroyed rect throws on the first read,
     * before the RectF is changed.
     */
    public void get(RectF rect) {
        rect.left = getLeft();
        rect.top = getTop();
        rect.right = getRight();
        rect.bottom = getBottom();
    }

    /**
     * Synchronized and flag-guarded, so an explicit destroy followed by finalize frees the handle
     * only once.
     */
    public synchronized void destroy() {
        if (mDestroyed) {
            return;
        }
        if (SkiaGraphics.getInstance().logDestroy()) {
            Log.d(getClass(), String.format("Destroying %d", mSkRect));
        }
        mDestroyed = true;
        nativeDestroy(mSkRect);
    }

    private void checkState() {
        if (mDestroyed) {
            throw new IllegalArgumentException("already destroyed");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public float getLeft() {
        checkState();
        return nativeGetLeft(mSkRect);
    }

    public void setLeft(float left) {
        checkState();
        nativeSetLeft(mSkRect, left);
    }

    public float getTop() {
        checkState();
        return nativeGetTop(mSkRect);
    }

    public void setTop(float top) {
        checkState();
        nativeSetTop(mSkRect, top);
    }

    public float getRight() {
        checkState();
        return nativeGetRight(mSkRect);
    }

    public void setRight(float right) {
        checkState();
        nativeSetRight(mSkRect, right);
    }

    public float getBottom() {
        checkState();
        return nativeGetBottom(mSkRect);
    }

    public void setBottom(float bottom) {
        checkState();
        nativeSetBottom(mSkRect, bottom);
    }

    /**
     * Sets all four sides in one native call; each single-side setter would need its own call.
     */
    public void set(float left, float top, float right, float bottom) {
        checkState();
        nativeSet(mSkRect, left, top, right, bottom);
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long skRect);

    /* ------------- GET / SET ------------- */
    private static native float nativeGetLeft(long skRect);

    private static native void nativeSetLeft(long skRect, float left);

    private static native float nativeGetTop(long skRect);

    private static native void nativeSetTop(long skRect, float top);

    private static native float nativeGetRight(long skRect);

    private static native void nativeSetRight(long skRect, float right);

    private static native float nativeGetBottom(long skRect);

    private static native void nativeSetBottom(long skRect, float bottom);

    /* ------------- SET ------------- */
    private static native float nativeSet(long skRect, float left, float top, float right, float bottom);
}
