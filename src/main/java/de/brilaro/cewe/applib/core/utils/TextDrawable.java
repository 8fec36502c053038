/*
 * Renders one line of text centred in its bounds with a single Paint and works out the size again
 * on every draw. Colour, alpha and colour filter all go to that Paint.
 */
package de.brilaro.cewe.applib.core.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a text centred in its bounds; the text size fits the bounds' height unless given.
 */
public class TextDrawable extends Drawable {
	private final String mText;
	private final float mTextSize;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @param textSize text size in pixels; 0 fits the text to the bounds
	 */
	public TextDrawable(String text, float textSize) {
		// Null text becomes empty, and draw then paints nothing.
		mText = text == null ? "" : text;
		mTextSize = textSize;
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextColor(int color) {
		mPaint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		if (b.isEmpty() || mText.isEmpty()) {
			return;
		}
		// The automatic size starts at 90% of the bounds' height and shrinks in proportion if the
		// text is then wider than 90% of the width. Bounds 100 x 40 give size 36; a measured width
		// of 120 exceeds 90, so the size becomes 36 * 90 / 120 = 27.
		float size = mTextSize > 0 ? mTextSize : b.height() * 0.9f;
		mPaint.setTextSize(size);
		float width = mPaint.measureText(mText);
		// A size given in the constructor is never shrunk, so that text may overflow the bounds.
		if (mTextSize <= 0 && width > b.width() * 0.9f) {
			mPaint.setTextSize(size * b.width() * 0.9f / width);
		}
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float y = b.exactCenterY() - (fm.ascent + fm.descent) / 2;
		canvas.drawText(mText, b.exactCenterX(), y, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
