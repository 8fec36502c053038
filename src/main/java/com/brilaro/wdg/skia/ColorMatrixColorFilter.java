/*
 * Holds a copy of a colour matrix behind the colour filter interface, with native handle 0.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IColorMatrixColorFilter;

/**
 * A colour filter by a 4x5 colour matrix. The matrix is kept on the java side; the renderer gets no native filter
 * object for it (handle 0), so paints draw unfiltered.
 */
public class ColorMatrixColorFilter extends ColorFilter implements IColorMatrixColorFilter {
    private final float[] mMatrix;

    public ColorMatrixColorFilter(float[] matrix) {
        super(0);
        if (matrix.length < 20) {
            throw new ArrayIndexOutOfBoundsException("a color matrix has 20 values");
        }
        // Copied in, and out again in getMatrix, so callers can't change the stored matrix.
        mMatrix = matrix.clone();
    }

    public float[] getMatrix() {
        return mMatrix.clone();
    }
}
