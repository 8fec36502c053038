/*
 * Transformation matrix contract owned by an IGraphics. In android.graphics.Matrix terms, pre
 * methods apply the new transform before the current one, post methods apply it after, and set
 * methods replace it.
 */
package com.brilaro.wdg;

/**
 * A 3x3 affine (or perspective) transformation matrix, as android.graphics.Matrix.
 */
public interface IMatrix extends IWDGObject {
    void preRotate(float degrees, float pivotX, float pivotY);
    void preRotate(float degrees);
    void setRotate(float degrees);
    void setRotate(float degrees, float pivotX, float pivotY);
    void preScale(float sx, float sy, float px, float py);
    void preScale(float sx, float sy);
    void reset();
    boolean isIdentity();
    boolean rectStaysRect();
    boolean mapRect(RectF dst, RectF src);
    /**
     * Points are interleaved x, y pairs, so pointCount covers twice as many floats.
     */
    void mapPoints(float[] dst, int dstIndex, float [] src, int srcIndex, int pointCount);
    void mapPoints(float[] dst, float[] src);
    void mapPoints(float[] src);
    /**
     * getValues and setValues exchange the nine entries in row-major order.
     */
    void getValues(float[] values);
    void setValues(float[] values);
    void setScale(float sx, float sy);
    void setScale(float sx, float sy, float px, float py);
    void postRotate(float degrees, float px, float py);
    void postRotate(float degrees);
    void postTranslate(float dx, float dy);
    void preTranslate(float dx, float dy);
    float mapRadius(float radius);
    void postScale(float sx, float sy, float px, float py);
    void postScale(float sx, float sy);
    /**
     * In android.graphics.Matrix terms, invert writes into the given matrix and returns false when
     * no inverse exists.
     */
    boolean invert(IMatrix inverse);
    boolean mapRect(RectF rect);
    void setTranslate(float dx, float dy);
    void mapVectors(float[] vecs);
    void mapVectors(float[] dst, int dstIndex, float[] src, int srcIndex, int vectorCount);
    void mapVectors(float[] dst, float[] src);
    void set(IMatrix matrix);
    void preConcat(IMatrix mat);
    void setConcat(IMatrix a, IMatrix b);
    void postConcat(IMatrix mat);
    boolean setPolyToPoly(float[] src, int srcIndex, float[] dst, int dstIndex, int pointCount);
}
