/*
 * Draws a full rim circle, a progress arc over it and a centred text, all inside the largest
 * square at the view's top-left. setProgress and setText store their values and invalidate, and
 * onDraw reads them on each draw.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress (0..360 degrees) and shows a text in its middle.
 */
public class ProgressWheel extends View {
	private static final int FULL = 360;

	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private int mProgress;
	private String mText = "";

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = getResources().getDisplayMetrics().density;
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(6 * d);
		mRimPaint.setColor(0xFFDDDDDD);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(6 * d);
		mBarPaint.setColor(0xFFFF8800);
		mTextPaint.setColor(0xFF212121);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(16 * d);
	}

	/**
	 * @param progress the filled part in degrees, 0 to 360
	 */
	public void setProgress(int progress) {
		// Clamped to 0..360, so 400 stores 360 and -5 stores 0; the stored value is used directly
		// as the sweep angle.
		mProgress = Math.max(0, Math.min(FULL, progress));
		invalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	public void setText(String text) {
		mText = text == null ? "" : text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insetting by half the stroke width plus one pixel keeps the stroke inside the view: a 12
		// px stroke in a 200 px view gives bounds 7..193.
		float inset = mRimPaint.getStrokeWidth() / 2 + 1;
		float size = Math.min(getWidth(), getHeight());
		mBounds.set(inset, inset, size - inset, size - inset);
		canvas.drawArc(mBounds, 0, FULL, false, mRimPaint);
		// Starts at -90 degrees, the top, and sweeps clockwise by mProgress degrees.
		canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Subtracting half of ascent plus descent moves the baseline so the glyphs are centred
		// vertically on the ring's centre.
		canvas.drawText(mText, mBounds.centerX(), mBounds.centerY() - (fm.ascent + fm.descent) / 2, mTextPaint);
	}
}
