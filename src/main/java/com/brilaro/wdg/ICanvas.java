/*
 * Drawing contract for a canvas owned by an IGraphics. Draw calls take an IPaint and take their
 * geometry as Rect, RectF or plain floats. Transforms go through translate, rotate, scale, concat
 * or get/setMatrix with an IMatrix. As an IWDGObject, a canvas must be destroyed when it is no
 * longer needed.
 */
package com.brilaro.wdg;

/**
 * A canvas draws into a bitmap of its {@link IGraphics}.
 */
public interface ICanvas extends IWDGObject {
    void translate(float dx, float dy);
    void rotate(float degrees);
    void rotate(float degrees, float px, float py);
    void drawText(String text, float x, float y, IPaint paint);
    void drawLine(float startX, float startY, float stopX, float stopY, IPaint paint);
    void concat(IMatrix matrix);
    /**
     * The drawBitmap overloads take the source part as an int Rect, and the target as a Rect, a
     * RectF, a top-left point or a matrix.
     */
    void drawBitmap(IBitmap bitmap, Rect src, RectF dst, IPaint paint);
    void drawBitmap(IBitmap bitmap, Rect src, Rect dst, IPaint paint);
    void drawBitmap(IBitmap bitmap, float left, float top, IPaint paint);
    int save();
    void restore();
    void drawBitmap(IBitmap bitmap, IMatrix matrix, IPaint paint);
    void scale(float sx, float sy);
    void drawColor(int color);
    void drawColor(int color, IXfermode.Mode mode);
    void scale(float sx, float sy, float px, float py);
    void drawRect(RectF rectf, IPaint paint);
    void drawRect(Rect rect, IPaint paint);
    void drawRect(float left, float top, float right, float bottom, IPaint paint);
    void clipRect(RectF rect);
    void clipRect(RectF rect, boolean doAA);
    void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, IPaint paint);
    void clipRect(float left, float top, float right, float bottom);
    void drawPath(IPath path, IPaint paint);
    void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, IPaint paint);
    void drawRoundRect(RectF oval, float rx, float ry, IPaint paint);
    void clipRect(float left, float top, float right, float bottom, IRegion.Op op);
    void clipRect(float left, float top, float right, float bottom, IRegion.Op op, boolean antialias);
    IMatrix getMatrix();
    void setMatrix(IMatrix matrix);
    void flush();
}
