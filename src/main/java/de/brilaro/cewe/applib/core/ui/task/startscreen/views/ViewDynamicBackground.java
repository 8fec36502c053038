/*
 * Sets a radial gradient as this layout's background, with the color sampled from a bitmap.
 * setBackgroundGradientAsync interrupts the previous task and starts a background task. That task
 * averages the center of the bitmap, then posts the gradient to the UI thread. A FlatLock is held
 * from sampling until the UI thread has applied the gradient, so successive runs cannot overlap.
 * createGradientDrawable recomputes the gradient radius from the canvas size on every draw.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.core.lang.NotYetImplementedException;

import javax.annotation.Nullable;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;

public class ViewDynamicBackground extends RelativeLayout {
    /**
     * Starts as an already finished task, so the first interrupt has a target.
     */
    private Task<Integer> mSetBackgroundTask = Task.create(Result.ok(1));
    private FlatLock mSetBackgroundLock = new FlatLock();

    public ViewDynamicBackground(Context context) {
        super(context);
    }

    /**
     * The method is synchronized so that interrupting the old task and replacing it happen
     * together for concurrent callers.
     */
    public synchronized void setBackgroundGradientAsync(final IBitmap bitmap) throws InterruptedException {
        mSetBackgroundTask.interrupt();
        mSetBackgroundTask = Task.create(Exec.inBackground(), () -> {
            try {
                // If the task is interrupted while waiting for the lock, it never holds the lock
                // and so returns without unlocking.
                mSetBackgroundLock.lock();
            } catch (InterruptedException ex) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }

            int color;
            try {
                color = computeBackgroundColor(bitmap, null);
            } catch (Throwable t) {
                // Every exit before the post releases the lock itself; once posted, the UI-thread
                // runnable takes over the release.
                mSetBackgroundLock.unlock();
                throw t;
            }
            // A task interrupted during sampling drops its color instead of applying a stale one.
            if (Thread.currentThread().isInterrupted()) {
                mSetBackgroundLock.unlock();
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }

            // the lock is released on the UI thread once the background is applied
            post(() -> {
                try {
                    int probablyTranslucent = Color.argb(51, 255, 255, 255);
                    // The gradient runs from translucent white to the sampled color at alpha 51,
                    // and the sampled alpha is dropped. For example, 0xFF3366CC becomes argb(51,
                    // 0x33, 0x66, 0xCC).
                    setBackgroundGradient(probablyTranslucent, Color.argb(51, Color.red(color), Color.green(color), Color.blue(color)));
                } finally {
                    mSetBackgroundLock.unlock();
                }
            });

            return Result.ok(color);
        });

    }

    public void setBackgroundGradient(int startColor, int endColor) {
        setBackgroundGradient(GradientFit.FIT_MIN, startColor, endColor);
    }

    public void setBackgroundGradient(@Nullable GradientFit fit, int startColor, int endColor) {
        setBackgroundDrawable(createGradientDrawable(fit, startColor, endColor));
    }

    /**
     * On every draw, the radius is recomputed from the canvas size using fit. For a 1080x1920
     * canvas, FIT_MIN gives 1080 and FIT_MAX gives 1920. The radial gradient goes from startColor
     * at the center to endColor at that radius.
     */
    public static GradientDrawable createGradientDrawable(final GradientFit fit, int startColor, int endColor) {
        GradientDrawable back = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{startColor, endColor}) {
            @Override
            public void draw(Canvas canvas) {
                int w = canvas.getWidth();
                int h = canvas.getHeight();
                int base = 0;
                switch (fit) {
                    case FIT_X:
                        base = w;
                        break;
                    case FIT_MIN:
                        base = Math.min(w, h);
                        break;
                    case FIT_MAX:
                        base = Math.max(w, h);
                        break;
                    case FIT_Y:
                        base = h;
                        break;
                }
                setGradientRadius(base);
                super.draw(canvas);
            }
        };
        back.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        return back;
    }


    public enum GradientFit {
        FIT_MAX,
        FIT_MIN,
        FIT_X,
        FIT_Y
    }

    /**
     * Without an area, the average covers a centered box at most 100 px per side, using half the
     * bitmap size when that is smaller. A 400x300 bitmap samples (150,100)-(250,200), and a 60x40
     * bitmap samples (15,10)-(45,30).
     */
    public static int computeBackgroundColor(IBitmap bitmap, @Nullable Rect area) {
        if (area == null) {
            int x = bitmap.getWidth() / 2;
            int y = bitmap.getHeight() / 2;

            int dx = Math.min(100, bitmap.getWidth() / 2);
            int dy = Math.min(100, bitmap.getHeight() / 2);

            area = new Rect(x - (dx >> 1), y - (dy >> 1), x + (dx >> 1), y + (dy >> 1));
        }
        int[] tmp = new int[4];
        int averagePixel = 0;
        UtilBitmap.getAveragePixelValues(bitmap, area, tmp);
        // The averages in tmp are read in the bitmap's byte order: RGBA maps tmp[0] to red, BGRA
        // maps tmp[2] to red, and tmp[3] is alpha in both. Any other pixel format throws.
        switch (bitmap.getPixelFormat()) {
            case PM_RGBA_8888: {

                averagePixel = Color.argb(tmp[3], tmp[0], tmp[1], tmp[2]);

            }
            break;
            case PM_BGRA_8888: {
                averagePixel = Color.argb(tmp[3], tmp[2], tmp[1], tmp[0]);

            }
            break;
            default:
                throw new NotYetImplementedException("Unknown pixel format");
        }
        return averagePixel;
    }
}
