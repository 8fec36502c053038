// Stand-in for BubbleLayout (com.daasuu:BubbleLayout, not served by Maven Central): called members only.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame drawn as a rounded speech bubble with a triangular arrow on one side; the children are
 * padded so they stay clear of the arrow.
 */
public class BubbleLayout extends FrameLayout {
	private final float mDensity;
	private float mArrowWidth;
	private float mArrowHeight;
	private float mArrowPosition;
	private float mCornersRadius;
	private ArrowDirection mArrowDirection = ArrowDirection.LEFT;
	private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	public BubbleLayout(Context context) {
		this(context, null);
	}

	public BubbleLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * attrs and defStyleAttr go to FrameLayout only. BubbleLayout itself reads its bl_ arrow,
	 * corner, color and direction attributes from them, but here every instance starts from the
	 * fixed defaults below, whatever the layout XML sets.
	 */
	public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mDensity = context.getResources().getDisplayMetrics().density;
		mArrowWidth = 8 * mDensity;
		mArrowHeight = 8 * mDensity;
		mArrowPosition = 12 * mDensity;
		mCornersRadius = 0;
		mFill.setColor(0xFFFFFFFF);
		mFill.setStyle(Paint.Style.FILL);
		mStroke.setColor(0xFF7F7F7F);
		mStroke.setStyle(Paint.Style.STROKE);
		mStroke.setStrokeWidth(mDensity);
		setWillNotDraw(false);
		applyPadding();
	}

	public float getArrowWidth() {
		return mArrowWidth;
	}

	public float getArrowHeight() {
		return mArrowHeight;
	}

	public float getArrowPosition() {
		return mArrowPosition;
	}

	public float getCornersRadius() {
		return mCornersRadius;
	}

	public ArrowDirection getArrowDirection() {
		return mArrowDirection;
	}

	public BubbleLayout setArrowWidth(float arrowWidth) {
		mArrowWidth = arrowWidth;
		applyPadding();
		return this;
	}

	public BubbleLayout setArrowHeight(float arrowHeight) {
		mArrowHeight = arrowHeight;
		applyPadding();
		return this;
	}

	public BubbleLayout setArrowPosition(float arrowPosition) {
		mArrowPosition = arrowPosition;
		invalidate();
		return this;
	}

	public BubbleLayout setCornersRadius(float cornersRadius) {
		mCornersRadius = cornersRadius;
		invalidate();
		return this;
	}

	public BubbleLayout setArrowDirection(ArrowDirection arrowDirection) {
		mArrowDirection = arrowDirection;
		applyPadding();
		return this;
	}

	public BubbleLayout setBubbleColor(int color) {
		mFill.setColor(color);
		invalidate();
		return this;
	}

	public BubbleLayout setStrokeColor(int color) {
		mStroke.setColor(color);
		invalidate();
		return this;
	}

	private void applyPadding() {
		int a = (int) mArrowHeight;
		int left = mArrowDirection == ArrowDirection.LEFT ? a : 0;
		int right = mArrowDirection == ArrowDirection.RIGHT ? a : 0;
		int top = mArrowDirection == ArrowDirection.TOP ? a : 0;
		int bottom = mArrowDirection == ArrowDirection.BOTTOM ? a : 0;
		setPadding(left, top, right, bottom);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		RectF body = new RectF(0, 0, w, h);
		switch (mArrowDirection) {
			case LEFT: body.left += mArrowHeight; break;
			case RIGHT: body.right -= mArrowHeight; break;
			case TOP: body.top += mArrowHeight; break;
			default: body.bottom -= mArrowHeight; break;
		}
		mPath.reset();
		mPath.addRoundRect(body, mCornersRadius, mCornersRadius, Path.Direction.CW);
		Path arrow = new Path();
		float p = mArrowPosition;
		switch (mArrowDirection) {
			case LEFT:
				arrow.moveTo(body.left, p);
				arrow.lineTo(0, p + mArrowWidth / 2);
				arrow.lineTo(body.left, p + mArrowWidth);
				break;
			case RIGHT:
				arrow.moveTo(body.right, p);
				arrow.lineTo(w, p + mArrowWidth / 2);
				arrow.lineTo(body.right, p + mArrowWidth);
				break;
			case TOP:
				arrow.moveTo(p, body.top);
				arrow.lineTo(p + mArrowWidth / 2, 0);
				arrow.lineTo(p + mArrowWidth, body.top);
				break;
			default:
				arrow.moveTo(p, body.bottom);
				arrow.lineTo(p + mArrowWidth / 2, h);
				arrow.lineTo(p + mArrowWidth, body.bottom);
				break;
		}
		arrow.close();
		mPath.addPath(arrow);
		canvas.drawPath(mPath, mFill);
		canvas.drawPath(mPath, mStroke);
		super.dispatchDraw(canvas);
	}
}
