/*
 * Draws a double-headed measuring arrow across its bounds, horizontal or vertical by the start
 * gravity, and centers a text over it in an optional bubble drawable. The setters only store paint
 * and size values; setText and setFixedBubbleSize also invalidate so the drawable is redrawn. Each
 * draw measures the bubble again, from the fixed size or from the text.
 */
package de.brilaro.cewe.applib.core.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * A measuring arrow across its bounds (horizontal for left/right gravities, vertical for
 * top/bottom) with tips at both ends and a text in a bubble at its middle.
 */
public class ArrowDrawable extends Drawable {
	private final int mStartGravity;
	private final int mEndGravity;
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Length of each tip along the line in pixels; each tip spreads mTipSize/2 to either side of
	 * the line.
	 */
	private float mTipSize = 10;
	private String mText = "";
	private Drawable mBubble;
	private Rect mFixedBubble;

	public ArrowDrawable(int startGravity, int endGravity) {
		mStartGravity = startGravity;
		mEndGravity = endGravity;
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(2);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Only the start gravity's horizontal bits decide: LEFT or RIGHT (and START or END, whose
	 * masked bits equal them) give a horizontal arrow, while TOP or BOTTOM have no horizontal bits
	 * and give a vertical one.
	 */
	private boolean isHorizontal() {
		int g = mStartGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		return g == Gravity.LEFT || g == Gravity.RIGHT;
	}

	public void setStrokeWidth(float width) {
		mLinePaint.setStrokeWidth(width);
	}

	public void setLineColor(int color) {
		mLinePaint.setColor(color);
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
	}

	public void setTextSize(float size) {
		mTextPaint.setTextSize(size);
	}

	public void setTipSize(float size) {
		mTipSize = size;
	}

	public void setTextBubbleDrawable(Drawable bubble) {
		mBubble = bubble;
	}

	public void setText(String text) {
		// null becomes the empty string, which draw treats as no text and no bubble.
		mText = text == null ? "" : text;
		invalidateSelf();
	}

	/**
	 * Fixes the bubble to the given size (at 0,0), e.g. the widest of several labels, so changing
	 * the text does not change the bubble; null measures the current text again.
	 */
	public void setFixedBubbleSize(Rect size) {
		// Only the width and height are kept, placed at the origin in a new Rect, so later changes
		// to the caller's Rect do not affect it.
		mFixedBubble = size == null ? null : new Rect(0, 0, size.width(), size.height());
		invalidateSelf();
	}

	/**
	 * @return the size of the bubble as drawn (at 0,0): the fixed size if set, else the text's
	 */
	public Rect measureBubble() {
		return mFixedBubble != null ? new Rect(mFixedBubble) : measureText();
	}

	/**
	 * @return the size of the text bubble for the current text (at 0,0)
	 */
	public Rect measureText() {
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Padding is half the text size: at size 20 the pad is 10, so a text 50.3 px wide gives
		// width 51 + 20 = 71, and the height gets one pad in total, split between top and bottom.
		int pad = (int) (mTextPaint.getTextSize() / 2);
		int w = (int) Math.ceil(mTextPaint.measureText(mText)) + 2 * pad;
		int h = (int) Math.ceil(fm.descent - fm.ascent) + pad;
		return new Rect(0, 0, w, h);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float cx = b.exactCenterX();
		float cy = b.exactCenterY();
		Path p = new Path();
		if (isHorizontal()) {
			// The main line runs through the vertical center, then each tip is drawn as two
			// strokes back from its end point.
			p.moveTo(b.left, cy);
			p.lineTo(b.right, cy);
			p.moveTo(b.left + mTipSize, cy - mTipSize / 2);
			p.lineTo(b.left, cy);
			p.lineTo(b.left + mTipSize, cy + mTipSize / 2);
			p.moveTo(b.right - mTipSize, cy - mTipSize / 2);
			p.lineTo(b.right, cy);
			p.lineTo(b.right - mTipSize, cy + mTipSize / 2);
		} else {
			p.moveTo(cx, b.top);
			p.lineTo(cx, b.bottom);
			p.moveTo(cx - mTipSize / 2, b.top + mTipSize);
			p.lineTo(cx, b.top);
			p.lineTo(cx + mTipSize / 2, b.top + mTipSize);
			p.moveTo(cx - mTipSize / 2, b.bottom - mTipSize);
			p.lineTo(cx, b.bottom);
			p.lineTo(cx + mTipSize / 2, b.bottom - mTipSize);
		}
		canvas.drawPath(p, mLinePaint);
		if (!mText.isEmpty()) {
			Rect bubble = measureBubble();
			// Centered on the bounds' center; the float division before the int cast keeps odd
			// sizes within a pixel of center.
			bubble.offsetTo((int) (cx - bubble.width() / 2f), (int) (cy - bubble.height() / 2f));
			if (mBubble != null) {
				mBubble.setBounds(bubble);
				mBubble.draw(canvas);
			}
			Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			// ascent is negative, so moving the baseline by half of ascent plus descent centers
			// the glyphs vertically on cy.
			canvas.drawText(mText, cx, cy - (fm.ascent + fm.descent) / 2, mTextPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mLinePaint.setAlpha(alpha);
		mTextPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mLinePaint.setColorFilter(colorFilter);
		mTextPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Always reported as translucent, since only the strokes and the text are painted.
		return PixelFormat.TRANSLUCENT;
	}
}
