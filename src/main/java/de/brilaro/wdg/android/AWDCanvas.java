/*
 * Adapts the WDCanvas drawing interface to one android.graphics.Canvas held in a field, so shared
 * drawing code can run on Android. The forwarding methods unwrap their arguments by casting:
 * bitmaps, matrices and paints must be the Android-backed AWDBitmap, AWDMatrix and AWDPaint, or a
 * ClassCastException follows. brilaro Rect and RectF values are first copied into new Android
 * rects. All drawing state, including the transform, the clip and the save/restore stack, lives in
 * the wrapped Canvas, so save, saveLayer and restore calls must stay balanced exactly as they
 * would on Android directly.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.wdg.PorterDuff;
import de.brilaro.wdg.WDBitmap;
import de.brilaro.wdg.WDCanvas;
import de.brilaro.wdg.WDMatrix;
import de.brilaro.wdg.WDPaint;
import de.brilaro.wdg.WDPath;
import de.brilaro.wdg.WDPicture;

public class AWDCanvas implements WDCanvas {
    /**
     * The wrapped Android canvas that the forwarding calls draw into; getPlatformDelegate hands
     * out this same object.
     */
    private Canvas canvas;
    private WDMatrix matrix;

    /**
     * Wraps an existing canvas without copying it, so drawing through this object and through the
     * original affects the same target and state.
     */
    public AWDCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Draws into the Android bitmap behind bmp; bmp must be a non-null AWDBitmap, and Android
     * requires that bitmap to be mutable.
     */
    public AWDCanvas(WDBitmap bmp) {
        this.canvas = new Canvas(get(bmp));
    }

    /**
     * Creates a canvas with no target; setBitmap must be called before anything is drawn.
     */
    public AWDCanvas() {
        this.canvas = new Canvas();
    }

    /**
     * Unwraps a bitmap; unlike the paint variant it has no null check, so a null argument ends in
     * a NullPointerException from getDelegate.
     */
    private Bitmap get(WDBitmap tar) {
        return ((AWDBitmap) tar).getDelegate();
    }

    /**
     * Unwraps a matrix; a null argument likewise ends in a NullPointerException.
     */
    private Matrix get(WDMatrix mat) {
        return ((AWDMatrix) mat).getDelegate();
    }


    /**
     * Passes a null paint through as null, so whether null is allowed is decided by the Android
     * call it is handed to; drawBitmap and saveLayer, for example, accept it.
     */
    private Paint get(WDPaint tar) {
        if (tar == null) {
            return null;
        }
        return ((AWDPaint) tar).getDelegate();
    }

    @Override
    public void drawBitmap(WDBitmap bmp, WDMatrix o, WDPaint paint) {
        // Transforms the bitmap by the given matrix before drawing; the matrix must be a non-null
        // AWDMatrix.
        canvas.drawBitmap(get(bmp), get(o), get(paint));
    }

    @Override
    public void drawARGB(int argb, int and, int preMultAlpha, int mult, XferMode eightBias) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawRGB(int r, int g, int b) {
        // Alpha is fixed at 255, so drawRGB(255, 0, 0) fills the clip with solid, fully opaque
        // red.
        canvas.drawARGB(255, r, g, b);
    }


    @Override
    public boolean isHardwareAccelerated() {
        return canvas.isHardwareAccelerated();
    }

    @Override
    public void setBitmap(WDBitmap bitmap) {
        // Retargets the wrapped canvas to another bitmap, which must be an AWDBitmap; this is the
        // step a canvas from the no-argument constructor needs before drawing.
        canvas.setBitmap(get(bitmap));
    }

    @Override
    public void setViewport(int x, int y) {
        throw new NotYetImplementedException();
    }

    @Override
    public boolean isOpaque() {
        throw new NotYetImplementedException();
    }

    @Override
    public int getWidth() {
        return canvas.getWidth();
    }

    @Override
    public int getHeight() {
        return canvas.getHeight();
    }

    @Override
    public int getDensity() {
        throw new NotYetImplementedException();
    }

    @Override
    public void setDensity(int i) {
        throw new NotYetImplementedException();
    }

    @Override
    public void setScreenDensity(int i) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getMaximumBitmapWidth() {
        return canvas.getMaximumBitmapWidth();
    }

    @Override
    public int getMaximumBitmapHeight() {
        return canvas.getMaximumBitmapHeight();
    }

    @Override
    public int save() {
        // Returns the save count from before this save; passing it to restoreToCount unwinds to
        // exactly this state.
        return canvas.save();
    }

    @Override
    public int save(int i) {
        // The int is handed to Android unchanged, so it must be one of Android's save flag values.
        return canvas.save(i);
    }

    /**
     * Copies the four edges into a fresh Android RectF, so Android never holds or changes the
     * caller's rectangle.
     */
    private static RectF convert(de.brilaro.core.graphics.RectF rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Same copy for integer rectangles; getClipBounds depends on it being a separate object and
     * copies results back by hand.
     */
    private static Rect convert(de.brilaro.core.graphics.Rect rect) {
        return new Rect(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public int saveLayer(de.brilaro.core.graphics.RectF rectF, WDPaint paint, int i) {
        // The returned count works with restoreToCount just like the one from save.
        return canvas.saveLayer(convert(rectF), get(paint), i);
    }

    @Override
    public int saveLayer(float l, float t, float l1, float t1, WDPaint paint, int i) {
        return canvas.saveLayer(l, t, l1, t1, get(paint), i);
    }

    @Override
    public int saveLayerAlpha(de.brilaro.core.graphics.RectF rectF, int i, int i1) {
        // The two ints go to Android's alpha and save-flags parameters in that order, unchanged.
        return canvas.saveLayerAlpha(convert(rectF), i, i1);
    }

    @Override
    public int saveLayerAlpha(float l, float t, float l1, float t1, int i, int i1) {
        return canvas.saveLayerAlpha(l, t, l1, t1, i, i1);
    }

    @Override
    public void restore() {
        canvas.restore();
    }

    @Override
    public int getSaveCount() {
        return canvas.getSaveCount();
    }

    @Override
    public void restoreToCount(int i) {
        // Pops saves until the save count equals i; Android throws IllegalArgumentException when i
        // is below 1.
        canvas.restoreToCount(i);
    }

    @Override
    public void translate(float x, float y) {
        canvas.translate(x, y);
    }

    @Override
    public void scale(float kx, float ky) {
        canvas.scale(kx, ky);
    }

    @Override
    public void scale(float kx, float ky, float px, float py) {
        throw new NotYetImplementedException();
    }

    @Override
    public void rotate(float degrees) {
        canvas.rotate(degrees);
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        // Android canvas calls pre-concatenate, so the last translate acts on points first: the
        // pivot is moved to the origin, rotated, then moved back. With pivot (10, 10) and 90
        // degrees, (20, 10) becomes (10, 0), then (0, 10), then (10, 20), while (10, 10) stays
        // put. Swapping the two translates would rotate about (-10, -10) instead.
        translate(px, py);
        rotate(degrees);
        translate(-px, -py);
    }

    @Override
    public void skew(float kx, float ky) {
        canvas.skew(kx, ky);
    }

    @Override
    public void concat(WDMatrix matrix) {
        // Pre-multiplies the current transform by the given AWDMatrix, so it acts on drawing
        // coordinates before the existing transform.
        canvas.concat(get(matrix));
    }

    @Override
    public void setMatrix(WDMatrix matrix) {
        // Replaces the current transform outright, discarding earlier translate, scale, rotate and
        // concat calls.
        canvas.setMatrix(get(matrix));
    }

    @Deprecated
    @Override
    public void getMatrix(WDMatrix ctm) {
        // Writes the current transform into ctm's own Android matrix, filling the caller's object
        // in place.
        canvas.getMatrix(get(ctm));
    }

    @Deprecated
    @Override
    public WDMatrix getMatrix() {
        // The AWDMatrix constructor copies the nine values into its own Matrix, so changing the
        // returned object leaves the canvas transform alone; setMatrix applies such changes.
        return new AWDMatrix(canvas.getMatrix());
    }

    @Override
    public boolean clipRect(de.brilaro.core.graphics.RectF rect) {
        // Intersects the clip with the copied rectangle and returns whether the resulting clip is
        // non-empty.
        return canvas.clipRect(convert(rect));
    }

    @Override
    public boolean clipRect(de.brilaro.core.graphics.Rect rect) {
        return canvas.clipRect(convert(rect));
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        return canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        return canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean getClipBounds(de.brilaro.core.graphics.Rect bounds) {
        // The incoming edges only seed the temporary Rect; Android overwrites them with the clip
        // bounds in canvas coordinates.
        Rect r = convert(bounds);
        // False means the current clip is empty.
        boolean res = canvas.getClipBounds(r);
        // Copied back field by field because convert made a separate object the caller cannot see.
        bounds.left = r.left;
        bounds.top = r.top;
        bounds.right = r.right;
        bounds.bottom = r.bottom;
        return res;
    }

    @Override
    public de.brilaro.core.graphics.Rect getClipBounds() {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawARGB(int a, int r, int g, int b) {
        // Each channel runs from 0 to 255, and unlike drawRGB the alpha is taken from the caller.
        canvas.drawARGB(a, r, g, b);
    }

    @Override
    public void drawColor(int pixel) {
        // Takes a packed ARGB int, for example 0xFF00FF00 for opaque green, and fills the clip
        // with it.
        canvas.drawColor(pixel);
    }

    @Override
    public void drawColor(int c, PorterDuff.Mode mode) {

        android.graphics.PorterDuff.Mode dMode;
        // Selects the Android mode by the WD mode's numeric code rather than by enum identity,
        // taking the Android constant of the same name; code 3, for example, selects SRC_OVER.
        // Codes outside 0 to 17 reach the default branch and throw, so a new WD mode needs its own
        // case here.
        switch (mode.nativeInt) {
            case 0:
                dMode = android.graphics.PorterDuff.Mode.CLEAR;
                break;
            case 1:
                dMode = android.graphics.PorterDuff.Mode.SRC;
                break;
            case 2:
                dMode = android.graphics.PorterDuff.Mode.DST;
                break;
            case 3:
                dMode = android.graphics.PorterDuff.Mode.SRC_OVER;
                break;
            case 4:
                dMode = android.graphics.PorterDuff.Mode.DST_OVER;
                break;
            case 5:
                dMode = android.graphics.PorterDuff.Mode.SRC_IN;
                break;
            case 6:
                dMode = android.graphics.PorterDuff.Mode.DST_IN;
                break;
            case 7:
                dMode = android.graphics.PorterDuff.Mode.SRC_OUT;
                break;
            case 8:
                dMode = android.graphics.PorterDuff.Mode.DST_OUT;
                break;
            case 9:
                dMode = android.graphics.PorterDuff.Mode.SRC_ATOP;
                break;
            case 10:
                dMode = android.graphics.PorterDuff.Mode.DST_ATOP;
                break;
            case 11:
                dMode = android.graphics.PorterDuff.Mode.XOR;
                break;
            case 12:
                dMode = android.graphics.PorterDuff.Mode.DARKEN;
                break;
            case 13:
                dMode = android.graphics.PorterDuff.Mode.LIGHTEN;
                break;
            case 14:
                dMode = android.graphics.PorterDuff.Mode.MULTIPLY;
                break;
            case 15:
                dMode = android.graphics.PorterDuff.Mode.SCREEN;
                break;
            case 16:
                dMode = android.graphics.PorterDuff.Mode.ADD;
                break;
            case 17:
                dMode = android.graphics.PorterDuff.Mode.OVERLAY;
                break;
            default:
                throw new NotYetImplementedException("" + c);

        }
        // Blends the colour over the whole clip with the chosen mode; CLEAR, for example, erases
        // the clip to transparent.
        canvas.drawColor(c, dMode);
    }

    @Override
    public void drawPaint(WDPaint paint) {
        // Fills the entire clip with the paint, including any shader it carries.
        canvas.drawPaint(get(paint));
    }

    @Override
    public void drawPoints(float[] pts, int offset, int count, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawPoints(float[] pts, WDPaint paint) {
        // Points come as x,y pairs, so an array of 6 floats draws 3 points.
        canvas.drawPoints(pts, get(paint));
    }

    @Override
    public void drawPoint(float x, float y, WDPaint paint) {
        canvas.drawPoint(x, y, get(paint));
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, WDPaint paint) {
        canvas.drawLine(startX, startY, stopX, stopY, get(paint));
    }

    @Override
    public void drawLines(float[] pts, int offset, int count, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawLines(float[] pts, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawRect(de.brilaro.core.graphics.RectF rectF, WDPaint paint) {
        // Both rectangle overloads copy their rect first; the float overload below forwards the
        // edges without allocating.
        canvas.drawRect(convert(rectF), get(paint));
    }

    @Override
    public void drawRect(de.brilaro.core.graphics.Rect rect, WDPaint paint) {
        canvas.drawRect(convert(rect), get(paint));
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, WDPaint paint) {
        canvas.drawRect(left, top, right, bottom, get(paint));

    }

    @Override
    public void drawOval(de.brilaro.core.graphics.RectF rectF, WDPaint paint) {
        canvas.drawOval(convert(rectF), get(paint));
    }

    @Override
    public void drawCircle(float destX, float destY, float radius, WDPaint paint) {
        canvas.drawCircle(destX, destY, radius, get(paint));
    }

    @Override
    public void drawArc(de.brilaro.core.graphics.RectF rectF, float startAngle, float sweepAngle, boolean useCenter, WDPaint paint) {
        // Angles are in degrees, clockwise from the positive x axis as Android draws them;
        // useCenter closes the arc through the oval's centre into a wedge.
        canvas.drawArc(convert(rectF), startAngle, sweepAngle, useCenter, get(paint));
    }

    @Override
    public void drawRoundRect(de.brilaro.core.graphics.RectF rectF, float rx, float ry, WDPaint paint) {
        // rx and ry are the corner radii along x and y.
        canvas.drawRoundRect(convert(rectF), rx, ry, get(paint));
    }

    @Override
    public void drawPatch(WDBitmap nineInterpolatedMappedBitmap, byte[] chunks, de.brilaro.core.graphics.RectF rectF, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawBitmap(WDBitmap src, float left, float top, WDPaint paint) {
        // Draws the bitmap unscaled with its top-left corner at (left, top) in current canvas
        // coordinates.
        canvas.drawBitmap(get(src), left, top, get(paint));
    }

    @Override
    public void drawBitmap(WDBitmap src, de.brilaro.core.graphics.Rect srcR, de.brilaro.core.graphics.RectF rectF, WDPaint paint) {
        // Scales the srcR part of the bitmap to fill rectF; both rects are copied before the call.
        canvas.drawBitmap(get(src), convert(srcR), convert(rectF), get(paint));
    }

    @Override
    public void drawBitmap(WDBitmap src, de.brilaro.core.graphics.Rect srcR, de.brilaro.core.graphics.Rect dstR, WDPaint paint) {
        canvas.drawBitmap(get(src), convert(srcR), convert(dstR), get(paint));
    }

    @Override
    public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int width, int height, boolean b, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean b, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawBitmapMesh(WDBitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawText(String text, float x, float y, WDPaint paint) {
        // y is the text baseline, not its top edge, and x is placed according to the paint's text
        // alignment.
        canvas.drawText(text, x, y, get(paint));
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, int dir, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, int dir, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Deprecated
    @Override
    public void drawPosText(char[] text, int index, int count, float[] pos, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Deprecated
    @Override
    public void drawPosText(String text, float[] pos, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public Object getPlatformDelegate() {
        // Exposes the wrapped Canvas itself; saves, transforms or clips made through it are seen
        // by this wrapper too.
        return canvas;
    }

    @Override
    public void drawPath(WDPath path, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public boolean clipPath(WDPath path) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawTextOnPath(String text, WDPath path, float hOffset, float vOffset, WDPaint paint) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawPicture(WDPicture picture) {
        throw new NotYetImplementedException();
    }

    @Override
    public void drawTextOnPath(char[] text, int index, int count, WDPath path, float hOffset, float vOffset, WDPaint paint) {
        throw new NotYetImplementedException();
    }
}
