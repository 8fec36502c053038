/*
 * A square view that draws a loading bitmap until a real bitmap is either set directly or
 * delivered by a future, scaling whichever it draws to fit and centring it. setBitmap with a
 * future cancels any earlier future and registers one shared callback that converts the result to
 * an Android bitmap and redraws from whichever thread it runs on. The side length comes from the
 * width, or from the height after setHeightAsBaseSize, and can be capped by setMaxSize.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.brilaro.wdg.IBitmap;

import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.concurrent.CancellationException;

@Deprecated
public class ViewBitmapCenterInsideQuadratic extends View {
    private final Bitmap mBitmapLoading;
    /**
     * Any value of zero or below, including the initial -1, means there is no cap.
     */
    private int maxSize = -1;
    private boolean mShowDragging;
    private Paint mPaintLoading;
    private Bitmap mBitmapCurrent;
    private ListenableFuture<IBitmap> mBitmapFuture;
    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mPosX;
    private int mPosY;
    private int mBitmapLoadingX;
    private int mBitmapLoadingY;
    private boolean mUseHeight = false;
    private boolean mIsLoading = true;
    /**
     * One callback shared by every future: cancellations are ignored silently, other failures are
     * printed, and in both cases the loading image stays on screen.
     */
    private FutureCallback<IBitmap> mCallback = new FutureCallback<IBitmap>() {
        @Override
        public void onFailure(Throwable throwable) {
            if(throwable.getClass()==CancellationException.class){
                return;
            }
            throwable.printStackTrace();

        }

        @Override
        public void onSuccess(IBitmap iBitmap) {
            // A null result leaves the loading image in place.
            if (iBitmap == null) {
                return;
            }
            mBitmapCurrent = AndroidBitmap.createAndroidBitmap(iBitmap).unwrap();
            mIsLoading = false;

            // invalidate may only be called on the UI thread, so postInvalidate is used when the
            // future completes on another thread.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }
    };

    public ViewBitmapCenterInsideQuadratic(Context context, Bitmap bitmapLoading) {
        super(context);
        setWillNotDraw(false);

        mBitmapLoading = bitmapLoading;

        mPaintLoading = new Paint();
        mPaintLoading.setAlpha(170);

    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setHeightAsBaseSize() {
        mUseHeight = true;
    }

    /**
     * The measure mode is ignored and only the size is used. Example without setHeightAsBaseSize:
     * a width of 500 with maxSize 300 gives 300x300, while a width of 200 gives 200x200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        int sizeX = MeasureSpec.getSize(widthMeasureSpec);
        int sizeY = MeasureSpec.getSize(heightMeasureSpec);
        if (mUseHeight) {
            if (maxSize <= 0 || sizeY < maxSize) {
                setMeasuredDimension(sizeY, sizeY);
            } else {
                setMeasuredDimension(maxSize, maxSize);
            }
        } else {
            if (maxSize <= 0 || sizeX < maxSize) {
                setMeasuredDimension(sizeX, sizeX);
            } else {
                setMeasuredDimension(maxSize, maxSize);
            }

        }

    }

    /**
     * The scale fits the width and is reduced to fit the height when needed. Example: a 200x100
     * view and a 400x100 bitmap give a scale of 0.5 and x=-100, y=0; scaling about (100,50) maps
     * the bitmap to 0..200 horizontally and 25..75 vertically.
     */
    protected void drawFitCenter(Canvas g, Bitmap bitmap) {
        float scale = getWidth() / (float) bitmap.getWidth();
        if (scale * bitmap.getHeight() > getHeight()) {
            scale = (getHeight() / (float) bitmap.getHeight());
        }
        g.save();
        int x = (getWidth() / 2 - bitmap.getWidth() / 2);
        int y = (getHeight() / 2 - bitmap.getHeight() / 2);
        g.scale(scale, scale, getWidth() / 2, getHeight() / 2);
        g.drawBitmap(bitmap, x, y, mPaint);
        g.restore();
    }

    @Override
    protected void onDraw(Canvas g) {

        if (mIsLoading || mBitmapCurrent == null) {
            drawFitCenter(g, mBitmapLoading);
        } else {
            drawFitCenter(g, mBitmapCurrent);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }

    /**
     * A directly set bitmap replaces any pending future, which is cancelled with interruption;
     * passing null shows the loading image again.
     */
    public synchronized void setBitmap(Bitmap bitmap) {
        mIsLoading = false;
        if (this.mBitmapFuture != null) {
            this.mBitmapFuture.cancel(true);
        }
        this.mBitmapFuture = null;

        this.mBitmapCurrent = bitmap;
        if (bitmap == null) {
            mIsLoading = true;
        }
        this.invalidate();
    }

    /**
     * The future must not be null. An earlier future is cancelled without interruption before the
     * new one is stored.
     */
    public synchronized void setBitmap(ListenableFuture<IBitmap> future) {
        mIsLoading = true;
        if (this.mBitmapFuture != null) {
            this.mBitmapFuture.cancel(false);
        }
        this.mBitmapFuture = future;
        this.mBitmapFuture.addCallback(this.mCallback);
        this.invalidate();
    }

    /**
     * Hands the bitmap over and drops this view's reference to it; mIsLoading stays false, so
     * onDraw falls back to the loading image because the current bitmap is now null.
     */
    public Bitmap getBitmapAndNullIt() {
        Bitmap rtn = mBitmapCurrent;
        mBitmapCurrent = null;
        return rtn;
    }

    /**
     * A redraw is requested only when the value actually changes.
     */
    public void showDragging(boolean show) {
        if (show == mShowDragging) {
            return;
        }
        mShowDragging = show;
        invalidate();

    }

    @Override
    public void setSelected(boolean selected) {
        if (selected == isSelected()) {
            return;
        }
        super.setSelected(selected);
        invalidate();
    }


}
