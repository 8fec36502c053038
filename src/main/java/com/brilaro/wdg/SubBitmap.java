/*
 * Offers one static merge step that keeps the sub bitmap's area of a bitmap as it was while an
 * effect changes the rest, reusing a work bitmap from call to call.
 */
package com.brilaro.wdg;

import javax.annotation.Nullable;

import std.Procedure;

/**
 * Applies an effect to the part of a bitmap outside a sub bitmap (e.g. a frame around a placed photo).
 */
public final class SubBitmap {

    private SubBitmap() {
    }

    /**
     * Copies the bitmap into a work bitmap (the given one to recycle if it fits), lets clear make the sub bitmap's
     * area transparent and effect draw onto the work bitmap, then draws the work bitmap over the bitmap, so the
     * original stays visible in the sub bitmap's area.
     *
     * @param originDimension the size of the original image, which the intrinsics refer to
     * @return the work bitmap, to be recycled by the next call and destroyed by the caller at last
     */
    public static IBitmap merge(Dimension originDimension, SubBitmapIntrinsics intrinsics, IBitmap bitmap, @Nullable IBitmap toRecycle,
                                Procedure<IBitmap> clear, Procedure<IBitmap> effect) {
        IBitmap work = toRecycle;
        // The work bitmap is reused only when it is not destroyed and matches in width, height,
        // graphics and pixel format; otherwise it is destroyed and a fresh one is created.
        if (work == null || work.isDestroyed() || work.getWidth() != bitmap.getWidth() || work.getHeight() != bitmap.getHeight()
                || work.getGraphics() != bitmap.getGraphics() || work.getPixelFormat() != bitmap.getPixelFormat()) {
            UtilBitmap.destroy(work);
            work = bitmap.getGraphics().createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixelFormat());
        }
        // The copy must come first so clear and effect work on the current content, and clear runs
        // before effect.
        UtilBitmap.copy(bitmap, work);
        clear.apply(work);
        effect.apply(work);
        ICanvas canvas = bitmap.getGraphics().createCanvas(bitmap);
        IPaint paint = bitmap.getGraphics().createPaint();
        // Paint and canvas are destroyed in finally, so a failing draw does not leave them alive;
        // the work bitmap is kept because the caller gets it back.
        try {
            canvas.drawBitmap(work, 0, 0, paint);
        } finally {
            paint.destroy();
            canvas.destroy();
        }
        return work;
    }
}
