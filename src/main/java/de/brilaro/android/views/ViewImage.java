/*
 * Draws one of three things: a placeholder bitmap while loading, an error bitmap, or the current
 * content, which is a Bitmap or a Drawable set directly or delivered by a ListenableFuture. A
 * private mode field drives onDraw. setBitmap(future) switches to loading, and the shared callback
 * switches to OK or error when the future finishes; the direct setters switch straight to OK and
 * cancel any pending future. onMeasure turns the remembered bitmap size, padding, min/max limits
 * and scale type into the measured size and into the source and destination rectangles that onDraw
 * and drawDnD paint with.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.StateSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.Arrays;

/**
 * A simple image view that is able to show plain images.
 */
@Deprecated
public class ViewImage extends View implements DnDAbleView, IViewImageLazy {
    /**
     * Display states read by onDraw: loading draws mBitmapLoading, error draws mBitmapError, and
     * OK draws the current bitmap or drawable.
     */
    protected static final int MODE_BITMAP_LOADING = 0;
    protected static final int MODE_BITMAP_OK = 1;
    protected static final int MODE_BITMAP_ERROR = 2;
    private static final boolean DEBUG = false;
    /**
     * Source crop and destination area for the main content, both computed in onMeasure; mSrc is
     * also reset to the whole bitmap when a future completes.
     */
    protected Rect mSrc = new Rect();
    protected Rect mDst = new Rect();
    /**
     * Rectangles for the loading and error placeholders, fitted by onMeasure into the padded
     * content area independently of the scale type.
     */
    protected Rect mSrcLoading = new Rect();
    protected Rect mDstLoading = new Rect();
    protected Rect mSrcError = new Rect();
    protected Rect mDstError = new Rect();
    /**
     * Content size used for measuring. It comes from the constructor, from setBitmapSize, or from
     * the real bitmap once one is set, and a change in it is what triggers a relayout.
     */
    private int mBmpWidth;
    private int mBmpHeight;
    private int mMode = MODE_BITMAP_LOADING;
    private final Bitmap mBitmapLoading;
    private final Bitmap mBitmapError;
    private boolean mShowDragging;
    /**
     * States handed to the current Drawable, kept up to date by addDrawableState and
     * removeDrawableState.
     */
    private int[] mDrawableStateSet = StateSet.WILD_CARD;
    /**
     * Unlimited by default, so only the content size and the parent's spec bound the view.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;
    private int mMinWidth = 0;
    private int mMinHeight = 0;
    private ViewImage.ScaleType mScaleType = ScaleType.FIT_INSIDE;
    /**
     * One callback object is attached to every future passed to setBitmap(future), so each
     * completion or failure lands in the same mode and bitmap fields.
     */
    private FutureCallback<IBitmap> mCallback = new PostFutureCallback<IBitmap>() {

        @Override
        protected void onFailed(Throwable e) {
            e.printStackTrace();
            // A failed load switches to the error placeholder and redraws; the bitmap or drawable
            // set earlier is left in place.
            mMode = MODE_BITMAP_ERROR;
            invalidate();
        }

        @Override
        protected void onCompleted(IBitmap result) {
            // The loaded bitmap replaces any drawable, so onDraw paints only the bitmap from now
            // on.
            mBitmapCurrent = AndroidBitmap.createAndroidBitmap(result).getDelegate();
            mDrawableCurrent = null;
            mMode = MODE_BITMAP_OK;
            if (mBitmapCurrent != null) {
                mSrc.set(0, 0, mBitmapCurrent.getWidth(), mBitmapCurrent.getHeight());
            }

            // A relayout is requested only when the size differs, because onMeasure depends only
            // on mBmpWidth and mBmpHeight. For example, a view created at 10x10 that receives a
            // 640x480 bitmap is remeasured, while a second 640x480 bitmap is only redrawn.
            if (mBitmapCurrent != null
                    && (mBitmapCurrent.getWidth() != mBmpWidth || mBitmapCurrent.getHeight() != mBmpHeight))
            {
                mBmpWidth = mBitmapCurrent.getWidth();
                mBmpHeight = mBitmapCurrent.getHeight();
                // The hook runs before the relayout and redraw are requested, so a subclass can
                // still adjust the bitmap before it is painted.
                onSetBitmap(ViewImage.this, mBitmapCurrent);
                requestLayout();
                invalidate();
            } else {
                onSetBitmap(ViewImage.this, mBitmapCurrent);
                invalidate();
            }

        }

        @Override
        protected void onCancelled(IBitmap result) {
            // TODO check how result is handled (recycle)
        }

    };

    protected Paint mPaintLoading;

    /**
     * Current Bitmap. It may be replaced from another thread, so drawing code copies it into a
     * local variable before checking it against null.
     */
    private Bitmap mBitmapCurrent;
    private Drawable mDrawableCurrent;

    /**
     * The future of the bitmap which is currently loading, if any.
     */
    private ListenableFuture<IBitmap> mBitmapFuture;
    private final Paint mPaint;

    /**
     * width and height are the measuring size used until a real bitmap arrives. Either placeholder
     * bitmap may be null, and then nothing is drawn in that mode.
     */
    public ViewImage(Context ctx, int width, int height, Bitmap bmpLoading, Bitmap bmpError) {
        super(ctx);
        // Without this, Android may skip onDraw for a plain View.
        setWillNotDraw(false);

        setDrawingCacheEnabled(false);
        mBmpWidth = width;
        mBmpHeight = height;
        mBitmapLoading = bmpLoading;
        mBitmapError = bmpError;
        mPaintLoading = new Paint();
        // Placeholders are drawn at alpha 170 of 255, about two-thirds opaque.
        mPaintLoading.setAlpha(170);
        // Filtering smooths the main bitmap when mSrc and mDst differ in size.
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * No loading and no error bitmap.
     *
     * @param context
     */
    public ViewImage(Context context) {
        // A 10x10 start size keeps the view measurable before any content is known.
        this(context, 10, 10, null, null);
    }

    public ViewImage(Context context, Bitmap bmpLoading, Bitmap bmpError) {
        this(context, 10, 10, bmpLoading, bmpError);
    }

    @Override
    protected void onDraw(Canvas can) {
        if (mMode == MODE_BITMAP_LOADING) {
            if (mBitmapLoading != null) {
                can.drawBitmap(mBitmapLoading, mSrcLoading, mDstLoading, mPaintLoading);
            }
        } else if (mMode == MODE_BITMAP_ERROR) {
            if (mBitmapError != null) {
                can.drawBitmap(mBitmapError, mSrcError, mDstError, mPaintLoading);
            }
        } else if (mMode == MODE_BITMAP_OK) {
            // While dragging is shown the content is left out and only the background drawn by the
            // superclass appears.
            if (!mShowDragging) {
                super.onDraw(can);

                Bitmap bitmapCurrent = mBitmapCurrent;
                if (bitmapCurrent != null) {
                    // Locking on the bitmap itself uses the same monitor as drawDnD, so code that
                    // also locks on it cannot change it mid-draw.
                    synchronized (bitmapCurrent) {
                        can.drawBitmap(bitmapCurrent, mSrc, mDst, mPaint);
                    }
                }
                Drawable drawableCurrent = mDrawableCurrent;
                if (drawableCurrent != null) {
                    synchronized (drawableCurrent) {
                        drawableCurrent.draw(can);
                    }
                }

                // Subclasses draw overlays here; it runs only in OK mode and only when dragging is
                // not shown.
                postDrawBitmap(can);
            }
        }
    }

    /**
     * The pressed state is mirrored into the drawable state set so a state-aware Drawable changes
     * its look; invalidate makes the change visible.
     */
    @Override
    public void setPressed(boolean p) {
        super.setPressed(p);
        // TODO Performance gain if called only when actually values changed!
        if (p) {
            addDrawableState(android.R.attr.state_pressed);
        } else {
            removeDrawableState(android.R.attr.state_pressed);
        }
        invalidate();
    }

    /**
     * Same as setPressed, for the enabled state.
     */
    @Override
    public void setEnabled(boolean e) {
        super.setEnabled(e);

        if (e) {
            addDrawableState(android.R.attr.state_enabled);
        } else {
            removeDrawableState(android.R.attr.state_enabled);
        }
        invalidate();
    }

    /**
     * Appends the state unless it is already in the set, so one removeDrawableState call always
     * drops it. The array is always replaced rather than changed in place, so a Drawable never
     * sees it grow under it.
     */
    private void addDrawableState(int state) {
        // If the state is already present, the set is still pushed to the drawable, so a newly
        // assigned drawable receives the current states.
        for (int s : mDrawableStateSet) {
            if (s == state) {
                if (mDrawableCurrent != null) {
                    mDrawableCurrent.setState(mDrawableStateSet);
                }
                return;
            }
        }
        int[] newState = new int[mDrawableStateSet.length + 1];
        System.arraycopy(mDrawableStateSet, 0, newState, 0, mDrawableStateSet.length);
        newState[newState.length - 1] = state;
        mDrawableStateSet = newState;
        if (mDrawableCurrent != null) {
            mDrawableCurrent.setState(mDrawableStateSet);
        }
    }

    private void removeDrawableState(int state) {
        // states are appended in call order, so the set is not sorted
        int index = -1;
        for (int i = 0; i < mDrawableStateSet.length; i++) {
            if (mDrawableStateSet[i] == state) {
                index = i;
                break;
            }
        }
        // The found entry is overwritten by the last one and the array is cut by one. For example,
        // removing a from [a, b, c] gives [c, b]; order does not matter because the set is
        // unsorted.
        if (index >= 0) {
            mDrawableStateSet[index] = mDrawableStateSet[mDrawableStateSet.length - 1];
            mDrawableStateSet = Arrays.copyOf(mDrawableStateSet, mDrawableStateSet.length - 1);
            if (mDrawableCurrent != null) {
                mDrawableCurrent.setState(mDrawableStateSet);
            }
        }
    }

    /**
     * Loads the resource through ContextCompat and delegates to setDrawable(Drawable).
     */
    public void setDrawable(int rid) {
        setDrawable(ContextCompat.getDrawable(getContext(), rid));
    }

    public void setDrawable(Drawable drawable) {
        // A pending load is cancelled and forgotten, so stopLoading and hasBitmapOrFuture no
        // longer see it.
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
        mBitmapFuture = null;
        mMode = MODE_BITMAP_OK;
        if (drawable != null) {
            mBitmapCurrent = null;
            mDrawableCurrent = drawable;
            // The new drawable starts with the current state set; addDrawableState pushes it to
            // the drawable even when enabled is already recorded.
            if (isEnabled()) {
                addDrawableState(android.R.attr.state_enabled);
            }
        } else {
            mDrawableCurrent = null;
        }
        // Drawable bounds are only assigned in onMeasure, so a relayout is needed before the
        // drawable has a place to draw.
        requestLayout();
    }

    public void setBitmap(IBitmap bmp) {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
        mBitmapFuture = null;
        mMode = MODE_BITMAP_OK;
        // A bitmap replaces any drawable; a null bitmap clears only the bitmap and keeps a
        // drawable that is already set.
        if (bmp != null) {
            mDrawableCurrent = null;
            mBitmapCurrent = AndroidBitmap.createAndroidBitmap(bmp).getDelegate();
            Log.d(getClass(), "### setBitmap, w: " + mBitmapCurrent.getWidth() + " h: " + mBitmapCurrent.getHeight());
        } else {
            mBitmapCurrent = null;
        }
        if (mBitmapCurrent != null) {
            // Relayout only when the size changes. For example, a 100x50 bitmap replacing a 100x50
            // one is just redrawn, while a 200x50 one is remeasured.
            if (mBmpWidth != mBitmapCurrent.getWidth() || mBmpHeight != mBitmapCurrent.getHeight()) {
                mBmpWidth = mBitmapCurrent.getWidth();
                mBmpHeight = mBitmapCurrent.getHeight();
                requestLayout();
            } else {
                // we still have to redraw
                invalidate();
            }
        } else {
            invalidate();
        }
    }

    /**
     * Synchronized with getBitmapAndNullIt so the two do not interleave their changes to the
     * future and mode fields.
     */
    @Override
    public synchronized void setBitmap(ListenableFuture<IBitmap> future) {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
        mMode = MODE_BITMAP_LOADING;
        mBitmapFuture = future;
        // The shared callback switches the mode to OK or error once this future finishes.
        mBitmapFuture.addCallback(mCallback);
        // invalidate() only on the main thread, otherwise post it
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    public void setBitmap(int rid) {
        // The decoded resource is wrapped and shown through setBitmap(IBitmap).
        setBitmap(AndroidBitmap.wrap(BitmapFactory.decodeResource(getResources(), rid)));
    }

    /**
     * Sets the bitmap from resources, but limits the max height of the view to the given dip value.
     *
     * @param rid
     * @param heightDpi
     */
    public void setBitmapMaxHeightDIP(int rid, int heightDpi) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), rid);
        // The DIP limit is converted to pixels once and used both for scaling the bitmap and for
        // the view's max height.
        int maxHeightPix = UIProperties.dipToPix(heightDpi);
        if (bmp.getHeight() > maxHeightPix) {
            // Only bitmaps taller than the limit are scaled, keeping aspect. For example, a
            // 400x300 bitmap with a 150 px limit gets fit 0.5 and becomes 200x150.
            float fit = maxHeightPix / (float) bmp.getHeight();
            Bitmap newBmp = Bitmap.createScaledBitmap(bmp, (int) (fit * bmp.getWidth()),
                    (int) (fit * bmp.getHeight()), true);
            // Only the scaled copy is kept, so the decoded original is recycled.
            bmp.recycle();
            bmp = newBmp;
        }
        setBitmap(AndroidBitmap.wrap(bmp));
        setMaxHeight(maxHeightPix);
    }

    /**
     * Sets the bitmap from resources, but limits the max height of the view to the given pix value.
     *
     * @param rid
     * @param heightPix
     */
    public void setBitmapMaxHeightPx(int rid, int heightPix) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), rid);
        int maxHeightPix = heightPix;
        if (bmp.getHeight() > maxHeightPix) {
            // Same scaling as the DIP variant, with the limit already given in pixels.
            float fit = maxHeightPix / (float) bmp.getHeight();
            Bitmap newBmp = Bitmap.createScaledBitmap(bmp, (int) (fit * bmp.getWidth()),
                    (int) (fit * bmp.getHeight()), true);
            bmp.recycle();
            bmp = newBmp;
        }
        setBitmap(AndroidBitmap.wrap(bmp));
        setMaxHeight(maxHeightPix);
    }

    @Override
    public synchronized IBitmap getBitmapAndNullIt() {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
        Bitmap b = mBitmapCurrent;
        mBitmapCurrent = null;
        mMode = MODE_BITMAP_LOADING;
        return AndroidBitmap.wrap(b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec modes decide whether the natural content size, the parent's size, or the
        // min/max limits set the starting box.
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int myWidth = 0;
        int myHeight = 0;

        // build available space
        int totalWidth = mBmpWidth;
        int totalHeight = mBmpHeight;

        // we are able to get unlimited space
        if (wSpecMode == MeasureSpec.UNSPECIFIED && hSpecMode == MeasureSpec.UNSPECIFIED) {
            //build & keep aspect = fit inside
            myWidth = Math.max(mMinWidth, Math.min(getPaddingLeft() + totalWidth + getPaddingRight(), mMaxWidth));
            myHeight = Math.max(mMinHeight, Math.min(getPaddingTop() + totalHeight + getPaddingBottom(), mMaxHeight));
        } else {
            // one of dimensions is limited from parent
            // get the most suitable value for width
            if (wSpecMode == MeasureSpec.EXACTLY) {
                // An exact spec is clamped to min and max here, but restored unchanged further
                // down.
                myWidth = Math.max(mMinWidth, Math.min(wSpecSize, mMaxWidth));
            } else if (wSpecMode == MeasureSpec.UNSPECIFIED) {
                myWidth = Math.max(mMinWidth, Math.min(Integer.MAX_VALUE, mMaxWidth));
            } else {
                // check if there is enough space as minWidth
                myWidth = Math.max(Math.min(wSpecSize, mMinWidth), Math.min(wSpecSize, mMaxWidth));
            }
            // get the most suitable value for height
            if (hSpecMode == MeasureSpec.EXACTLY) {
                myHeight = Math.max(mMinHeight, Math.min(hSpecSize, mMaxHeight));
            } else if (hSpecMode == MeasureSpec.UNSPECIFIED) {
                myHeight = Math.max(mMinHeight, Math.min(Integer.MAX_VALUE, mMaxHeight));
            } else {
                // check if there is enough space as minHeight
                myHeight = Math.max(Math.min(hSpecSize, mMinHeight), Math.min(hSpecSize, mMaxHeight));
            }
        }

        // remember current drawing area
        int myWidthRemaining = myWidth;
        int myHeightRemaining = myHeight;

        // total remaining incl padding
        myWidthRemaining -= getPaddingLeft() + getPaddingRight();
        myHeightRemaining -= getPaddingTop() + getPaddingBottom();

        // fit in remaining space
        switch (mScaleType) {
            // FIT_OUTSIDE crops the bitmap symmetrically so its scaled center fills the area. For
            // example, a 200x100 bitmap in a 100x100 area with fitOut 1.0 gives padX 50 and padY
            // 0, so mSrc becomes 50,0,150,100.
            case FIT_OUTSIDE: {
                float fitOut = UtilMath.fitOutside(mBmpWidth, mBmpHeight, myWidthRemaining, myHeightRemaining);
                int padX = (int) ((mBmpWidth / 2) - ((myWidthRemaining / 2) / fitOut));
                int padY = (int) ((mBmpHeight / 2) - ((myHeightRemaining / 2) / fitOut));
                mSrc.set(padX, padY, mBmpWidth - padX, mBmpHeight - padY);
                break;
            }
            default: {
                // FIT_INSIDE shows the whole bitmap and shrinks the area to its scaled size. For
                // example, a 200x100 bitmap in a 100x100 area with fit 0.5 leaves 100x50.
                float fit = UtilMath.fitInside(mBmpWidth, mBmpHeight, myWidthRemaining, myHeightRemaining);
                mSrc.set(0, 0, mBmpWidth, mBmpHeight);
                myWidthRemaining = (int) (mBmpWidth * fit);
                myHeightRemaining = (int) (mBmpHeight * fit);
                break;
            }
        }

        // settle the reserved height or width; an exact spec is taken as it is
        if (wSpecMode != MeasureSpec.EXACTLY) {
            myWidth = Math.max(mMinWidth,
                    Math.min(getPaddingLeft() + myWidthRemaining + getPaddingRight(), mMaxWidth));
        } else {
            myWidth = wSpecSize;
        }
        if (hSpecMode != MeasureSpec.EXACTLY) {
            myHeight = Math.max(mMinHeight,
                    Math.min(getPaddingTop() + myHeightRemaining + getPaddingBottom(), mMaxHeight));
        } else {
            myHeight = hSpecSize;
        }

        // center the drawing area inside the padded view
        int left = getPaddingLeft() + (myWidth - getPaddingLeft() - getPaddingRight()) / 2 - myWidthRemaining / 2;
        int top = getPaddingTop() + (myHeight - getPaddingTop() - getPaddingBottom()) / 2 - myHeightRemaining / 2;

        mDst.set(left, top, left + myWidthRemaining, top + myHeightRemaining);

        // This is the only place a drawable gets its bounds.
        if (mDrawableCurrent != null) {
            mDrawableCurrent.setBounds(mDst);
        }

        setMeasuredDimension(myWidth, myHeight);

        // Placeholders are fitted inside the whole padded area and centered with the same
        // arithmetic as the content.
        if (mBitmapLoading != null) {
            int w = mBitmapLoading.getWidth();
            int h = mBitmapLoading.getHeight();
            float lfit = UtilMath.fitInside(w, h, myWidth - getPaddingLeft() - getPaddingRight(),
                    myHeight - getPaddingTop() - getPaddingBottom());
            mSrcLoading.set(0, 0, w, h);
            w *= lfit;
            h *= lfit;
            int lleft = getPaddingLeft() + (myWidth - getPaddingLeft() - getPaddingRight()) / 2 - w / 2;
            int ltop = getPaddingTop() + (myHeight - getPaddingTop() - getPaddingBottom()) / 2 - h / 2;
            mDstLoading.set(lleft, ltop, lleft + w, ltop + h);
        }
        if (mBitmapError != null) {
            int w = mBitmapError.getWidth();
            int h = mBitmapError.getHeight();
            float lfit = UtilMath.fitInside(w, h, myWidth - getPaddingLeft() - getPaddingRight(),
                    myHeight - getPaddingTop() - getPaddingBottom());
            mSrcError.set(0, 0, w, h);
            w *= lfit;
            h *= lfit;
            int lleft = getPaddingLeft() + (myWidth - getPaddingLeft() - getPaddingRight()) / 2 - w / 2;
            int ltop = getPaddingTop() + (myHeight - getPaddingTop() - getPaddingBottom()) / 2 - h / 2;
            mDstError.set(lleft, ltop, lleft + w, ltop + h);
        }
    }

    /**
     * Draws background and bitmap onto a foreign canvas for drag and drop, skipping a bitmap that
     * has already been recycled.
     */
    @Override
    public void drawDnD(Canvas can) {
        if (getBackground() != null) {
            getBackground().draw(can);
        }
        Bitmap bitmapCurrent = mBitmapCurrent;
        if (bitmapCurrent != null) {
            synchronized (bitmapCurrent) {
                if (!bitmapCurrent.isRecycled()) {
                    can.drawBitmap(bitmapCurrent, mSrc, mDst, mPaint);
                }
            }
        }
    }

    /**
     * Background bounds take precedence; otherwise the bitmap's natural width is used, and 0 when
     * there is neither.
     */
    @Override
    public int getDnDWidth() {
        if (getBackground() != null) {
            return getBackground().getBounds().width();
        }
        if (mBitmapCurrent != null) {
            return mBitmapCurrent.getWidth();
        }
        return 0;
    }

    /**
     * Same precedence as getDnDWidth, for the height.
     */
    @Override
    public int getDnDHeight() {
        if (getBackground() != null) {
            return getBackground().getBounds().height();
        }
        if (mBitmapCurrent != null) {
            return mBitmapCurrent.getHeight();
        }
        return 0;
    }

    @Override
    public void setSelected(boolean selected) {
        // Skipping unchanged values avoids a needless redraw.
        if (selected == isSelected()) {
            return;
        }
        super.setSelected(selected);
        invalidate();
    }

    /**
     * Only a present bitmap outside error mode can be dragged; a drawable alone never is.
     */
    @Override
    public boolean isDragable() {
        return mBitmapCurrent != null && mMode != MODE_BITMAP_ERROR;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoading();
        super.onDetachedFromWindow();
    }

    /**
     * Cancel the running future
     */
    @Override
    public void stopLoading() {
        // The future is cancelled without interrupting and then dropped.
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
            mBitmapFuture = null;
        }
    }

    /**
     * This method is called after a bitmap loaded by the future of {@link #setBitmap(ListenableFuture)}
     * has been set. You could instantly handle the bitmap by your own before the next drawing process.
     *
     * @param view
     * @param bitmap
     */
    protected void onSetBitmap(ViewImage view, Bitmap bitmap) {
    }

    /**
     * Called right after drawing the main bitmap.
     *
     * @param canvas
     */
    protected void postDrawBitmap(Canvas canvas) {
    }

    /**
     * Returns the currently internal used bitmap for the loading state. May be null.
     */
    protected final Bitmap getBitmapLoading() {
        return mBitmapLoading;
    }

    /**
     * Returns the currently internal used bitmap for the error state. May be null.
     */
    protected final Bitmap getBitmapError() {
        return mBitmapError;
    }

    protected final boolean showDragging() {
        return mShowDragging;
    }

    /**
     * Returns the current bitmap if present, otherwise null
     */
    protected final Bitmap getCurrentBitmap() {
        return mBitmapCurrent;
    }

    public enum ScaleType {
        FIT_INSIDE,
        FIT_OUTSIDE
    }

    /**
     * Switches to the error placeholder, with the same UI-thread rule as setBitmap(future).
     */
    public void setToError() {
        mMode = MODE_BITMAP_ERROR;
        // invalidate() only on the main thread, otherwise post it
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Limits only take effect on the next onMeasure; no relayout is requested here.
     */
    public void setMaxSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    public void setMaxHeight(int px) {
        mMaxHeight = px;
    }

    public void setMaxWidth(int px) {
        mMaxWidth = px;
    }

    /**
     * The value is kept locally because onMeasure uses mMinWidth and mMinHeight for its clamping.
     */
    @Override
    public void setMinimumWidth(int minWidth) {
        super.setMinimumWidth(minWidth);
        mMinWidth = minWidth;
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        super.setMinimumHeight(minHeight);
        mMinHeight = minHeight;
    }

    @Override
    public void setDraggingVisible(boolean dragging) {
        if (dragging == mShowDragging) {
            return;
        }
        mShowDragging = dragging;
        invalidate();
    }

    /**
     * Both OK and error count as finished.
     */
    @Override
    public boolean hasFinishedLoading() {
        return mMode != MODE_BITMAP_LOADING;
    }

    /**
     * Sets the bitmap size which is used for measuring the view.
     *
     * @param width
     * @param height
     */
    @Override
    public void setBitmapSize(int width, int height) {
        mBmpWidth = width;
        mBmpHeight = height;
    }

    /**
     * Returns true if a bitmap is present or a bitmap future is running.
     */
    public boolean hasBitmapOrFuture() {
        return (mBitmapCurrent != null || mBitmapFuture != null);
    }

    /**
     * Sets how the bitmap is fitted into the view.
     *
     * @param rule
     */
    public void setScaleType(ScaleType rule) {
        // The new rule is applied by the next onMeasure; nothing here triggers one.
        if (mScaleType != rule) {
            mScaleType = rule;
        }
    }

    @Override
    public View getView() {
        return this;
    }

}
