/*
 * Displays a bitmap that is rendered off the UI thread and cached, keyed by the DrawFuns hash for
 * the current bounds size. On each draw the hash for the current width and height is compared with
 * mRendererHash. On a mismatch the old bitmap is dropped, a worker renders through
 * CachedRenderable, and the progress drawable is shown. When the worker stores the bitmap it
 * invalidates on the main thread, and the next draw scales the bitmap into the bounds. mBitmap,
 * mRendererHash and mRenderException are shared with the worker and guarded by this instance's
 * monitor, and destroy interrupts the worker and releases the bitmap.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidGraphics;

public class CachedDrawable extends Drawable {

    /**
     * hashCode must differ whenever draw would produce a different image for that size. It is both
     * the in-memory key and the disk cache file name inside CachedRenderable.
     */
    public interface DrawFuns {
        int hashCode(int width, int height);

        Bitmap draw(int width, int height) throws InterruptedException, CachedRenderable.RenderException;
    }

    DrawFuns mDrawFuns;
    Paint mBitmapPaint;
    Context mContext;
    Drawable mProgressDrawable;
    /**
     * Hash of the render that is displayed or in flight. A worker result is kept only if its hash
     * still equals this value.
     */
    int mRendererHash;
    Bitmap mBitmap;
    Thread mWorker;
    ThreadGroup mThreads;
    /**
     * Forwards the progress drawable's animation invalidations and scheduling to this drawable, so
     * the host view keeps redrawing the spinner.
     */
    Drawable.Callback mProgressCallback = new Callback() {
        @Override
        public void invalidateDrawable(@NonNull Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
            unscheduleSelf(what);
        }
    };
    CachedRenderable.RenderException mRenderException;
    Runnable mOnBitmapReady;
    /**
     * Makes mOnBitmapReady run once per new hash. It is reset each time a new render is requested.
     */
    boolean mCallOnBitmapReady = true;
    /**
     * Reused on every draw together with mSourceRect, so a redraw of an unchanged bitmap allocates
     * no new matrix.
     */
    IMatrix mMatrix = AndroidGraphics.getInstance().createMatrix();
    RectF mSourceRect = new RectF();

    /**
     * Installs a large themed circular spinner by default. The thread group collects this
     * drawable's worker threads.
     */
    public CachedDrawable(Context context, DrawFuns funs) {
        mDrawFuns = funs;
        mBitmapPaint = new Paint();
        mContext = context;
        CircularProgressDrawable cField = UtilDrawable.createThemedCircularProgress(mContext);
        cField.setStyle(CircularProgressDrawable.LARGE);
        setProgressDrawable(cField);
        mThreads = new ThreadGroup(getClass().getName());

    }

    /**
     * Stops the previous spinner before replacing it, so the old one does not keep animating with
     * a callback into this drawable.
     */
    public void setProgressDrawable(Drawable progressDrawable) {
        stopProgress();
        mProgressDrawable = progressDrawable;
        if (mProgressDrawable != null) {
            mProgressDrawable.setCallback(mProgressCallback);
        }

    }

    public void setOnBitmapReady(Runnable onBitmapReady) {
        mOnBitmapReady = onBitmapReady;
    }

    /**
     * Keeps the spinner on the same area as the bitmap. Both setBounds overloads forward for this
     * reason.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        if (mProgressDrawable != null) {
            mProgressDrawable.setBounds(left, top, right, bottom);
        }
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        if (mProgressDrawable != null) {
            mProgressDrawable.setBounds(bounds);
        }
        super.setBounds(bounds);
    }

    /**
     * Synchronized so that reading mBitmap and mRendererHash cannot interleave with the worker
     * installing a result.
     */
    @Override
    public synchronized void draw(@NonNull final Canvas canvas) {
        if (mDrawFuns == null) return;
        // A render failure stored by the worker is logged once on the next draw, then cleared.
        if (mRenderException != null) {
            Log.e(getClass(), mRenderException);
            mRenderException = null;
        }
        final Rect rect = getBounds();

        // The size is part of the hash, so a resize leads into the else branch and starts a new
        // render at the new size.
        int hashCode = mDrawFuns.hashCode(rect.width(), rect.height());
        if (hashCode == mRendererHash) {
            // we are ready and just display the bitmap
            if (mBitmap != null) {
                if (mCallOnBitmapReady) {
                    if (mOnBitmapReady != null) {
                        mOnBitmapReady.run();
                    }
                    mCallOnBitmapReady = false;
                }
                stopProgress();
                // Fills mMatrix with a transform that maps the bitmap's dimensions onto the
                // bounds' dimensions, centred on both axes, in coordinates local to the bounds.
                Scale.scaleToFitInside(rect.width(), rect.height()).applicationMatrix(
                        mMatrix,
                        mSourceRect,
                        new Dimension(mBitmap.getWidth(), mBitmap.getHeight()),
                        java.util.EnumSet.copyOf(Gravity.CENTER()),
                        new Dimension(rect.width(), rect.height()),
                        java.util.EnumSet.copyOf(Gravity.CENTER())
                );
                int saveCount = canvas.save();
                // The matrix works in bounds-local coordinates, so the canvas is moved to the
                // bounds origin first. Restoring to saveCount undoes the translate for later
                // drawing on the same canvas.
                canvas.translate(rect.left, rect.top);
                canvas.drawBitmap(mBitmap, AndroidGraphics.getInstance().convertMatrix(mMatrix), mBitmapPaint);
                canvas.restoreToCount(saveCount);

            } else {
                if (mProgressDrawable != null) {
                    mProgressDrawable.draw(canvas);
                }
            }
        } else {
            // The old bitmap is recycled at once under the lock, so a late worker result for the
            // old hash fails the hash check and is recycled as well.
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            mCallOnBitmapReady = true;
            mRendererHash = hashCode;
            mRenderException = null;
            final int width = rect.width();
            final int height = rect.height();
            // The returned thread is kept so that the next switch and destroy can reach the
            // current worker.
            mWorker = ThreadUtils.switchThread(mThreads, mWorker, () -> {
                // The size is captured when hashed, so the render uses the same size as the key.
                CachedRenderable r = new CachedRenderable(mContext, hashCode, () -> mDrawFuns.draw(width, height));

                // this invocation blocks maximum 4 threads from the CachedRenderable concurrent execution pool
                try {
                    // Blocks until the disk cache or DrawFuns returns a bitmap. An
                    // InterruptedException ends the worker without storing anything.
                    Bitmap b = r.render();
                    synchronized (CachedDrawable.this) {
                        // A result that finishes after a newer size was requested is recycled
                        // instead of shown. invalidateSelf is posted to the main thread because
                        // the host redraw must run there.
                        if (hashCode == mRendererHash) {
                            // The inequality check avoids recycling the bitmap that is about to be
                            // installed.
                            if (mBitmap != null && mBitmap != b) {
                                mBitmap.recycle();
                            }
                            mBitmap = b;
                            main.run(() -> invalidateSelf());
                        } else if (b != null) {
                            b.recycle();
                        }
                    }
                } catch (InterruptedException e) {

                } catch (CachedRenderable.RenderException e) {
                    synchronized (CachedDrawable.this) {
                        // The error is stored under the lock and reported by the next draw, which
                        // the posted invalidation triggers.
                        mRenderException = e;
                    }
                    main.run(() -> invalidateSelf());
                }
            });
            // The spinner runs until the next draw finds the bitmap and calls stopProgress.
            startProgress();
        }
    }

    /**
     * Only a CircularProgressDrawable is animated. Any other progress drawable is just drawn as
     * is, and invalidateSelf requests a redraw either way.
     */
    protected void startProgress() {
        if (mProgressDrawable != null) {
            if (mProgressDrawable instanceof CircularProgressDrawable) {
                ((CircularProgressDrawable) mProgressDrawable).start();
            }
        }
        invalidateSelf();
    }

    protected void stopProgress() {
        if (mProgressDrawable != null) {
            if (mProgressDrawable instanceof CircularProgressDrawable) {
                ((CircularProgressDrawable) mProgressDrawable).stop();
            }
        }
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mBitmapPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mBitmapPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the fitted bitmap may leave parts of the bounds uncovered, and
        // because setAlpha can make it transparent.
        return PixelFormat.TRANSLUCENT;
    }


    /**
     * Resetting mRendererHash to 0 makes the next draw with a nonzero hash start a fresh render.
     * The finally block runs the cleanup even if interrupt throws.
     */
    public void destroy() {
        try {
            if (mWorker != null) {
                mWorker.interrupt();
            }
        } finally {
            mRendererHash = 0;
            // The lock keeps a worker from installing a bitmap between reading and clearing
            // mBitmap.
            synchronized (this) {
                Bitmap b = mBitmap;
                mBitmap = null;
                if (b != null) {
                    b.recycle();
                }
            }
            stopProgress();
        }
    }
}
