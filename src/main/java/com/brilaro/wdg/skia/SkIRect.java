/*
 * Package-private wrapper around a native integer rectangle handle, which the Rect constructor
 * fills right after creation. Each side is read or written by its own native call, while set
 * writes all four sides in one call. Every side accessor checks the destroyed flag first, and here
 * use after destroy throws IllegalArgumentException. destroy releases the handle once and also
 * runs from finalize.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

class SkIRect {
    static {
        Native.ensure();
    }

    private long mSkRect;
    private boolean mDestroyed;

    SkIRect() {
        mSkRect = nativeCreate();
    }

    /**
     * this() must run first so that the handle exists before set writes to it.
     */
    SkIRect(Rect rect) {
        this();
        set(rect);
    }

    long getSkRect() {
        checkState();
        return mSkRect;
    }

    public void set(Rect rect) {
        set(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Makes four native reads, one per side. Each read checks state, so on a destroyed rect the
     * first one throws before the RectF is changed.
     */
    public void get(RectF rect) {
        rect.left = getLeft();
        rect.top = getTop();
        rect.right = getRight();
        rect.bottom = getBottom();
    }

    /**
     * Synchronized and guarded by the flag, so the finalize call after an explicit destroy returns
     * at once.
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

    public int getLeft() {
        checkState();
        return nativeGetLeft(mSkRect);
    }

    public void setLeft(int left) {
        checkState();
        nativeSetLeft(mSkRect, left);
    }

    public int getTop() {
        checkState();
        return nativeGetTop(mSkRect);
    }

    public void setTop(int top) {
        checkState();
        nativeSetTop(mSkRect, top);
    }

    public int getRight() {
        checkState();
        return nativeGetRight(mSkRect);
    }

    public void setRight(int right) {
        checkState();
        nativeSetRight(mSkRect, right);
    }

    public int getBottom() {
        checkState();
        return nativeGetBottom(mSkRect);
    }

    public void setBottom(int bottom) {
        checkState();
        nativeSetBottom(mSkRect, bottom);
    }

    /**
     * Writes left, top, right and bottom in one native call instead of four.
     */
    public void set(int left, int top, int right, int bottom) {
        checkState();
        nativeSet(mSkRect, left, top, right, bottom);
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long skRect);

    /* ------------- GET / SET ------------- */
    private static native int nativeGetLeft(long skRect);

    private static native void nativeSetLeft(long skRect, int left);

    private static native int nativeGetTop(long skRect);

    private static native void nativeSetTop(long skRect, int top);

    private static native int nativeGetRight(long skRect);

    private static native void nativeSetRight(long skRect, int right);

    private static native int nativeGetBottom(long skRect);

    private static native void nativeSetBottom(long skRect, int bottom);

    /* ------------- SET ------------- */
    private static native float nativeSet(long skRect, int left, int top, int right, int bottom);
}
