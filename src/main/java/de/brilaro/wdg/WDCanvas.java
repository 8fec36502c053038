/*
 * Declares the drawing surface of the legacy API: a save/restore stack, transforms, clipping, and
 * drawing of shapes, bitmaps, text, paths and pictures with a WDPaint. Rectangle parameters use
 * de.brilaro.core.graphics types with full names because this file imports the short names Rect
 * and RectF from android.graphics. Two mode enums appear: drawColor takes PorterDuff.Mode, while
 * the five-argument drawARGB takes the nested XferMode.
 */
package de.brilaro.wdg;

import android.graphics.Rect;
import android.graphics.RectF;


/**
 * A canvas of the legacy drawing API.
 */
public interface WDCanvas {
    void drawBitmap(WDBitmap bmp, WDMatrix o, WDPaint paint);
    void drawARGB(int argb, int and, int preMultAlpha, int mult, XferMode eightBias);
    void drawRGB(int r, int g, int b);
    boolean isHardwareAccelerated();
    void setBitmap(WDBitmap bitmap);
    void setViewport(int x, int y);
    boolean isOpaque();
    int getWidth();
    int getHeight();
    int getDensity();
    void setDensity(int i);
    void setScreenDensity(int i);
    int getMaximumBitmapWidth();
    int getMaximumBitmapHeight();
    /**
     * The int results of save and the saveLayer variants fit the int argument of restoreToCount;
     * plain restore takes none.
     */
    int save();
    int save(int i);
    /**
     * Layer bounds come either as a core RectF or as four floats. The Alpha variants take an int
     * alpha in place of a paint.
     */
    int saveLayer(de.brilaro.core.graphics.RectF rectF, WDPaint paint, int i);
    int saveLayer(float l, float t, float l1, float t1, WDPaint paint, int i);
    int saveLayerAlpha(de.brilaro.core.graphics.RectF rectF, int i, int i1);
    int saveLayerAlpha(float l, float t, float l1, float t1, int i, int i1);
    void restore();
    int getSaveCount();
    void restoreToCount(int i);
    void translate(float x, float y);
    void scale(float kx, float ky);
    void scale(float kx, float ky, float px, float py);
    void rotate(float degrees);
    void rotate(float degrees, float px, float py);
    void skew(float kx, float ky);
    void concat(WDMatrix matrix);
    void setMatrix(WDMatrix matrix);
    /**
     * The matrix can be read in two ways: into a caller's WDMatrix, or as a returned one.
     */
    void getMatrix(WDMatrix ctm);
    WDMatrix getMatrix();
    /**
     * Each clip call returns a boolean. getClipBounds either fills a caller's Rect or returns one.
     */
    boolean clipRect(de.brilaro.core.graphics.RectF rect);
    boolean clipRect(de.brilaro.core.graphics.Rect rect);
    boolean clipRect(float left, float top, float right, float bottom);
    boolean clipRect(int left, int top, int right, int bottom);
    boolean getClipBounds(de.brilaro.core.graphics.Rect bounds);
    de.brilaro.core.graphics.Rect getClipBounds();
    void drawARGB(int a, int r, int g, int b);
    void drawColor(int pixel);
    /**
     * Uses the top-level PorterDuff.Mode, which has ADD and OVERLAY that the nested XferMode
     * lacks.
     */
    void drawColor(int c, PorterDuff.Mode mode);
    void drawPaint(WDPaint paint);
    void drawPoints(float[] pts, int offset, int count, WDPaint paint);
    void drawPoints(float[] pts, WDPaint paint);
    void drawPoint(float x, float y, WDPaint paint);
    void drawLine(float startX, float startY, float stopX, float stopY, WDPaint paint);
    void drawLines(float[] pts, int offset, int count, WDPaint paint);
    void drawLines(float[] pts, WDPaint paint);
    void drawRect(de.brilaro.core.graphics.RectF rectF, WDPaint paint);
    void drawRect(de.brilaro.core.graphics.Rect rect, WDPaint paint);
    void drawRect(float left, float top, float right, float bottom, WDPaint paint);
    void drawOval(de.brilaro.core.graphics.RectF rectF, WDPaint paint);
    void drawCircle(float destX, float destY, float radius, WDPaint paint);
    void drawArc(de.brilaro.core.graphics.RectF rectF, float startAngle, float sweepAngle, boolean useCenter, WDPaint paint);
    void drawRoundRect(de.brilaro.core.graphics.RectF rectF, float rx, float ry, WDPaint paint);
    void drawPatch(WDBitmap nineInterpolatedMappedBitmap, byte[] chunks, de.brilaro.core.graphics.RectF rectF, WDPaint paint);
    void drawBitmap(WDBitmap src, float left, float top, WDPaint paint);
    void drawBitmap(WDBitmap src, de.brilaro.core.graphics.Rect srcR, de.brilaro.core.graphics.RectF rectF, WDPaint paint);
    void drawBitmap(WDBitmap src, de.brilaro.core.graphics.Rect srcR, de.brilaro.core.graphics.Rect dstR, WDPaint paint);
    /**
     * Raw colour arrays are given with offset and stride, placed at float or int positions.
     */
    void drawBitmap(int[] colors, int offset, int stride, float x, float y, int width, int height, boolean b, WDPaint paint);
    void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean b, WDPaint paint);
    void drawBitmapMesh(WDBitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, WDPaint paint);
    void drawText(char[] text, int index, int count, float x, float y, WDPaint paint);
    void drawText(String text, float x, float y, WDPaint paint);
    void drawText(String text, int start, int end, float x, float y, WDPaint paint);
    void drawText(CharSequence text, int start, int end, float x, float y, WDPaint paint);
    void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, int dir, WDPaint paint);
    void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, int dir, WDPaint paint);
    void drawPosText(char[] text, int index, int count, float[] pos, WDPaint paint);
    void drawPosText(String text, float[] pos, WDPaint paint);
    /**
     * Typed as Object, so the interface names no platform class.
     */
    Object getPlatformDelegate();
    void drawPath(WDPath path, WDPaint paint);
    boolean clipPath(WDPath path);
    void drawTextOnPath(String text, WDPath path, float hOffset, float vOffset, WDPaint paint);
    void drawPicture(WDPicture picture);
    void drawTextOnPath(char[] text, int index, int count, WDPath path, float hOffset, float vOffset, WDPaint paint);

    /**
     * Sixteen modes with the same names and order as the first sixteen of PorterDuff.Mode, without
     * ids of their own. Only the five-argument drawARGB takes them.
     */
    enum XferMode {
        CLEAR, SRC, DST, SRC_OVER, DST_OVER, SRC_IN, DST_IN, SRC_OUT, DST_OUT, SRC_ATOP, DST_ATOP, XOR, DARKEN, LIGHTEN, MULTIPLY, SCREEN
    }
}
