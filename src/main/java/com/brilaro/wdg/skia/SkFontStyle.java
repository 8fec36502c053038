/*
 * Package-private wrapper around a native font style handle built from weight, width and slant
 * integers. Each constructor chains down to the int form. The no-arg one uses normal weight,
 * normal width and upright slant, and FontStyle values are unpacked through getValue.
 * getSkFontStyle throws after destroy, which frees the handle once and also runs from finalize.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

class SkFontStyle {
    static {
        Native.ensure();
    }

    private long mSkFontStyle;

    private boolean mDestroyed;

    SkFontStyle() {
        this(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Width.NORMAL_WIDTH, FontStyle.Slant.UPRIGHT_SLANT);
    }

    SkFontStyle(FontStyle style) {
        this(style.getWeight(), style.getWidth(), style.getSlant());
    }

    SkFontStyle(FontStyle.Weight weight, FontStyle.Width width, FontStyle.Slant slant) {
        this(weight.getValue(), width.getValue(), slant.getValue());
    }

    SkFontStyle(int weight, int width, int slant) {
        mSkFontStyle = nativeCreate(weight, width, slant);
    }

    private void checkState() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    long getSkFontStyle() {
        checkState();
        return mSkFontStyle;
    }

    /**
     * Synchronized and flag-guarded, so a finalize after an explicit destroy does nothing.
     */
    public synchronized void destroy() {
        if (mDestroyed) {
            return;
        }
        if (SkiaGraphics.getInstance().logDestroy()) {
            Log.d(getClass(), String.format("Destroying %d", mSkFontStyle));
        }
        mDestroyed = true;
        nativeDestroy(mSkFontStyle);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    private static native long nativeCreate(int weight, int width, int slant);

    private static native void nativeDestroy(long skFontStyle);
}
