/*
 * Lays out one or more scrolling wheels side by side. Each wheel is bound to one Adapter and kept
 * in a map from that adapter to its wheel, so callers can read or set the selection per adapter.
 * Each wheel wraps a vertical list, keeps the list's visible rect in step with its own scroll and
 * size, and draws shadows and a centered glass band over it. When scrolling comes to rest, the
 * wheel snaps the child nearest the center into the band and reports the change through the
 * item-changed listener 200 ms later. Taps go through pressed and clicked state handlers: a tap on
 * another item snaps to it, and a tap on the selected item is reported as such.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.views.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.views.MVListVert;
import de.brilaro.android.core.ui.mvw.views.MVScrollView;

import java.util.HashMap;
import java.util.Map;

import std.Optional;

public class MVW_Wheelspinner extends ViewGroup {

	/**
	 * Null until setAdapter or setMultipleAdapters first runs; each of those calls replaces it
	 * with a fresh map.
	 */
	private HashMap<Adapter, Wheelspinner> mWheelspinners;
	private OnItemClickedListener mOnItemClickedListener;
	private OnItemChangedListener mOnItemChangedListener;
	/**
	 * Shared floor for every wheel's measured width, read in Wheelspinner.onMeasure; set only
	 * through the outer setMinimumWidth.
	 */
	private int mMinimumWidth = 0;

	public MVW_Wheelspinner(Context context) {
		super(context);
	}

	public MVW_Wheelspinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVW_Wheelspinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickedListener(final OnItemClickedListener l) {
		mOnItemClickedListener = l;
	}

	public void setOnItemChangedListener(final OnItemChangedListener l) {
		mOnItemChangedListener = l;
	}

	/**
	 * One scrolling wheel that tracks a wanted, a current and a last reported position. It snaps
	 * an item into the band on taps and whenever scrolling comes to rest.
	 */
	private class Wheelspinner extends MVScrollView {

		private Bitmap mBmpShadowTop;
		private Bitmap mBmpShadowBot;
		private Drawable mDrwShadowInner;
		private Bitmap mCustomBmpGlass;
		private Paint mCustomSideDecorPaint;
		private int mCustomSideDecorWidth;
		private int mGlassHeight;
		private MVListVert mMVG;
		/**
		 * Position shown in the band; null until something is selected, which
		 * getPositionOfSelectedChild reports as 0.
		 */
		private Integer mPositionCurrent;
		/**
		 * Position requested through selectChild that still has to be reached. It is retried on
		 * each layout and cleared by a touch-down or when a snap lands on it.
		 */
		private Integer mPositionWanted;
		/**
		 * Position last handed to the change callback, so TD_onIdle posts only when the position
		 * differs.
		 */
		private Integer mPositionLast;
		/**
		 * Pending delayed change callback, kept so that a newer idle can cancel it.
		 */
		private Runnable mRunOnChangedItem;
		/**
		 * Set by a touch-down and cleared by selectChild; passed to the listener as fromUser.
		 */
		private boolean mFromUser = false;
		private MGestureEventHandler mGestureEventHandler;
		private final int STANDARD_HEIGHT = UIProperties.dipToPix(STANDARD_HEIGHT_DIP);

		public Wheelspinner(Context context) {
			super(context);
		}

		@Override
		public void init() {
			super.init();
			// Without this a ViewGroup can skip its own draw pass, and the shadows and glass would
			// not be painted.
			setWillNotDraw(false);
			final Context context = getContext();

			setPadding(UIProperties.dipToPix(10), 0, UIProperties.dipToPix(10), 0);

			mGlassHeight = UIProperties.dipToPix(48);

			mMVG = new MVListVert(context) {
				@Override
				protected void onDatasetChanged() {
					super.onDatasetChanged();
					checkSelectedPosition();
				}

				@Override
				protected void onDatasetInvalidated() {
					super.onDatasetInvalidated();
				}

				private void checkSelectedPosition() {
					// Posted so the clamp runs after the list has rebuilt its children; with an
					// empty adapter there is no selection and nothing is clamped.
					post(new Runnable() {
						@Override
						public void run() {
							Integer selected = getPositionOfSelectedChild();
							// clamp the selection to the new item count
							if (selected != null)
								selectChild(Math.min(selected, mMVG.getAdapter().getCount() - 1));
						}
					});
				}
			};
			// The list's view group is the only content of this scroll view; its visible window is
			// pushed in through setViewRect.
			addView(mMVG.getViewGroup());

			// The pressed handler is shared: the clicked handler depends on it, and both listen to
			// the same gesture handler, which onTouchEvent feeds.
			MCSHPressed mcshPressed = new MCSHPressed(mMVG);
			mMVG.addChildrenStateHandler(mcshPressed);

			mGestureEventHandler = new MGestureEventHandler(getContext());
			mGestureEventHandler.registerGestureListener(mcshPressed);

			MCSHClicked mcshClicked = new MCSHClicked(mMVG, mcshPressed);
			mMVG.addChildrenStateHandler(mcshClicked);

			mGestureEventHandler.registerGestureListener(mcshClicked);

			mcshClicked.registerListner(new MCSHClicked.MCSHClickedListener() {
				@Override
				public void onClicked(View v, int id) {
					if (mPositionCurrent != null && id == mPositionCurrent) {
						//	wenn der User das derzeitig focussierte focussiert,
						//  callback OnClick weil es schon focussiert ist
						if (mOnItemClickedListener != null) {
							mOnItemClickedListener.onSelectedItemClicked(mMVG.getAdapter(), id);
						}
					} else {
						// Another item was tapped: report the click, then snapToChild makes that
						// item current and centers it.
						if (mOnItemClickedListener != null) {
							mOnItemClickedListener.onItemClicked(mMVG.getAdapter(), id);
						}
						snapToChild(v);
					}
				}
			});

			// Decoded once per wheel here and reused on every draw.
			final Resources res = context.getResources();
			mBmpShadowTop = BitmapFactory.decodeResource(res, R.drawable.wheelspinner_shadow_top);
			mBmpShadowBot = BitmapFactory.decodeResource(res, R.drawable.wheelspinner_shadow_bottom);
			mDrwShadowInner = res.getDrawable(R.drawable.wheelspinner_inner_shadow);

			mCustomSideDecorPaint = new Paint();
			mCustomSideDecorPaint.setColor(0xffC00010);
			mCustomSideDecorWidth = UIProperties.dipToPix(5);

			mCustomBmpGlass = BitmapFactory.decodeResource(res, R.drawable.wheelspinner_glass);

		}

		@Override
		public void draw(Canvas canvas) {
			final int widgetWidth = getWidth();
			final int widgetHeight = getHeight();
			canvas.drawColor(Color.WHITE);
			// The list is drawn first and the decorations go over it.
			super.draw(canvas);
			// For example, a 612 px wheel with a 144 px band gives glassTop 234 and glassBottom
			// 378.
			final int glassTop = widgetHeight / 2 - mGlassHeight / 2;
			final int glassBottom = glassTop + mGlassHeight;

			canvas.save();
			// The canvas is offset by the scroll, so translating by scrollY pins the side strip,
			// shadows and glass to the visible window.
			canvas.translate(0, getScrollY());
			canvas.drawRect(0, 0, mCustomSideDecorWidth, widgetHeight, mCustomSideDecorPaint);

			// The top shadow fills from the top edge down to the band and the bottom shadow from
			// the band to the bottom edge. The glass covers the band itself and is drawn last.
			Tileable.tileHorSloppyStretchVer(mBmpShadowTop, canvas, 0, 0, widgetWidth, glassTop, null);
			Tileable.tileHorSloppyStretchVer(mBmpShadowBot, canvas, 0, glassBottom, widgetWidth, widgetHeight, null);
			mDrwShadowInner.setBounds(0, 0, widgetWidth, widgetHeight);
			mDrwShadowInner.draw(canvas);

			Tileable.tileHorSloppyStretchVer(mCustomBmpGlass, canvas, 0, glassTop, widgetWidth, glassBottom, null);
			canvas.restore();
		}

		@Override
		protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			int scrollX = getScrollX();
			int scrollY = getScrollY();

			// Keeps the list's visible rect equal to the scrolled window after a resize;
			// onScrollChanged does the same after scrolling.
			mMVG.setViewRect(scrollX, scrollY, scrollX + w, scrollY + h, 1f);
		}

		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params) {
			mMVG.setLayoutParams(params);
			super.setLayoutParams(params);
		}

		@Override
		protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			// Skips the update when the offset did not actually move.
			if (l != oldl || t != oldt) {
				mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1f);
			}
		}

		public void setGravity(int gravity) {
			mMVG.setGravity(gravity);
		}

		public Adapter getAdapter() {
			return mMVG.getAdapter();
		}

		public void setAdapter(Adapter ad) {
			mMVG.setAdapter(ad);
		}

		/**
		 * Linear scan for the child whose vertical middle, in window coordinates, is nearest the
		 * window's middle. On a tie the earlier child wins; with no children it returns null.
		 */
		private View getChildClosestToCenter() {
			View retval = null;
			int childCount = mMVG.getChildCount();
			int center = getHeight() / 2;
			int minDiff = Integer.MAX_VALUE;

			for (int i = 0; i < childCount; ++i) {
				View child = mMVG.getChildAt(i);
				int diff = Math.abs(
						(child.getTop() + child.getHeight() / 2) - getScrollY() - center);

				if (diff < minDiff) {
					minDiff = diff;
					retval = child;
				}
			}
			return retval;
		}

		/**
		 * Scroll offset that centers an item: its top minus half the wheel height plus half its
		 * own height. For example, top 400, height 144 and a 612 px wheel give 400 - 306 + 72 =
		 * 166. The laid-out view is looked up using the position as view id; otherwise the list
		 * layout supplies top and height. Returns none when either is unknown.
		 */
		private Optional<Integer> getTopOfChildByPosition(int position) {
			int top;
			View viewAtPos = mMVG.findViewById(position);
			if (viewAtPos != null) {
				top = (viewAtPos.getTop() - getMeasuredHeight() / 2) + (viewAtPos.getMeasuredHeight() / 2);
			} else {
				final MLListVert mlListVert = (MLListVert) mMVG.getLayoutCurrent();
				final Optional<Integer> topNullable = mlListVert.getSpecificItemTop(position);
				if (!topNullable.isPresent()) {
					return Optional.none();
				}
				final Optional<Integer> heightNullable = mlListVert.getSpecificItemHeight(position);
				if (!heightNullable.isPresent()) {
					return Optional.none();
				}
				top = (topNullable.get() - getMeasuredHeight() / 2) + (heightNullable.get() / 2);
			}
			return Optional.some(top);
		}

		/**
		 * @return true if the selection of the child was successful; false if the view is not measured yet or the
		 * position is out of bounds
		 */
		public boolean selectChild(int position) {
			// The request is stored before any check, so onLayout can retry it while the wheel is
			// unmeasured. mFromUser is cleared so the next change counts as programmatic.
			mPositionWanted = position;
			mPositionCurrent = position;
			mFromUser = false;
			// A height under 5 px counts as not measured yet.
			if (getMeasuredHeight() < 5) {
				return false;
			} else {
				try {
					Optional<Integer> top = getTopOfChildByPosition(position);
					if (top.isPresent()) {
						snapTo(0, -top.get(), false);
					}
					// Reported as success even when no top was known and nothing scrolled, so
					// onLayout requests no further layout for it.
					return true;
				} catch (ArrayIndexOutOfBoundsException e) {
					return false;
				}
			}
		}

		public Integer getPositionOfSelectedChild() {
			// Null for a missing or empty adapter; otherwise the current position, or 0 before
			// anything was selected.
			if (getAdapter() == null || getAdapter().isEmpty()) {
				return null;
			} else {
				if (mPositionCurrent == null) {
					return 0;
				} else {
					return mPositionCurrent;
				}
			}
		}

		/**
		 * Makes the child's position current. If no selection is pending, or the pending one is
		 * reached, it clears the request and centers the child; otherwise it scrolls to the
		 * pending position, so a selectChild request takes precedence.
		 */
		private void snapToChild(View v) {
			mPositionCurrent = mMVG.getViewPositionByItemId(v.getId());
			if (mPositionWanted == null || mPositionCurrent == mPositionWanted) {
				mPositionWanted = null;
				// Puts the child's middle at the wheel's middle. For example, top 500, height 144
				// and a 612 px wheel give -500 - 72 + 306 = -266.
				snapTo(0, -v.getTop() - v.getHeight() / 2 + getHeight() / 2);
			} else {
				Optional<Integer> top = getTopOfChildByPosition(mPositionWanted);
				if (top.isPresent()) {
					snapTo(0, -top.get(), false);
				}
			}
		}

		@Override
		public void TD_onIdle() {
			super.TD_onIdle();
			View child = getChildClosestToCenter();
			if (child == null) {
				return;
			}
			snapToChild(child);

			if (mPositionCurrent != mPositionLast) {
				if (mRunOnChangedItem != null) {
					removeCallbacks(mRunOnChangedItem);
				}
				// Reads mPositionCurrent when it runs, not when it is posted.
				mRunOnChangedItem = new Runnable() {
					@Override
					public void run() {
						mRunOnChangedItem = null;
						if (mOnItemChangedListener != null) {
							mOnItemChangedListener.onItemChanged(getAdapter(), mPositionCurrent, mFromUser);
						}
					}
				};
				postDelayed(mRunOnChangedItem, 200);
				mPositionLast = mPositionCurrent;
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// if no height is given, use the standard dimension
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(STANDARD_HEIGHT, MeasureSpec.EXACTLY);
			}

			// Raises the width spec size to the shared minimum while keeping the parent's mode.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(
					Math.max(MeasureSpec.getSize(widthMeasureSpec), mMinimumWidth),
					MeasureSpec.getMode(widthMeasureSpec));

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Scroll padding of half the measured height at each end, for example 306 px on a 612
			// px wheel, matching the half-height offsets used to center items.
			setScrollPadding(0, getMeasuredHeight() / 2, 0, getMeasuredHeight() / 2);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);

			// A pending selectChild is retried after every layout; while the wheel is unmeasured
			// it fails and another layout is requested.
			if (mPositionWanted != null) {
				if (!selectChild(mPositionWanted)) {
					requestLayout();
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Keeps ancestors from taking over the gesture once the wheel receives touches.
			requestDisallowInterceptTouchEvent(true);
			boolean retval = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A touch-down marks later changes as user-made and drops any pending programmatic
				// selection.
				mFromUser = true;
				mPositionWanted = null;
			}
			// Both the gesture handler and the scroll view see every event; the result is true if
			// either consumed it.
			retval |= mGestureEventHandler.onTouchEvent(event);
			retval |= super.onTouchEvent(event);
			return retval;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Always intercepts, so item views never get touches directly; taps are detected by
			// the gesture handler instead.
			return true;
		}
	}

	/**
	 * Places the wheels left to right at their measured sizes, starting at x 0 and y 0.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int childCount = getChildCount();

		int offsetX = 0;

		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			child.layout(offsetX, 0, offsetX + child.getMeasuredWidth(), 0 + child.getMeasuredHeight());

			offsetX += child.getMeasuredWidth();
		}
	}

	/**
	 * Default wheel height in dip, used when the parent gives no exact height.
	 */
	public static final int STANDARD_HEIGHT_DIP = 204;

	public void setAdapter(Adapter mAdapter) {
		// The wheels added earlier go with the adapter map they were kept in.
		removeAllViews();
		mWheelspinners = new HashMap<Adapter, Wheelspinner>();
		Wheelspinner wheelspinner = new Wheelspinner(getContext());
		mWheelspinners.put(mAdapter, wheelspinner);
		wheelspinner.setAdapter(mAdapter);
		addView(wheelspinner);
	}

	/**
	 * Creates one wheel per adapter in array order, laid out left to right. A repeated adapter
	 * keeps only its last wheel in the map, though every wheel is added as a view.
	 */
	public void setMultipleAdapters(final Adapter[] adapters) {
		removeAllViews();
		mWheelspinners = new HashMap<Adapter, Wheelspinner>();
		for (int i = 0; i < adapters.length; i++) {
			Wheelspinner wheelspinner = new Wheelspinner(getContext());
			mWheelspinners.put(adapters[i], wheelspinner);
			wheelspinner.setAdapter(adapters[i]);
			addView(wheelspinner);
		}
	}

	/**
	 * Measures each wheel with at most the parent width, sums their widths and keeps the tallest
	 * height. Under an exact parent width larger than the sum, each wheel is remeasured scaled by
	 * parentWidth / sum. For example, widths 100 and 200 in an exact 600 give a factor of 2.0 and
	 * widths 200 and 400. Otherwise the summed width is kept.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		int width = 0;
		int height = 0;
		final int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
			width += child.getMeasuredWidth();
		}

		// A float division, so a zero sum raises no exception; the factor is used only when the
		// sum is below an exact parent width.
		float childWidthFactor = (float) parentWidth / width;
		if (widthMode == MeasureSpec.EXACTLY && width < parentWidth) {
			width = 0;
			for (int i = 0; i < childCount; i++) {
				final View child = getChildAt(i);
				// The cast truncates, so the rescaled sum can fall a few pixels short of the
				// parent width.
				child.measure(
						MeasureSpec.makeMeasureSpec((int) (child.getMeasuredWidth() * childWidthFactor), MeasureSpec.EXACTLY),
						heightMeasureSpec);
				width += child.getMeasuredWidth();
			}
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Reaches every wheel in the map; does nothing before an adapter was set.
	 */
	public void setGravity(int gravity) {
		if (mWheelspinners != null) {
			for (Map.Entry<Adapter, Wheelspinner> entry : mWheelspinners.entrySet()) {
				entry.getValue().setGravity(gravity);
			}
		}
	}

	public Integer getSelectedPositionByAdapter(final Adapter adapter) {
		Wheelspinner result = mWheelspinners.get(adapter);
		if (result == null) {
			return null;
		}
		return result.getPositionOfSelectedChild();
	}

	/**
	 * An unknown adapter is ignored; a position at or past the count throws, while negative
	 * positions are not checked here.
	 */
	public void selectChildBy(final Adapter adapter, int position) {
		Wheelspinner result = mWheelspinners.get(adapter);
		if (result == null) {
			return;
		}
		if (position >= adapter.getCount()) {
			throw new IndexOutOfBoundsException(
					"position " + position + " isn't in adapter with count of " + adapter.getCount());
		}
		// The result is dropped; an unmeasured wheel keeps the request and applies it on a later
		// layout.
		result.selectChild(position);
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		super.setMinimumWidth(minWidth);
		mMinimumWidth = minWidth;
	}

	/**
	 * Sets the View minimum width of one wheel only, not the shared floor its onMeasure reads.
	 */
	public void setMinimumWidthByAdapter(final Adapter adapter, int minWidth) {
		Wheelspinner result = mWheelspinners.get(adapter);
		if (result == null) {
			return;
		}
		result.setMinimumWidth(minWidth);
	}

	/**
	 * onSelectedItemClicked fires for a tap on the item already in the band, onItemClicked for a
	 * tap on any other item.
	 */
	public interface OnItemClickedListener {

		void onItemClicked(Adapter adapter, int position);

		void onSelectedItemClicked(Adapter adapter, int position);
	}

	public interface OnItemChangedListener {
		/**
		 * fromUser is true if a touch-down happened since the last selectChild.
		 */
		void onItemChanged(Adapter adapter, int position, boolean fromUser);
	}
}
