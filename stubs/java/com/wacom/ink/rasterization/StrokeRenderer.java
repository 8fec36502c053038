/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.rasterization.StrokeRenderer: rasterizes
 * a path of (x, y, width) points into its own stroke layer (discs joined by lines) and blends that onto other
 * layers. The updated area is the bounds of what was drawn since the last reset.
 */
package com.wacom.ink.rasterization;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.nio.FloatBuffer;

public class StrokeRenderer {
    private final InkCanvas mCanvas;
    private final int mStride;
    private final Layer mStroke;
    private final Layer mPrelim;
    private StrokePaint mPaint;
    private final RectF mUpdated = new RectF();
    private boolean mDisposed;

    public StrokeRenderer(InkCanvas canvas, StrokePaint paint, int stride, int width, int height) {
        mCanvas = canvas;
        mPaint = paint;
        mStride = stride;
        mStroke = new Layer(width, height, false);
        mPrelim = new Layer(width, height, false);
    }

    public void setStrokePaint(StrokePaint paint) {
        mPaint = paint;
    }

    public void reset() {
        mStroke.mBitmap.eraseColor(0);
        mPrelim.mBitmap.eraseColor(0);
        mUpdated.setEmpty();
    }

    /**
     * @param position the first float of the points to draw
     * @param size     the number of floats to draw
     */
    public void drawPoints(FloatBuffer points, int position, int size, boolean endStroke) {
        draw(mStroke, points, position, size);
    }

    public void drawPrelimPoints(FloatBuffer points, int position, int size) {
        mPrelim.mBitmap.eraseColor(0);
        draw(mPrelim, points, position, size);
    }

    private void draw(Layer layer, FloatBuffer points, int position, int size) {
        if (points == null || size < mStride) {
            return;
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(mPaint.getColor());
        p.setStrokeCap(Paint.Cap.ROUND);
        Canvas c = new Canvas(layer.mBitmap);
        float px = Float.NaN, py = 0;
        for (int i = position; i + mStride <= position + size; i += mStride) {
            float x = points.get(i), y = points.get(i + 1);
            float w = !Float.isNaN(mPaint.getWidth()) ? mPaint.getWidth() : (mStride > 2 ? points.get(i + 2) : 1f);
            c.drawCircle(x, y, w / 2f, p);
            if (!Float.isNaN(px)) {
                p.setStrokeWidth(w);
                c.drawLine(px, py, x, y, p);
            }
            px = x;
            py = y;
            RectF r = new RectF(x - w / 2f, y - w / 2f, x + w / 2f, y + w / 2f);
            if (mUpdated.isEmpty()) mUpdated.set(r);
            else mUpdated.union(r);
        }
    }

    public RectF getStrokeUpdatedArea() {
        return new RectF(mUpdated);
    }

    public void blendStroke(Layer target, BlendMode mode) {
        blend(target, mode, null);
    }

    public void blendStrokeUpdatedArea(Layer target, BlendMode mode) {
        blend(target, mode, mUpdated);
    }

    private void blend(Layer target, BlendMode mode, RectF clip) {
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(mode.mMode));
        Canvas c = new Canvas(target.mBitmap);
        if (clip != null && !clip.isEmpty()) {
            c.clipRect(clip);
        }
        c.drawBitmap(mStroke.mBitmap, 0, 0, p);
        c.drawBitmap(mPrelim.mBitmap, 0, 0, p);
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    public void dispose() {
        mDisposed = true;
        mStroke.dispose();
        mPrelim.dispose();
    }
}
