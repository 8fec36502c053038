/*
 * Computes crop rectangles for centre-cropped drawing. The result goes into a Rect the caller
 * passes in, so no object is allocated per call.
 */
package de.brilaro.android.core.math;

import android.graphics.Rect;

public final class UtilMathAndroid {
    private UtilMathAndroid() {
    }

    /**
     * Computes the centered part of a source of srcW x srcH that has the aspect ratio of dstW x dstH and is as large
     * as possible, so drawing it into the destination fills it completely ("cover").
     */
    public static void fitOutsideCenter(float srcW, float srcH, float dstW, float dstH, Rect out) {
        // A non-positive size on either side returns the whole source, truncated to ints.
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) {
            out.set(0, 0, (int) srcW, (int) srcH);
            return;
        }
        float dstAspect = dstW / dstH;
        float w = srcW;
        // The crop starts at full source width and switches to full height if that is too tall.
        // Source 400x300 with destination 1:1 gives h 400 > 300, so 300x300 at left 50, top 0.
        float h = srcW / dstAspect;
        if (h > srcH) {
            h = srcH;
            w = srcH * dstAspect;
        }
        int left = Math.round((srcW - w) / 2f);
        int top = Math.round((srcH - h) / 2f);
        out.set(left, top, left + Math.round(w), top + Math.round(h));
    }
}
