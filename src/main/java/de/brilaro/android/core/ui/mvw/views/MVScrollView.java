package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.physics.Dynamics;
import de.brilaro.android.core.ui.physics.ITouchDetector;
import de.brilaro.android.core.ui.physics.SimpleDynamics;
import de.brilaro.android.core.ui.physics.TouchDetector;
import de.brilaro.core.log.Log;

/**
 * Scrolls its first child only; further children are neither measured nor laid out. Scrolling is
 * driven by a touch detector and dynamics, not by the View scroll position.
 */
public class MVScrollView extends ViewGroup
		implements ITouchDetector.TouchListener {

	private ITouchDetector mTouchDetector;
	private Dynamics mDynamics;
	
	/** offset to the left which is not seen by the scroll value */
	private int mScrollPaddingLeft;
	/** offset to the top which is not seen by the scroll value */
	private int mScrollPaddingTop;
	/** offset to the right which is not seen by the scroll value */
	private int mScrollPaddingRight;
	/** offset to the bottom which is not seen by the scroll value */
	private int mScrollPaddingBottom;
	
	/**
	 * Null means no minimum was set; a set value is clamped to the available size in onMeasure.
	 */
	private Integer mMinWidth;
	private Integer mMinHeight;
	
	/**
	 * createTouchDetector reads this during init, so the detector starts with the vertical
	 * mode; setLayoutMode creates a new detector for the new mode.
	 */
	private int mLayoutMode = LAYOUTMODE_VERTICAL;
	
	public static final int LAYOUTMODE_VERTICAL = 0;
	public static final int LAYOUTMODE_HORIZONTAL = 1;
	/** vertical and horizontal, at the moment not implemented*/
	public static final int LAYOUTMODE_VERTICAL_AND_HORIZONTAL = 2;
	
	public MVScrollView(Context context) {
		super(context);
		init();
	}

	@Override
	public void setLayoutMode(int mode) {
		mLayoutMode = mode;
		if (mTouchDetector != null) {
			ITouchDetector det = createTouchDetector();
			if (det != null) {
				det.setDynamics(mDynamics);
				det.setScrollAlways(true);
				mTouchDetector = det;
			}
		}
	}

	public MVScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MVScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// onDraw must run because it advances the scroll animation on every frame.
		setWillNotDraw(false);
		mDynamics = createDynamics();
		mTouchDetector = createTouchDetector();
		// The dynamics must exist before the detector is given them, so the creation order is
		// fixed.
		mTouchDetector.setDynamics(mDynamics);
		mTouchDetector.setScrollAlways(true);
	}
	
	public void offsetDynamics(int off) {
		Log.d(getClass(), "### offset dyn: "+off);
		mTouchDetector.offsetDynamics(off);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(getChildCount() < 1) {
			return;
		}
		View v = getChildAt(0);
		v.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());

		
		switch (mLayoutMode) {
		case LAYOUTMODE_VERTICAL:
			// The child may scroll up until its bottom, plus the bottom scroll padding, meets the
			// bottom edge. Example: child 1000, view 400, padding 20 gives min -620 and max equal
			// to the top padding.
			mDynamics.setMinPosition(- v.getMeasuredHeight() + getHeight() - mScrollPaddingBottom);
			mDynamics.setMaxPosition(mScrollPaddingTop);
			break;
		case LAYOUTMODE_HORIZONTAL:
			mDynamics.setMinPosition(getMinScrollPosition(v));
			mDynamics.setMaxPosition(getMaxScrollPosition(v));
			
			break;
		}
	}
	
	/**
	 * Defines the scroll position for the most right view position which is still seen via the layout.
	 * e.g. the right border of the last item. If one cannot determine the right position of the child
	 * (which can be at a negative offset aka not seen), he shall override this method
	 * @param v the scrolled child
	 * @return the minimum scroll position
	 */
	protected int getMinScrollPosition(View v) {
		// Lets the child's right edge come to the horizontal centre. Example: width 400, child
		// 1000 gives 200 - 1000 = -800.
		return getMeasuredWidth()/2 - v.getMeasuredWidth();
	}
	
	/**
	 * Defines the scroll position for the most left view position which is still seen via the layout.
	 * If one cannot determine the left position of the child (which can be at a negative offset aka not seen),
	 * he shall override this method.
	 * @param v the scrolled child
	 * @return the maximum scroll position
	 */
	protected int getMaxScrollPosition(View v) {
		return getMeasuredWidth()/2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(getChildCount() < 1) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int lChildWidthSpec = 0;
		int lChildHeightSpec = 0;
		
		switch (mLayoutMode) {
		case LAYOUTMODE_VERTICAL:
			switch(widthMode) {
			case MeasureSpec.UNSPECIFIED:
				lChildWidthSpec = MeasureSpec.makeMeasureSpec(widthSize
						- getPaddingLeft() - getPaddingRight(),
						MeasureSpec.UNSPECIFIED);
				break;
			case MeasureSpec.EXACTLY:
				lChildWidthSpec = MeasureSpec.makeMeasureSpec(widthSize
						- getPaddingLeft() - getPaddingRight(),
						MeasureSpec.EXACTLY);
				break;
			case MeasureSpec.AT_MOST:
				lChildWidthSpec = MeasureSpec.makeMeasureSpec(widthSize
						- getPaddingLeft() - getPaddingRight(),
						MeasureSpec.AT_MOST);
				break;
			}
			// The scrolled axis is unbounded so the child may grow beyond the view.
			lChildHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);
			break;
		case LAYOUTMODE_HORIZONTAL:
			switch(heightMode) {
			case MeasureSpec.UNSPECIFIED:
				lChildHeightSpec = MeasureSpec.makeMeasureSpec(heightSize
						- getPaddingTop() - getPaddingBottom(),
						MeasureSpec.UNSPECIFIED);
				break;
			case MeasureSpec.EXACTLY:
				lChildHeightSpec = MeasureSpec.makeMeasureSpec(heightSize
						- getPaddingTop() - getPaddingBottom(),
						MeasureSpec.EXACTLY);
				break;
			case MeasureSpec.AT_MOST:
				lChildHeightSpec = MeasureSpec.makeMeasureSpec(heightSize - getPaddingTop() - getPaddingBottom(), MeasureSpec.AT_MOST);
				break;
			}
			lChildWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED);
			break;
		}
		
		View child = getChildAt(0);
		final int wspec = lChildWidthSpec;
		final int hspec = lChildHeightSpec;
		child.measure(wspec, hspec);
		
		// still not enough space?
		boolean hasChanged = false;
		
		Integer newsize = null;
		Integer newsizeWidth = null;
		Integer newsizeHeight = null;
		int i;
		if(mMinWidth != null) {
			// The minimum is capped by the size left after padding, so it never forces the child
			// larger than the view.
			int max = widthSize-getPaddingLeft() - getPaddingRight();
			i = Math.min(mMinWidth, max);
			if(i > child.getMeasuredWidth()) {
				newsizeWidth = i;
			}
		}
		if(mMinHeight != null) {
			int max = heightSize-getPaddingTop() - getPaddingBottom();
			i = Math.min(mMinHeight, max);
			
			if(i > child.getMeasuredHeight()) {
				newsizeHeight = i;
			}
		}
		if(newsizeWidth != null) {
			newsize = newsizeWidth;
			lChildWidthSpec = MeasureSpec.makeMeasureSpec(newsize, MeasureSpec.EXACTLY);
			hasChanged = true;
		}
		if(newsizeHeight != null) {
			newsize = newsizeHeight;
			lChildHeightSpec = MeasureSpec.makeMeasureSpec(newsize, MeasureSpec.EXACTLY);
			hasChanged = true;
		}
		
		// The child is measured a second time, with EXACTLY, only when a minimum exceeded its
		// first measured size.
		if(hasChanged) {
			child.measure(lChildWidthSpec, lChildHeightSpec);
		}
		
		int flayoutWidth = 0;
		int flayoutHeight = 0;
		
		switch(widthMode) {
		case MeasureSpec.EXACTLY:
			flayoutWidth = widthSize;
			break;
		case MeasureSpec.AT_MOST:
			// AT_MOST takes the child plus padding but never more than the offered size.
			flayoutWidth = Math.min(widthSize, child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight());
			break;
		case MeasureSpec.UNSPECIFIED:
			flayoutWidth = child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
			break;
		}
		
		switch(heightMode) {
		case MeasureSpec.EXACTLY:
			flayoutHeight = heightSize;
			break;
		case MeasureSpec.AT_MOST:
			flayoutHeight = Math.min(heightSize, child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
			break;
		case MeasureSpec.UNSPECIFIED:
			flayoutHeight = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			break;
		}

		setMeasuredDimension(flayoutWidth, flayoutHeight);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mTouchDetector.onTouch(this, event);
	}

	protected ITouchDetector createTouchDetector() {
		ITouchDetector det = null;
		// the last argument is the touch detector mode: 0 vertical, 1 horizontal
		switch (mLayoutMode) {
		case LAYOUTMODE_VERTICAL:
			// The third argument selects the detector mode: 0 vertical, 1 horizontal. The combined
			// mode creates no detector and returns null.
			det = new TouchDetector(this, this, 0);
			break;
		case LAYOUTMODE_HORIZONTAL:
			det = new TouchDetector(this, this, 1);
			break;
		}
		return det;
	}
	
	protected Dynamics createDynamics() {
		// The second argument is passed to SimpleDynamics unchanged.
		return new SimpleDynamics(getContext(), 5);
	}

	public void setScrollPadding(int left, int top, int right, int bottom) {
		mScrollPaddingLeft = left;
		mScrollPaddingTop = top;
		mScrollPaddingRight = right;
		mScrollPaddingBottom = bottom;
	}

	public void stop() {
		mTouchDetector.stop();
	}
	
	public void snapTo(int hor, int vert) {
		snapTo(hor, vert, true);
	}
	
	/**
	 * Only the coordinate of the current scroll axis is used; the other one is ignored.
	 */
	public void snapTo(int hor, int vert, boolean stopAnimation) {
		if(stopAnimation) {
			stop();
		}
		switch (mLayoutMode) {
		case LAYOUTMODE_HORIZONTAL:
			mTouchDetector.snapTo(hor);
			break;
		case LAYOUTMODE_VERTICAL:
			mTouchDetector.snapTo(vert);
			break;
		}
	}

	@Override
	public void TD_onIdle() {
		// NOP
	}	

	@Override
	public void TD_onImmediateTouch(float lx, float ly) {
		// NOP
	}

	@Override
	public void TD_downAt(int lx, int ly) {
		// NOP
	}

	@Override
	public void TD_onLateTouch(float lx, float ly) {
		// NOP
	}

	@Override
	public void TD_upAt(int lx, int ly) {
		// NOP
	}

	@Override
	public void TD_clickAt(int lx, int ly) {
		// NOP
	}

	@Override
	public boolean TD_longClickAt(int lx, int ly) {
		return false;
	}

	@Override
	public void TD_onFling(float x, float y) {
		// NOP
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Redraws keep coming while the detector reports an ongoing scroll; on API 16 and later
		// they are synced to the animation frame.
		if (mTouchDetector.computeScrollOffset()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postInvalidateOnAnimation();
			} else {
				invalidate();
			}
		}
	}

	public int getScrollPaddingTop() {
		return mScrollPaddingTop;
	}

	public int getScrollPaddingBottom() {
		return mScrollPaddingBottom;
	}

	public int getScrollPaddingLeft() {
		return mScrollPaddingLeft;
	}

	public int getScrollPaddingRight() {
		return mScrollPaddingRight;
	}
	
	@Override
	public void setMinimumWidth(int minWidth) {
		super.setMinimumWidth(minWidth);
		// Stored as well, because onMeasure applies the minimum to the child instead of to this
		// view.
		mMinWidth = minWidth;
	}
	
	@Override
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(minHeight);
		mMinHeight = minHeight;
	}
}
