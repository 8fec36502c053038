/*
 * A ViewImagesText that draws a round badge showing how many items are selected next to its icon.
 * setSelectionCount renders the badge bitmap on a background thread and installs it on the main
 * thread, while a shared sequence counter lets newer requests make older jobs drop their results.
 * onLayout places the badge's target rect, mDstSelection, at the icon's top-right corner.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImagesText;

import java.util.concurrent.atomic.AtomicInteger;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Overlays Selected Files.
 */
public class ViewSource extends ViewImagesText {

	/**
	 * Incremented by each hide request, each new positive count and nextSequence; a job whose
	 * number is below the current value has been superseded.
	 */
	final AtomicInteger mSetSelectionCounter = new AtomicInteger(0);

	/**
	 * Last requested count; 0 means the badge is hidden.
	 */
	AtomicInteger mCurrentSelectionCount = new AtomicInteger(0);

	private final int mSelectionCounterColor;

	public ViewSource(Context context) {
		super(context);
		mSelectionCounterColor = context.getResources().getColor(R.color.filepicker_selection_counter_color);
		setWillNotDraw(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		Rect iconDstRect = getIconRect();
		// Without an icon rect the badge position is left as it was.
		if (iconDstRect != null) {
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			// Badge side is a fifth of the smaller dimension; with a 200x100 view it is 20 px,
			// margin 5, so it starts 5 px left of the icon's right edge and 15 px above its top,
			// then is clamped inside the view.
			int size = Math.min(w, h) / 5;
			int margin = size / 4;
			int selectionLeft = iconDstRect.right - margin;
			int selectionTop = iconDstRect.top - size * 3 / 4;
			if (selectionLeft + size > w) {
				selectionLeft = w - size;
			}
			if (selectionTop < 0) {
				selectionTop = 0;
			}
			// The 2 dp shift comes after clamping, so the badge top is at least 2 dp.
			selectionTop += UIProperties.dipToPix(2);
			mDstSelection.set(selectionLeft, selectionTop, selectionLeft + size, selectionTop + size);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Increment sequence counter and return it
	 * @return sequencer
	 */
	public int nextSequence() {
		return mSetSelectionCounter.incrementAndGet();
	}

	public int currentSequence() {
		return mSetSelectionCounter.get();
	}

	/**
	 * Sets the count to draw the selection
	 * @param selectedItems
	 */
	public void setSelectionCount(int selectedItems) {

		// Zero or negative counts hide the badge; the count is reset right away so a following
		// positive count is not skipped as a repeat.
		if (selectedItems <= 0) {
			// Hide selected items
			final int mySequenceNumber = mSetSelectionCounter.incrementAndGet();
			mCurrentSelectionCount.set(0);
			Task.create(Exec.inMain(), () -> {
				// Abort computation if new selected item has been set
				if (mySequenceNumber != mSetSelectionCounter.get()) {
					return Result.none();
				}

				mCurrentSelectionCount.set(0);
				setBitmapSelection(null);
				invalidate();
				return Result.none();
			});

			return;
		}

		// The count is stored here, so setting the same count again while the bitmap is still
		// rendering starts no new job.
		if (mCurrentSelectionCount.getAndSet(selectedItems) == selectedItems) {
			// skip preparation. Same result has been set
			return;
		}
		// Same-count calls return above without taking a sequence number, so they do not cancel a
		// running job.
		final int mySequenceNumber = mSetSelectionCounter.incrementAndGet();
		Task.create(Exec.inBackground(), () -> {

			// Abort computation if new selected item has been set
			if (mySequenceNumber < mSetSelectionCounter.get()) {
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
			}

			int sizePx = UIProperties.dipToPix(24);
			int textSizePx = UIProperties.dipToPix(18);
			// A 24 dp bitmap cleared to transparent with a filled circle in the counter color.
			final Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_4444);
			bmp.eraseColor(0);
			Paint p = new Paint();
			p.setAntiAlias(true);
			Canvas canvas = new Canvas(bmp);
			p.setColor(mSelectionCounterColor);
			p.setStyle(Paint.Style.FILL);
			canvas.drawArc(new RectF(0, 0, sizePx, sizePx), 0, 360, true, p);
			p.setColor(Color.WHITE);
			String str = "" + selectedItems;
			p.setTextSize(textSizePx);

			Rect outTextBounds = new Rect();
			// The loop lowers the text size by 4 px per round, starting from 18 dp minus 4, until
			// the point (dstX, dstY) lies less than radius from (radius, radius).
			int radius = (sizePx >> 1) - 4;
			int validArea = radius * radius;
			int dstX;
			int dstY;
			// shrink the text until it fits into the circle
			do {
				textSizePx -= 4;
				p.setTextSize(textSizePx);
				p.getTextBounds(str, 0, str.length(), outTextBounds);
				int tmp = outTextBounds.bottom;
				// Top and bottom are swapped and the old top negated, so bottom holds the text's
				// height above the baseline.
				outTextBounds.bottom = -outTextBounds.top;
				outTextBounds.top = tmp;

				dstX = (sizePx - outTextBounds.width()) / 2;
				dstY = (sizePx - outTextBounds.height()) / 2;

				int tmpX = dstX - radius;
				int tmpY = dstY - radius;
				if ((tmpX * tmpX + tmpY * tmpY) < validArea) {
					break;
				}
			} while (true);

			// Bounds are moved by the chosen offset; the shifted bottom serves as the baseline y.
			outTextBounds.left += dstX;
			outTextBounds.right += dstX;
			outTextBounds.bottom += dstY;
			outTextBounds.top += dstY;

			float t = p.measureText(str);

			p.setTextAlign(Paint.Align.LEFT);
			// Horizontal centering uses the measured advance width rather than the bounds.
			canvas.drawText(str, (sizePx - t) / 2, outTextBounds.bottom, p);
			return Result.ok(bmp);

		}).whenDone(Exec.inMain(), r -> {
			// Abort computation if new selected item has been set
			if (mySequenceNumber < mSetSelectionCounter.get()) {
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
			}
			if (r.hasErr()) {
				return r;
			}
			setBitmapSelection(r.get());
			postInvalidate();
			return r;
		});
	}
}
