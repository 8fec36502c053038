/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.rasterization.InkCanvas: draws layers onto
 * a target layer. Layers are bitmaps composited on the CPU (no GL); the view layer is not shown on a surface.
 */
package com.wacom.ink.rasterization;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;

import com.wacom.ink.rendering.EGLRenderingContext;

public class InkCanvas {
    private Layer mTarget;
    private RectF mClip;
    private boolean mDisposed;

    protected InkCanvas() {
    }

    public static InkCanvas create() {
        return new InkCanvas();
    }

    /**
     * The surface and configuration are ignored, so nothing drawn reaches the screen. The SDK's
     * canvas renders into that surface through EGL.
     */
    public static InkCanvas create(SurfaceTexture surface, EGLRenderingContext.EGLConfiguration config) {
        return new InkCanvas();
    }

    public Layer createLayer(int width, int height) {
        return new Layer(width, height, false);
    }

    public Layer createViewLayer(int width, int height) {
        return new Layer(width, height, true);
    }

    public void setTarget(Layer layer) {
        mTarget = layer;
        mClip = null;
    }

    /**
     * Sets the target; drawing is clipped to the area (the stand-in draws whole layers, so the clip is only kept).
     */
    public void setTarget(Layer layer, RectF clip) {
        mTarget = layer;
        mClip = clip == null ? null : new RectF(clip);
    }

    public void drawLayer(Layer layer, BlendMode mode) {
        if (mTarget == null || layer == null || layer == mTarget) {
            return;
        }
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(mode.mMode));
        Canvas c = new Canvas(mTarget.mBitmap);
        if (mClip != null) {
            c.clipRect(mClip);
        }
        c.drawBitmap(layer.mBitmap, 0, 0, p);
    }

    public void clearLayer(Layer layer, int color) {
        layer.mBitmap.eraseColor(color);
    }

    public void clearLayer(Layer layer, RectF area, int color) {
        if (area == null) {
            clearLayer(layer, color);
            return;
        }
        Canvas c = new Canvas(layer.mBitmap);
        c.save();
        c.clipRect(area);
        c.drawColor(color, PorterDuff.Mode.SRC);
        c.restore();
    }

    public void loadBitmap(Layer layer, Bitmap bitmap, int filter, int wrap) {
        Canvas c = new Canvas(layer.mBitmap);
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        // The filter and wrap arguments are ignored, and the bitmap is always scaled to the layer
        // with bitmap filtering. The SDK applies them to the GL texture it loads.
        c.drawBitmap(bitmap, null, new Rect(0, 0, layer.getWidth(), layer.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    public void writePixels(Layer layer, Bitmap bitmap, int srcX, int srcY, int dstX, int dstY, int width, int height) {
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(layer.mBitmap).drawBitmap(bitmap, new Rect(srcX, srcY, srcX + width, srcY + height),
                new Rect(dstX, dstY, dstX + width, dstY + height), p);
    }

    /**
     * Would present the view layer on the surface; there is no surface in the stand-in.
     */
    public void invalidate() {
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    public void dispose() {
        mDisposed = true;
    }
}
