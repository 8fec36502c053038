/*
 * Declares a mutable transform for the legacy drawing API. Most transforms come as a set form that
 * replaces the whole matrix, plus pre and post forms that take the same arguments, and the pre and
 * post forms return boolean. setValues and getValues exchange the raw entries through a float
 * array, and mapPoints, mapRect and mapRadius apply the matrix to coordinates.
 */
package de.brilaro.wdg;


/**
 * A matrix of the legacy drawing API.
 */
public interface WDMatrix {
    void setValues(float[] values);
    void getValues(float[] values);
    float mapRadius(float radius);
    void mapPoints(float[] pts);
    boolean postTranslate(float x, float y);
    boolean postScale(float sx, float sy);
    boolean isIdentity();
    boolean rectStaysRect();
    void set(WDMatrix src);
    void reset();
    void setTranslate(float dx, float dy);
    void setScale(float sx, float sy);
    void setRotate(float degrees, float px, float py);
    void setRotate(float degrees);
    void setSinCos(float sinValue, float cosValue, float px, float py);
    void setSinCos(float sinValue, float cosValue);
    void setSkew(float kx, float ky, float px, float py);
    void setSkew(float kx, float ky);
    boolean setConcat(WDMatrix a, WDMatrix b);
    boolean preTranslate(float dx, float dy);
    boolean preScale(float sx, float sy, float px, float py);
    boolean preScale(float sx, float sy);
    boolean preRotate(float degrees, float px, float py);
    boolean preRotate(float degrees);
    boolean preSkew(float kx, float ky, float px, float py);
    boolean preSkew(float kx, float ky);
    boolean preConcat(WDMatrix other);
    boolean postRotate(float degrees, float px, float py);
    boolean postRotate(float degrees);
    boolean postSkew(float kx, float ky, float px, float py);
    boolean postSkew(float kx, float ky);
    boolean postConcat(WDMatrix other);
    /**
     * Builds the matrix from a source and a destination rectangle under the given ScaleToFit.
     */
    boolean setRectToRect(de.brilaro.core.graphics.RectF src, de.brilaro.core.graphics.RectF dst, ScaleToFit stf);
    boolean setPolyToPoly(float[] src, int srcIndex, float[] dst, int dstIndex, int pointCount);
    boolean mapRect(de.brilaro.core.graphics.RectF dst, de.brilaro.core.graphics.RectF src);

    /**
     * Fit choices, taken only by setRectToRect in this interface.
     */
    enum ScaleToFit {
        FILL,
        START,
        CENTER,
        END
    }
}
