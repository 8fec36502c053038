/*
 * Adapts ICanvas to an android.graphics.Canvas, converting each argument before forwarding it.
 * Rectangles and matrices go through local helpers or AndroidMatrix, bitmaps through
 * AndroidBitmap, paints through AndroidPaint, and modes by enum name. The wrapped canvas is the
 * only shared state: every call draws into it directly, and destroy only marks this wrapper
 * without touching the canvas.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Region;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

/**
 * {@link ICanvas} over an android.graphics.Canvas.
 */
public class AndroidCanvas implements ICanvas {
    /**
     * Every operation forwards to this canvas. getDelegate exposes it, so callers can change its
     * state behind the wrapper.
     */
    private final Canvas mCanvas;
    /**
     * Only a flag: setting it neither releases the canvas nor stops later calls from drawing.
     */
    private boolean mDestroyed;

    public AndroidCanvas(Canvas canvas) {
        mCanvas = canvas;
    }

    /**
     * A canvas drawing into the given bitmap.
     */
    public AndroidCanvas(Bitmap bitmap) {
        // A new Canvas is created around the bitmap for this wrapper.
        this(new Canvas(bitmap));
    }

    public Canvas getDelegate() {
        return mCanvas;
    }

    private static android.graphics.Rect toAndroid(Rect r) {
        // Copies the four int edges into a new Android Rect. Null stays null, so an optional
        // source rectangle passes straight through.
        return r == null ? null : new android.graphics.Rect(r.left, r.top, r.right, r.bottom);
    }

    private static Bitmap toAndroid(IBitmap bitmap) {
        // Converts through AndroidBitmap.createAndroidBitmap and takes the platform bitmap from
        // the result.
        return AndroidBitmap.createAndroidBitmap(bitmap).getDelegate();
    }

    private static Paint paint(IPaint paint) {
        return AndroidPaint.toAndroid(paint);
    }

    /**
     * Takes an Android Paint directly and is not part of ICanvas, unlike the IPaint methods below.
     */
    public void drawPaint(Paint paint) {
        mCanvas.drawPaint(paint);
    }

    /**
     * Size of the wrapped canvas, read on every call.
     */
    public int getWidth() {
        return mCanvas.getWidth();
    }

    public int getHeight() {
        return mCanvas.getHeight();
    }

    @Override
    public IGraphics getGraphics() {
        // Returns the shared AndroidGraphics instance rather than one per canvas.
        return AndroidGraphics.getInstance();
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }

    @Override
    public void translate(float dx, float dy) {
        mCanvas.translate(dx, dy);
    }

    @Override
    public void rotate(float degrees) {
        mCanvas.rotate(degrees);
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        mCanvas.rotate(degrees, px, py);
    }

    @Override
    public void drawText(String text, float x, float y, IPaint paint) {
        mCanvas.drawText(text, x, y, paint(paint));
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, IPaint paint) {
        mCanvas.drawLine(startX, startY, stopX, stopY, paint(paint));
    }

    @Override
    public void concat(IMatrix matrix) {
        // The IMatrix is converted by AndroidMatrix before concatenation.
        mCanvas.concat(AndroidMatrix.toAndroid(matrix));
    }

    @Override
    public void drawBitmap(IBitmap bitmap, Rect src, RectF dst, IPaint paint) {
        // Mixed conversion: the source Rect goes through the local helper and the RectF
        // destination through AndroidMatrix.
        mCanvas.drawBitmap(toAndroid(bitmap), toAndroid(src), AndroidMatrix.toAndroid(dst), paint(paint));
    }

    @Override
    public void drawBitmap(IBitmap bitmap, Rect src, Rect dst, IPaint paint) {
        mCanvas.drawBitmap(toAndroid(bitmap), toAndroid(src), toAndroid(dst), paint(paint));
    }

    @Override
    public void drawBitmap(IBitmap bitmap, float left, float top, IPaint paint) {
        mCanvas.drawBitmap(toAndroid(bitmap), left, top, paint(paint));
    }

    @Override
    public void drawBitmap(IBitmap bitmap, IMatrix matrix, IPaint paint) {
        mCanvas.drawBitmap(toAndroid(bitmap), AndroidMatrix.toAndroid(matrix), paint(paint));
    }

    @Override
    public int save() {
        return mCanvas.save();
    }

    @Override
    public void restore() {
        mCanvas.restore();
    }

    @Override
    public void scale(float sx, float sy) {
        mCanvas.scale(sx, sy);
    }

    @Override
    public void scale(float sx, float sy, float px, float py) {
        mCanvas.scale(sx, sy, px, py);
    }

    @Override
    public void drawColor(int color) {
        mCanvas.drawColor(color);
    }

    @Override
    public void drawColor(int color, IXfermode.Mode mode) {
        // Matches by constant name. The IXfermode mode's name must exist in android
        // PorterDuff.Mode, or valueOf throws IllegalArgumentException.
        mCanvas.drawColor(color, PorterDuff.Mode.valueOf(mode.name()));
    }

    @Override
    public void drawRect(RectF rectf, IPaint paint) {
        mCanvas.drawRect(AndroidMatrix.toAndroid(rectf), paint(paint));
    }

    @Override
    public void drawRect(Rect rect, IPaint paint) {
        mCanvas.drawRect(toAndroid(rect), paint(paint));
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, IPaint paint) {
        mCanvas.drawRect(left, top, right, bottom, paint(paint));
    }

    @Override
    public void clipRect(RectF rect) {
        mCanvas.clipRect(AndroidMatrix.toAndroid(rect));
    }

    @Override
    public void clipRect(RectF rect, boolean doAA) {
        // doAA is ignored, so the clip is the same as without it.
        mCanvas.clipRect(AndroidMatrix.toAndroid(rect));
    }

    @Override
    public void clipRect(float left, float top, float right, float bottom) {
        mCanvas.clipRect(left, top, right, bottom);
    }

    @Override
    public void clipRect(float left, float top, float right, float bottom, IRegion.Op op) {
        // Example: DIFFERENCE with 0, 0, 10, 10 removes that square from the clip through
        // clipOutRect instead of an Op argument.
        switch (op) {
            case INTERSECT:
                mCanvas.clipRect(left, top, right, bottom);
                break;
            case DIFFERENCE:
                mCanvas.clipOutRect(left, top, right, bottom);
                break;
            // Any other op is mapped by name to Region.Op, so its name must exist there.
            default:
                // only intersect and difference are supported by newer platforms
                mCanvas.clipRect(left, top, right, bottom, Region.Op.valueOf(op.name()));
        }
    }

    @Override
    public void clipRect(float left, float top, float right, float bottom, IRegion.Op op, boolean antialias) {
        // The antialias flag has no effect; the op alone decides the clip.
        clipRect(left, top, right, bottom, op);
    }

    @Override
    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, IPaint paint) {
        mCanvas.drawArc(AndroidMatrix.toAndroid(oval), startAngle, sweepAngle, useCenter, paint(paint));
    }

    @Override
    public void drawPath(IPath path, IPaint paint) {
        // Expects a path made by AndroidGraphics; any other IPath implementation fails the cast
        // with a ClassCastException.
        mCanvas.drawPath(((AndroidGraphics.AndroidPath) path).getDelegate(), paint(paint));
    }

    @Override
    public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, IPaint paint) {
        mCanvas.drawRoundRect(left, top, right, bottom, rx, ry, paint(paint));
    }

    @Override
    public void drawRoundRect(RectF oval, float rx, float ry, IPaint paint) {
        mCanvas.drawRoundRect(AndroidMatrix.toAndroid(oval), rx, ry, paint(paint));
    }

    @Override
    public IMatrix getMatrix() {
        // Reads into a fresh Matrix and wraps it, so changing the returned matrix does not move
        // the canvas until it is passed to setMatrix.
        Matrix m = new Matrix();
        mCanvas.getMatrix(m);
        return new AndroidMatrix(m);
    }

    @Override
    public void setMatrix(IMatrix matrix) {
        mCanvas.setMatrix(AndroidMatrix.toAndroid(matrix));
    }

    @Override
    public void flush() {
        // an android canvas draws immediately
    }
}
