/*
 * Shows a bitmap loaded from a ListenableFuture in a view of fixed pixel size, and can be dragged
 * as a drag-and-drop source. The view has one of three modes: loading, ok or error. While loading
 * it draws a half-transparent placeholder centred in the view; on error it draws the error bitmap;
 * once ok it draws the decoded bitmap, cropped to the view's aspect ratio through the mSrc and
 * mDst rectangles. The shared callback can run on any thread, so it redraws with invalidate on the
 * main thread and postInvalidate elsewhere. Starting a new load cancels the previous future, and
 * detaching from the window cancels the pending one.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.concurrent.CancellationException;

@Deprecated
public class ViewImageFixedSize extends View implements DnDAbleView, IViewImageLazy {
    /**
     * Bitmap drawn in ok mode; it stays null until a load succeeds or setBitmap(IBitmap) is
     * called, and getBitmapAndNullIt clears it again.
     */
    private Bitmap mBitmapCurrent;
    private ListenableFuture<IBitmap> mBitmapFuture;
    private final int mFixedWidth;
    private final int mFixedHeight;
    private final Bitmap mBitmapLoading;
    private final Bitmap mBitmapError;
    protected Paint mPaintLoading;
    /**
     * Top-left corner that centres the placeholder; worked out once in the constructor from the
     * fixed size.
     */
    protected int mBitmapLoadingX;
    protected int mBitmapLoadingY;
    protected int mBitmapErrorX;
    protected int mBitmapErrorY;

    /**
     * While true, onDraw leaves the loaded bitmap out so that only the dragged copy from drawDnD
     * is seen.
     */
    private boolean mShowDragging;

    protected static final int MODE_BITMAP_LOADING = 0;
    protected static final int MODE_BITMAP_OK = 1;
    protected static final int MODE_BITMAP_ERROR = 2;
    private int mMode = MODE_BITMAP_LOADING;

    /**
     * The rect to draw<br>src<br>
     */
    protected Rect mSrc = new Rect();
    /**
     * The rect to draw in the view<br>dst<br>
     */
    protected Rect mDst = new Rect();

    /**
     * One callback instance is attached to every future passed to setBitmap.
     */
    private FutureCallback<IBitmap> mCallback = new FutureCallback<IBitmap>() {
        @Override
        public void onSuccess(IBitmap bitmapDecoded) {
            // The ok mode is set only after the bitmap is stored, and the rectangles are
            // recomputed before the redraw, so onDraw never draws with stale rectangles.
            mBitmapCurrent = AndroidBitmap.createAndroidBitmap(bitmapDecoded).getDelegate();
            mMode = MODE_BITMAP_OK;
            recalcRects();
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }

        @Override
        public void onFailure(Throwable ex) {
            // A CancellationException reported here is ignored and the mode stays as it was; any
            // other failure switches to error mode.
            if (ex.getClass() == CancellationException.class) {
                return;
            }
            ex.printStackTrace();

            mMode = MODE_BITMAP_ERROR;
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }
    };

    public ViewImageFixedSize(Context context, int width, int height, Bitmap bitmapLoading, Bitmap bitmapError) {
        super(context);
        setWillNotDraw(false);
        mFixedWidth = width;
        mFixedHeight = height;
        mBitmapLoading = bitmapLoading;
        mBitmapError = bitmapError;
        mPaintLoading = new Paint();
        mPaintLoading.setAlpha(170);
        // Example: a 100 px wide view and a 20 px wide placeholder give x = 50 - 10 = 40.
        mBitmapLoadingX = mFixedWidth / 2 - bitmapLoading.getWidth() / 2;
        mBitmapLoadingY = mFixedHeight / 2 - bitmapLoading.getHeight() / 2;
        mBitmapErrorX = mFixedWidth / 2 - bitmapError.getWidth() / 2;
        mBitmapErrorY = mFixedHeight / 2 - bitmapError.getHeight() / 2;
        // Until a bitmap arrives, the destination covers the fixed size minus padding.
        mDst.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMode == MODE_BITMAP_LOADING) {
            canvas.drawBitmap(mBitmapLoading, mBitmapLoadingX, mBitmapLoadingY, mPaintLoading);
        } else if (mMode == MODE_BITMAP_ERROR) {
            canvas.drawBitmap(mBitmapError, mBitmapErrorX, mBitmapErrorY, mPaintLoading);
        } else if (!mShowDragging && mBitmapCurrent != null) {
            super.onDraw(canvas);
            // Locks on the bitmap object itself, the same lock drawDnD takes.
            synchronized (mBitmapCurrent) {
                canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, null);
                postDrawBitmap(canvas);
            }

        }
    }

    /**
     * Hook for subclasses, called inside the bitmap lock right after the bitmap is drawn.
     */
    protected void postDrawBitmap(Canvas canvas) {
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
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

    /**
     * Recompute SRC and DST rectangle, cropping the bitmap to the aspect ratio of the view.
     */
    private void recalcRects() {
        int views = mFixedWidth - getPaddingLeft() - getPaddingRight();
        int viewh = mFixedHeight - getPaddingTop() - getPaddingBottom();
        int drawn_left = 0;
        int draw_width = -1;
        int drawn_top = 0;
        int draw_height = -1;
        float view_ratio = (float) views / (float) viewh;
        float img_ratio = (float) mBitmapCurrent.getWidth() / (float) mBitmapCurrent.getHeight();
        if (view_ratio < img_ratio) {
            draw_width = (int) ((float) mBitmapCurrent.getWidth() * (view_ratio / img_ratio));
            draw_height = mBitmapCurrent.getHeight();
        } else {
            draw_width = (int) ((float) mBitmapCurrent.getWidth());
            draw_height = (int) ((float) mBitmapCurrent.getHeight() * (img_ratio / view_ratio));
        }
        mSrc.set(drawn_left, drawn_top, drawn_left + draw_width, drawn_top + draw_height);

        mDst.set(getPaddingLeft(), getPaddingTop(), mFixedWidth - getPaddingRight(), mFixedHeight - getPaddingBottom());
    }

    /**
     * Sets a bitmap at once, with no future; any pending load is cancelled, and the mode becomes
     * ok.
     */
    public void setBitmap(IBitmap bitmap) {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
        mBitmapFuture = null;
        mMode = MODE_BITMAP_OK;
        mBitmapCurrent = AndroidBitmap.createAndroidBitmap(bitmap).getDelegate();
        if (bitmap != null) {
            recalcRects();
        }
        invalidate();
    }

    @Override
    public synchronized void setBitmap(ListenableFuture<IBitmap> bitmapfuture) {
        mMode = MODE_BITMAP_LOADING;
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
        mBitmapFuture = bitmapfuture;
        mBitmapFuture.addCallback(mCallback);
        invalidate();
    }

    @Override
    public IBitmap getBitmapAndNullIt() {
        AndroidBitmap ret = AndroidBitmap.wrap(mBitmapCurrent);
        mBitmapCurrent = null;
        return ret;
    }

    @Override
    public void setDraggingVisible(boolean isVisible) {
        if (isVisible == mShowDragging) {
            return;
        }
        mShowDragging = isVisible;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs, so the view always takes its fixed size.
        setMeasuredDimension(mFixedWidth, mFixedHeight);
    }


    @Override
    public void setBitmapSize(int width, int height) {
    }

    @Override
    public void drawDnD(Canvas canvas) {
        if (getBackground() != null) {
            getBackground().draw(canvas);
        }
        if (mBitmapCurrent != null) {
            synchronized (mBitmapCurrent) {
                if (!mBitmapCurrent.isRecycled()) {
                    canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, null);
                }
            }
        }
    }

    @Override
    public int getDnDWidth() {
        // Background bounds take precedence over the bitmap size; with neither present, the size
        // is 0.
        if (getBackground() != null) {
            return getBackground().getBounds().width();
        } else if (mBitmapCurrent != null) {
            return mBitmapCurrent.getWidth();
        } else {
            return 0;
        }
    }

    @Override
    public int getDnDHeight() {
        if (getBackground() != null) {
            return getBackground().getBounds().height();
        } else if (mBitmapCurrent != null) {
            return mBitmapCurrent.getHeight();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isDragable() {
        // Dragging needs a bitmap present, and the view must not be in error mode.
        if (mBitmapCurrent != null && mMode != MODE_BITMAP_ERROR) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoading();
        super.onDetachedFromWindow();
    }

    @Override
    public void stopLoading() {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
    }

    protected final int getMode() {
        return mMode;
    }

    protected final Bitmap getBitmapLoading() {
        return mBitmapLoading;
    }

    protected final Bitmap getBitmapError() {
        return mBitmapError;
    }

    protected final boolean showDragging() {
        return mShowDragging;
    }

    protected final Bitmap getCurrentBitmap() {
        return mBitmapCurrent;
    }

    public boolean isBitmapOk() {
        return mMode == MODE_BITMAP_OK;
    }

    @Override
    public boolean hasFinishedLoading() {
        return mMode != MODE_BITMAP_LOADING;
    }

    @Override
    public View getView() {
        return this;
    }
}
