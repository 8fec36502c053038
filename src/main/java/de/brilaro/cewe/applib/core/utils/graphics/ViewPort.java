/*
 * Keeps a view rectangle at the origin and a matrix that maps content into it. adjustInnerBounds
 * fits transformed content into the view, records where it lands as the inner bounds and combines
 * both mappings. The getters return the live objects, so holders see later adjustments.
 */
package de.brilaro.cewe.applib.core.utils.graphics;

import android.graphics.Matrix;
import android.graphics.RectF;

public class ViewPort {
    private Matrix mViewMatrix = new Matrix();
    private RectF mViewBounds;
    private RectF mInnerBounds;

    public ViewPort(int width, int height) {
        mViewBounds = new RectF(0, 0, width, height);
        mInnerBounds = new RectF(mViewBounds);
    }

    public void adjustInnerBounds(Matrix matrix, RectF boundsToFit, Matrix.ScaleToFit scaleToFit) {
        // Mapping the corner points and then taking their box keeps the full extent of rotated
        // content. preConcat makes the view matrix apply matrix first and the fit second.
        final float[] bounds = UtilRect.asPointsF(boundsToFit);
        matrix.mapPoints(bounds);
        final RectF transformedBounds = UtilRect.boundingBoxOf(bounds);
        mViewMatrix.setRectToRect(transformedBounds, mViewBounds, scaleToFit);
        mViewMatrix.mapRect(mInnerBounds, transformedBounds);
        mViewMatrix.preConcat(matrix);
    }

    public void adjustInnerBounds(Matrix matrix, RectF boundsToFit) {
        adjustInnerBounds(matrix, boundsToFit, Matrix.ScaleToFit.START);
    }

    public Matrix getViewMatrix() {
        return mViewMatrix;
    }

    public RectF getViewBounds() {
        return mViewBounds;
    }

    public RectF getInnerBounds() {
        return mInnerBounds;
    }

    public int getWidth() {
        return Math.round(mViewBounds.width());
    }

    public int getHeight() {
        return Math.round(mViewBounds.height());
    }

    public int getInnerWidth() {
        return Math.round(mInnerBounds.width());
    }

    public int getInnerHeight() {
        return Math.round(mInnerBounds.height());
    }
}
