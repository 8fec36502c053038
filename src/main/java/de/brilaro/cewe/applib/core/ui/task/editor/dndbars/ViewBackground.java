/*
 * Shows one background bitmap scaled into a fixed area under a rounded mask and contour, and takes
 * part in drag and drop. The image comes either directly or from a future; while it loads, a
 * translucent loading bitmap is drawn centred, and a centred error bitmap is drawn if loading
 * fails. Each setBitmap call bumps a sequence counter, and callbacks compare their own number
 * against it, so only the latest request changes the view. That counter object is also the lock
 * guarding mode, current bitmap and rectangles between drawing and loader callbacks. setSize must
 * be called first, because measuring and centring rely on it.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.views.IViewImageLazy;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewBackground extends View implements DnDAbleView, IViewImageLazy {
	protected static final int MODE_BITMAP_LOADING = 0;
	protected static final int MODE_BITMAP_OK = 1;
	protected static final int MODE_BITMAP_ERROR = 2;
	private final Bitmap mBitmapLoading;
	private final Bitmap mBitmapError;
	private int mWidth;
	private int mHeight;
	/**
	 * These are the top-left corners that centre the placeholder bitmaps, and setSize computes
	 * them.
	 */
	protected int mBitmapLoadingX;
	protected int mBitmapLoadingY;
	protected int mBitmapErrorX;
	protected int mBitmapErrorY;
	private int mMode = MODE_BITMAP_LOADING;
	private Bitmap mBitmapCurrent;
	private ListenableFuture<IBitmap> mBitmapFuture;
	/**
	 * Besides counting requests, this object is the lock used by every synchronized block in the
	 * class.
	 */
	private AtomicInteger mCurrentSequence = new AtomicInteger();
	protected Paint mPaintLoading;

	/**
	 * Reused on every draw and overwritten by recalcRects.
	 */
	protected Rect mSrc = new Rect();
	protected RectF mDst = new RectF();

	// if dnd-ing is running, no bitmap should be
	// drawn, else the background would be under
	// the moved bitmap
	private boolean mShowDragging;

	public ViewBackground(final Context context, final Bitmap pBitmapLoading, final Bitmap pBitmapError) {
		super(context);
		setWillNotDraw(false);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mBitmapLoading = pBitmapLoading;
		mBitmapError = pBitmapError;
		mPaintLoading = new Paint();
		// An alpha of 170 out of 255 draws the placeholders partly transparent.
		mPaintLoading.setAlpha(170);
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;

		// For example, a width of 200 and a 50-wide loading bitmap give x = 100 - 25 = 75. The
		// placeholder bitmaps must be non-null, since their sizes are read here.
		mBitmapLoadingX = mWidth / 2 - mBitmapLoading.getWidth() / 2;
		mBitmapLoadingY = mHeight / 2 - mBitmapLoading.getHeight() / 2;
		mBitmapErrorX = mWidth / 2 - mBitmapError.getWidth() / 2;
		mBitmapErrorY = mHeight / 2 - mBitmapError.getHeight() / 2;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		Drawable drawableInnerBorderTile = getContext().getResources().getDrawable(
				R.drawable.view_background_cutout_round_edges
				                                                                          );
		drawableInnerBorderTile.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());

		Drawable drawableOuterBorder = getContext().getResources().getDrawable(
				R.drawable.view_background_contour_round_edges
		);
		drawableOuterBorder.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
		// The content and the default drawing go through UtilDrawable.drawMultWithMask with the
		// cutout drawable, and the contour is drawn afterwards so it lies on top.
		UtilDrawable.drawMultWithMask(getWidth(), getHeight(), drawableInnerBorderTile, canvas, () -> {
			drawContent(canvas);
			super.onDraw(canvas);
		});
		drawableOuterBorder.draw(canvas);


	}

	protected void drawContent(final Canvas canvas) {
		synchronized (mCurrentSequence) {
			if (mMode == MODE_BITMAP_LOADING) {
				canvas.drawBitmap(mBitmapLoading, mBitmapLoadingX, mBitmapLoadingY, mPaintLoading);
			} else if (mMode == MODE_BITMAP_ERROR) { // to error bitmap
				canvas.drawBitmap(mBitmapError, mBitmapErrorX, mBitmapErrorY, mPaintLoading);
			} else if (!mShowDragging) { // bitmap, if not already dragging
				if (mBitmapCurrent != null) {
					synchronized (mBitmapCurrent) {
						recalcRects();
						canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, null);
					}
				}
			}
		}
	}

	@Override
	public void setPressed(final boolean pressed) {
		super.setPressed(pressed);
		invalidate();
	}

	private void recalcRects() {
		synchronized (mCurrentSequence) {
			// The drawing area is the setSize size minus padding, and mDst covers that same area.
			final int width = mWidth - getPaddingLeft() - getPaddingRight();
			final int height = mHeight - getPaddingTop() - getPaddingBottom();
			int srcLeft;
			int srcTop = 0;
			int srcWidth;
			int srcHeight;

			float whRat = width / (float) height;
			float bxRat = (float) mBitmapCurrent.getWidth() / (float) mBitmapCurrent.getHeight();
			// If the area is 100x100 and the bitmap 400x200, srcWidth becomes 400*(1/2) = 200 and
			// srcLeft becomes 100, which crops the centre 200 columns. If the area is 200x100 and
			// the bitmap 400x400, the else branch gives srcHeight 400*(100/200)*2 = 400, so the
			// whole bitmap is used.
			if (whRat < bxRat) {
				srcWidth = (int) (mBitmapCurrent.getWidth() * (whRat / bxRat));
				srcHeight = mBitmapCurrent.getHeight();
				srcLeft = -(srcWidth / 2 - mBitmapCurrent.getWidth() / 2);
			} else {
				srcLeft = 0;
				srcWidth = mBitmapCurrent.getWidth();
				srcHeight = (int) (mBitmapCurrent.getHeight() * (height / (float) width) * whRat);
			}

			mSrc.set(srcLeft, srcTop, srcLeft + srcWidth, srcTop + srcHeight);
			mDst.set(getPaddingLeft(), getPaddingTop(), mWidth - getPaddingRight(), mHeight - getPaddingBottom());
		}
	}

	public void setBitmap(Bitmap bitmap) {
		synchronized (mCurrentSequence) {
			// Bumping the sequence makes any callback still pending ignore its result.
			mCurrentSequence.incrementAndGet();
			if (mBitmapFuture != null) {
				// cancel(false) does not interrupt the loader, so a late callback can still arrive
				// and is dropped by the sequence check.
				mBitmapFuture.cancel(false);
			}

			mBitmapFuture = null;
			mMode = MODE_BITMAP_OK;
			mBitmapCurrent = bitmap;
			invalidate();
		}

	}

	@Override
	public void setBitmap(ListenableFuture<IBitmap> futureBitmap) {
		synchronized (mCurrentSequence) {
			final int sequenceNumber = mCurrentSequence.incrementAndGet();

			// The mode goes back to loading, so the placeholder shows until this future's callback
			// reports.
			mMode = MODE_BITMAP_LOADING; // reset

			if (mBitmapFuture != null) {
				mBitmapFuture.cancel(false); // discard results 
			}
			mBitmapFuture = futureBitmap;
			futureBitmap.addCallback(new MyCallback(sequenceNumber));
			invalidate();
		}
	}

	@Override
	public void setBitmapSize(int i, int i1) {
		//intentionally empty
	}

	@Override
	public IBitmap getBitmapAndNullIt() {
		synchronized (mCurrentSequence) {
			// The bitmap is handed out and the field cleared, so isDragable turns false and
			// nothing is drawn in OK mode until a new bitmap is set.
			Bitmap ret = mBitmapCurrent;
			mBitmapCurrent = null;
			return AndroidBitmap.wrap(ret);
		}
	}

	@Override
	public void setDraggingVisible(boolean visible) {
		if (visible == mShowDragging) { // avoid unnecessary redraw
			return;
		}
		mShowDragging = visible;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size always comes from setSize and ignores the specs; before setSize is called it is
		// 0x0.
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	public void drawDnD(final Canvas canvas) {
		if (getBackground() != null) {
			getBackground().draw(canvas);
		}
		draw(canvas);
	}

	@Override
	public int getDnDWidth() {
		// The size comes from the background's bounds if there is one, else from the bitmap, else
		// 0.
		synchronized (mCurrentSequence) {
			if (getBackground() != null) {
				return getBackground().getBounds().width();
			}
			if (mBitmapCurrent != null) {
				return mBitmapCurrent.getWidth();
			}
			return 0;
		}
	}

	@Override
	public int getDnDHeight() {
		synchronized (mCurrentSequence) {
			if (getBackground() != null) {
				return getBackground().getBounds().height();
			}
			if (mBitmapCurrent != null) {
				return mBitmapCurrent.getHeight();
			}
			return 0;
		}
	}

	@Override
	public void setSelected(final boolean selected) {
		if (selected == isSelected()) {// avoid unnecessary redraw
			return;
		}
		super.setSelected(selected);
		invalidate();
	}

	@Override
	public boolean isDragable() {
		synchronized (mCurrentSequence) {
			return mBitmapCurrent != null && mMode != MODE_BITMAP_ERROR;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels any pending load and leaves the mode as it was.
		stopLoading();
		super.onDetachedFromWindow();
	}

	@Override
	public void stopLoading() {
		synchronized (mCurrentSequence) {
			if (mBitmapFuture != null) {
				mBitmapFuture.cancel(false);
			}
		}
	}

	protected final int getMode() {
		return mMode;
	}

	@Override
	public boolean hasFinishedLoading() {
		// True once the mode is OK or error.
		return mMode != MODE_BITMAP_LOADING;
	}

	@Override
	public View getView() {
		return this;
	}

	private class MyCallback implements FutureCallback<IBitmap> {
		int mSequence;

		public MyCallback(int sequenceNumber) {
			mSequence = sequenceNumber;
		}

		@Override
		public void onSuccess(final IBitmap bitmap) {
			synchronized (mCurrentSequence) {
				// A callback from a superseded request leaves the view untouched.
				if (mSequence != mCurrentSequence.get()) {
					return;
				}

				mBitmapCurrent = AndroidBitmap.createAndroidBitmap(bitmap).unwrap();
				mMode = MODE_BITMAP_OK;
				// invalidate is called directly on the main thread, and postInvalidate is used
				// from any other thread.
				if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
					invalidate();
				} else {
					postInvalidate();
				}
			}
		}

		@Override
		public void onFailure(final Throwable t) {
			synchronized (mCurrentSequence) {
				if (mSequence != mCurrentSequence.get()) {
					return;
				}

				// The class is compared exactly, so a subclass of CancellationException still sets
				// error mode.
				if (t.getClass() == CancellationException.class) {
					return;
				}

				t.printStackTrace();
				mMode = MODE_BITMAP_ERROR;
				if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
					invalidate();
				} else {
					postInvalidate();
				}
			}
		}
	}
}
