/*
 * A vertical ScrollView that wraps a single inner list view group (an MVBasic delegate) and
 * manages its visible rectangle, pending scroll targets, child touch states and drag starts. Every
 * scroll or size change is turned into a view rect that is pushed to the delegate. Scroll requests
 * made before the content is measured are stored in mForceScrollTo or mScrollToItemByPosition.
 * They are applied later by the delegate's layout listener, onMeasure, setViewRect and the
 * scrollTo override. Touch events go to a gesture handler that feeds the lazily created
 * child-state handlers, then to the ScrollView, unless a horizontal drag has been handed to the
 * drag-start listener.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDDragStartable;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;
import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.views.MVBasic;
import de.brilaro.android.core.ui.mvw.views.MVListVert;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

/**
 * A vertical scroll list with children management.
 */
public class MVW_ScrollListVert<CustomAdapter extends Adapter> extends
		ScrollView implements MVW_BasicScrollList<CustomAdapter>,
		DnDDragStartable {
	private final static boolean DEBUG_TOUCH_EVENTS = false;
	private MVBasic<CustomAdapter> mMVG;
	private MCSHPressed mPressedHandler = null;
	private MCSHSelected mSelectedHandler = null;
	private MCSHMultiSelected mMultiSelectedHandler = null;
	private MCSHClicked mClickedHandler = null;
	private MCSHDoubleClicked mDoubleClickedHandler = null;
	private MCSHLongPressed mLongPressedHandler = null;
	private OnTouchListener mOnTouchListener;
	private int mGravity;
	private Drawable mFixedBackground;
	private DnDOnDragStartListener mDragStartListener;
	private float mTouchDownX;
	private float mTouchDownY;
	private boolean mIsDragging = false;
	private boolean mInterceptForwardTouchEvents = false;
	private boolean mScrollingEnabled = true;
	private MGestureEventHandler mGestureEventHandler;
	private Point mForceScrollTo;
	/**
	 * Item index whose top could not yet be resolved; retried by the layout listener and by
	 * onMeasure until the layout can supply a top.
	 */
	private Integer mScrollToItemByPosition;
	/**
	 * Inner group size from the previous measure pass; null until the first pass, which only
	 * records it.
	 */
	private Integer mLastMeasuredWidth;
	private Integer mLastMeasuredHeight;
	/**
	 * Horizontal travel in pixels past which a touch becomes a drag, set from 80 dip in init.
	 */
	private int mDragDistance;
	/**
	 * Set when the delegate reports a page added at the start, so the next size change shifts the
	 * scroll by the growth and keeps the same content in view.
	 */
	private boolean mKeepScrollPositionDuringNextMeasure;

	public MVW_ScrollListVert(Context context) {
		super(context);
		init();
	}

	public MVW_ScrollListVert(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MVW_ScrollListVert(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Creates the {@link MVBasic} which is used internal as delegation.
	 * Overriding this method will effect on the used {@link MVBasic} for the
	 * whole class
	 * 
	 * @param context
	 * @return new {@link MVListVert}
	 */
	protected MVBasic<CustomAdapter> createMVList(Context context) {
		// Called from init during construction, so an override runs before the subclass's own
		// field initializers.
		return new MVListVert<CustomAdapter>(context);
	}

	private void init() {
		// Converted once to pixels; shouldStartDrag compares raw touch coordinates against it.
		mDragDistance = UIProperties.dipToPix(80f);
		mGestureEventHandler = new MGestureEventHandler(getContext());
		mMVG = createMVList(getContext());
		// The delegate's view group becomes the only child of this ScrollView, so its coordinates
		// are content coordinates offset by the scroll position.
		addView(mMVG.getViewGroup());

		mMVG.setOnClearListener(() -> mMVG.clearAllChilrdenStates());

		// The delegate asks isLayoutBlocked before laying out; returning true reports the layout
		// as blocked while a pending scroll is still being applied.
		mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {
			@Override
			public boolean isLayoutBlocked() {
				if (mScrollToItemByPosition != null) {
					// This call clears the pending index first and stores it again only if the top
					// is still unknown, so the branch repeats until the position resolves.
					forceScrollToItemByPosition(mScrollToItemByPosition);
					return true;
				}

				if (mForceScrollTo != null) {
					int fwidth = mForceScrollTo.x;
					int fheight = mForceScrollTo.y;

					// check for X
					fwidth = Math.min(
							fwidth,
							Math.max(0,
									mMVG.getMeasuredWidth() - getMeasuredWidth()));
					// Unlike the other clamps, this one also floors at zero. With forced y 5000,
					// content 3000 and viewport 800, it becomes min(5000, 2200) = 2200.
					fheight = Math.max(0, Math.min(
							fheight,
							Math.max(0,
									mMVG.getMeasuredHeight()
											- getMeasuredHeight())));

					// Layout stays blocked only while the vertical offset still differs. Once it
					// matches, layout proceeds. mForceScrollTo is cleared by a later
					// ACTION_DOWN or scroll request.
					if (fheight != getScrollY()) {
						MVW_ScrollListVert.this.scrollTo(fwidth, fheight);
						return true;
					}

				}

				return false;
			}

			@Override
			public void onAddedPageStart() {
				// Consumed by the next onMeasure that sees a changed inner size.
				mKeepScrollPositionDuringNextMeasure = true;
			}

			@Override
			public void onAddedPageEnd() {
			}
		});
	}

	public void setLayoutParams(FrameLayout.LayoutParams params) {
		// This is an overload, chosen only when the argument's static type is
		// FrameLayout.LayoutParams. The same params object is given to the inner group and to this
		// view.
		mMVG.setLayoutParams(params);
		super.setLayoutParams(params);
	}

	@Override
	public void setPaddingBetweenChildreen(int px) {
		mMVG.setPaddingBetweenChildren(px);
	}

	@Override
	public int getPaddingBetweenChildren() {
		return mMVG.getPaddingBetweenChildren();
	}

	@Override
	public ModularViewGroup getModview() {
		return mMVG;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The delegate needs the new viewport size even if the scroll offset did not move.
		setViewRect(w, h);
	}

	private void setViewRect(int width, int height) {
		int left = getScrollX();
		int top = getScrollY();

		// A pending forced scroll wins over the current offset, unless an item-position scroll is
		// also pending. Forced y 5000 with content 3000 and viewport 800 gives a rect starting at
		// y 2200.
		if (mScrollToItemByPosition == null && mForceScrollTo != null) {
			int fwidth = mForceScrollTo.x;
			int fheight = mForceScrollTo.y;

			// check for X
			fwidth = Math.min(fwidth,
					Math.max(0, mMVG.getMeasuredWidth() - getMeasuredWidth()));
			fheight = Math.min(fheight,
					Math.max(0, mMVG.getMeasuredHeight() - getMeasuredHeight()));

			left = fwidth;
			top = fheight;
		}

		mMVG.setViewRect(left, top, left + width, top + height, 1f);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The rect is only refreshed on a real move, but every registered listener is told on each
		// call.
		if (l != oldl || t != oldt) {
			mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1);
		}

		for (ScrollChangedListener sl : mOnScrollChangedListeners) {
			sl.onScrollChanged(l, t, oldl, oldt);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setViewRect(getWidth(), getHeight());
	}

	@Override
	public void setGravity(int gravity) {
		mGravity = gravity;
		mMVG.setGravity(gravity);
	}

	@Override
	public int getGravity() {
		return mGravity;
	}

	@Override
	public void setEnabled(boolean value) {
		mMVG.setEnabled(value);
		super.setEnabled(value);
	}

	/**
	 * Handles the drag and scrolling event. At first the touch event will be
	 * passed to internal {@link #mGestureEventHandler} instance\n
	 * If the {@link #mOnTouchListener} isn't <code>null</code>, the touch
	 * events are also passed to the <code>onTouch</code> method\n
	 * A drag is started if
	 * <ul>
	 * <li>the scroll view is not already dragging</li>
	 * <li>the drag listener is <code>registered</code> and available</li>
	 * <li>{@link #shouldStartDrag(MotionEvent)} returns <code>true</code></li>
	 * </ul>
	 * lastly only call {@link ScrollView#onTouchEvent(MotionEvent)} if the
	 * scroll view is currently <b>not</b> dragging\n
	 * <b>Note:</b> normally you don't need to re-implement this method\n
	 * 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch fall through to views behind this one; no state is
		// updated.
		if (!isEnabled() || getVisibility() != VISIBLE) {
			return false;
		}
		// The gesture handler sees every event first, including ones later consumed by a drag, so
		// the child-state handlers always get the full sequence.
		mGestureEventHandler.onTouchEvent(event);
		if (mOnTouchListener != null) {
			mOnTouchListener.onTouch(this, event);
		}
		int act = event.getAction();
		// Up and cancel end any drag and are passed to the inner group without the scroll offset
		// that forwarded events get.
		if (act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_UP) {
			mIsDragging = false;
			mMVG.getViewGroup().dispatchTouchEvent(event);
		} else {
			if (!mIsDragging) {
				if(act == MotionEvent.ACTION_DOWN){
					if (mInterceptForwardTouchEvents) {
						// Keeps parents from stealing the gesture while this view forwards events
						// itself.
						requestDisallowInterceptTouchEvent(true);
					}
					mTouchDownX = event.getX();
					mTouchDownY = event.getY();
					// A new touch drops any pending forced position; otherwise the scrollTo
					// override would pin the view while the user scrolls.
					mForceScrollTo = null;
				}
				
				if (mDragStartListener != null) {
					if (shouldStartDrag(event)) {
						if (!mIsDragging) {
							mDragStartListener.startAsDrag(event);
							// The event is rewritten to CANCEL so the ScrollView stops tracking
							// its own scroll gesture. The local act still holds the original
							// action.
							event.setAction(MotionEvent.ACTION_CANCEL);
							super.onTouchEvent(event);
						}
						// While set, the ScrollView gets no further events until the next up or
						// cancel.
						mIsDragging = true;
					}
				}
			}
		}

		if (!mIsDragging) {
			// on API 16 the scroll view may throw an IllegalArgumentException here
			if (API.getSdkVersion() == 16) {
				try {
					super.onTouchEvent(event);
				} catch (IllegalArgumentException ex) {
					// nothing to do here
				}
			} else {
				super.onTouchEvent(event);
			}

			// When forwarding is on, onInterceptTouchEvent keeps children from seeing events
			// directly. A copy is shifted by the scroll offset and delivered here, so a touch at y
			// 100 with scrollY 500 reaches the inner group at y 600.
			if (mInterceptForwardTouchEvents) {
				if (act != MotionEvent.ACTION_UP
						&& act != MotionEvent.ACTION_CANCEL) {
					int scrollX = getScrollX();
					int scrollY = getScrollY();
					event = MotionEvent.obtain(event);
					event.offsetLocation(scrollX, scrollY);

					mMVG.getViewGroup().dispatchTouchEvent(event);
					event.recycle();
				}
			}
		}
		// Always consumed, so this view keeps receiving the rest of the gesture.
		return true;

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// True means every child touch event is routed through onTouchEvent instead of reaching
		// children directly.
		return mInterceptForwardTouchEvents;
	}

	@Override
	public void setChildrenPressable(boolean clickable) {
		// The pressed handler is the base that the selected, clicked, long-pressed and other
		// handlers are built from. Enabling is idempotent because an existing handler is kept.
		if (clickable) {
			if (mPressedHandler == null) {
				mPressedHandler = new MCSHPressed(mMVG);
				mMVG.addChildrenStateHandler(mPressedHandler);
				mGestureEventHandler.registerGestureListener(mPressedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mPressedHandler);
			mGestureEventHandler.unregisterGestureListener(mPressedHandler);
			mPressedHandler = null;
		}

	}

	@Override
	public void setChildrenSelectable(boolean clickable) {
		// Any state handler needs the pressed handler, so it is created first if missing.
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (clickable) {
			if (mSelectedHandler == null) {
				mSelectedHandler = new MCSHSelected(mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mSelectedHandler);
				mGestureEventHandler.registerGestureListener(mSelectedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mSelectedHandler);
			mGestureEventHandler.unregisterGestureListener(mSelectedHandler);
			mSelectedHandler = null;
		}

	}

	@Override
	public void setChildrenMultiSelectable(boolean clickable) {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (clickable) {
			if (mMultiSelectedHandler == null) {
				mMultiSelectedHandler = new MCSHMultiSelected(mMVG,
						mPressedHandler);
				mMVG.addChildrenStateHandler(mMultiSelectedHandler);
				mGestureEventHandler
						.registerGestureListener(mMultiSelectedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mMultiSelectedHandler);
			mGestureEventHandler.unregisterGestureListener(mMultiSelectedHandler);
			mMultiSelectedHandler = null;
		}

	}

	@Override
	public boolean isChildrenMultiSelectableEnabled() {
		return mMultiSelectedHandler != null;
	}

	@Override
	public void setChildrenClickable(boolean clickable) {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (clickable) {
			if (mClickedHandler == null) {
				mClickedHandler = new MCSHClicked(mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mClickedHandler);
				mGestureEventHandler.registerGestureListener(mClickedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mClickedHandler);
			mGestureEventHandler.unregisterGestureListener(mClickedHandler);
			mClickedHandler = null;
		}

	}

	@Override
	public void setChildrenDoubleClickable(boolean clickable) {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (clickable) {
			if (mDoubleClickedHandler == null) {
				// Registered as a double-tap listener rather than a plain gesture listener, and
				// built only from the pressed handler.
				mDoubleClickedHandler = new MCSHDoubleClicked(mPressedHandler);
				mMVG.addChildrenStateHandler(mDoubleClickedHandler);
				mGestureEventHandler
						.registerDoubleTabListener(mDoubleClickedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mDoubleClickedHandler);
			mGestureEventHandler
					.unregisterDoubleTabListener(mDoubleClickedHandler);
			mDoubleClickedHandler = null;
		}

	}

	@Override
	public void setChildrenLongPressable(boolean clickable) {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (clickable) {
			if (mLongPressedHandler == null) {
				mLongPressedHandler = new MCSHLongPressed(mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mLongPressedHandler);
				mGestureEventHandler
						.registerGestureListener(mLongPressedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mLongPressedHandler);
			mGestureEventHandler
					.unregisterGestureListener(mLongPressedHandler);
			mLongPressedHandler = null;
		}

	}

	@Override
	public View getPressedView() {
		// Getters create and enable their handler on first use, so merely querying turns that
		// child state on.
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		return mPressedHandler.getPressedView();
	}

	@Override
	public View getLastPressedView() {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		return mPressedHandler.getLastPressedView();
	}

	@Override
	public View getSelectedView() {
		if (mSelectedHandler == null) {
			setChildrenSelectable(true);
		}
		return mSelectedHandler.getSelectedView();
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		mOnTouchListener = l;
	}

	@Override
	public void registerOnDragStartListener(DnDOnDragStartListener l) {
		mDragStartListener = l;

	}

	@Override
	public void unRegisterOnDragStartListener(DnDOnDragStartListener l) {
		if (l == mDragStartListener) {
			mDragStartListener = null;
		}
	}

	@Override
	public View getThis() {
		return this;
	}

	@Override
	public MCSHPressed getPressedHandler() {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		return mPressedHandler;
	}

	@Override
	public MCSHSelected getSelectedHandler() {
		if (mSelectedHandler == null) {
			setChildrenSelectable(true);
		}
		return mSelectedHandler;
	}

	protected List<ScrollChangedListener> mOnScrollChangedListeners = new ArrayList<ScrollChangedListener>();

	@Override
	public void addOnScrollChangedListener(ScrollChangedListener listener) {
		mOnScrollChangedListeners.add(listener);
	}

	@Override
	public void removeScrollChangedListener(ScrollChangedListener listener) {
		mOnScrollChangedListeners.remove(listener);
	}

	@Override
	public void clearScrollChangedListeners() {
		mOnScrollChangedListeners.clear();
	}

	@Override
	public MCSHMultiSelected getMultiSelectedHandler() {
		// Unlike the other handler getters, this does not create the handler and returns null
		// until multi-selection is enabled.
		return mMultiSelectedHandler;
	}

	@Override
	public MCSHClicked getClickedHandler() {
		if (mClickedHandler == null) {
			setChildrenClickable(true);
		}
		return mClickedHandler;
	}

	@Override
	public MCSHDoubleClicked getDoubleClickedHandler() {
		if (mDoubleClickedHandler == null) {
			setChildrenDoubleClickable(true);
		}
		return mDoubleClickedHandler;
	}

	@Override
	public MCSHLongPressed getLongPressedHandler() {
		if (mLongPressedHandler == null) {
			setChildrenLongPressable(true);
		}
		return mLongPressedHandler;
	}

	@Override
	public void registerGestureListener(ExtendedOnGestureListener l) {
		mGestureEventHandler.registerGestureListener(l);
	}

	public void unregisterGestureListener(ExtendedOnGestureListener l) {
		mGestureEventHandler.unregisterGestureListener(l);
	}

	public void clearGestureListener() {
		mGestureEventHandler.clearListener();
	}

	@Override
	public void scrollToItemByPosition(int index, boolean animated) {
		scrollToItemByPosition(index, false, animated);
	}

	/**
	 * force stores the target as mForceScrollTo instead of scrolling now. Otherwise the view
	 * scrolls smoothly or immediately.
	 */
	private void scrollToItemByPosition(int index, boolean force, boolean animated) {
		Integer id = mMVG.getViewIdByItemPosition(index);
		View itemV = null;
		if (id != null) {
			itemV = mMVG.findViewById(id);
		}
		// Cleared first; it is set again below only when the top still cannot be resolved.
		mScrollToItemByPosition = null;

		int itemHeight;
		if (itemV != null) {
			// A laid-out item view gives its top directly. Otherwise the current layout is asked,
			// and it must be an MLListVert or the cast throws.
			itemHeight = itemV.getTop();
		} else {
			MLListVert lay = (MLListVert) (de.brilaro.android.core.ui.mvw.modlay.ModularLayout) mMVG.getLayoutCurrent();
			Optional<Integer> pxTopOptional = lay.getSpecificItemTop(index);
			if (!pxTopOptional.isPresent()) {
				// push forward to next layout, so just set
				// mScrollToItemByPosition
				mScrollToItemByPosition = index;
				return;
			} else {
				if (index == 0) {
					// For the first item, the inner group's top padding is subtracted. With an
					// item top of 20 and padding 20, the target is 0, so the padding stays
					// visible.
					itemHeight = pxTopOptional.get() - getPaddingLayoutTop();
				} else {
					itemHeight = pxTopOptional.get();
				}
			}
		}

		// Cleared so the scrollTo override does not replace the new target with an older forced
		// position.
		mForceScrollTo = null;
		if (force) {
			forceScrollTo(0, itemHeight);
		} else if (animated) {
			smoothScrollTo(0, itemHeight);
		} else {
			scrollTo(0, itemHeight);
		}
	}

	@Override
	public void scrollToEndNextOnLayout() {
		// Measured height is larger than the maximum scroll, but every consumer clamps it. Content
		// 3000 with viewport 800 ends at 2200.
		mForceScrollTo = new Point(0, mMVG.getMeasuredHeight());
	}
	
	@Override
	public CustomAdapter getAdapter() {
		return mMVG.getAdapter();
	}
	@Override
	public void setAdapter(CustomAdapter adapter) {
		mMVG.setAdapter(adapter);
		invalidate();
	}
	
	protected boolean shouldStartDrag(MotionEvent event){
		float moveX = event.getX();

		float deltaX = Math.abs(mTouchDownX - moveX);

		// Only horizontal travel counts, so vertical movement stays a scroll. With 80 dip at
		// density 2 (160 px), touching down at x 100 and moving to x 270 gives 170 and starts a
		// drag.
		return deltaX > mDragDistance;
	}
	
	protected float getTouchDownX(){
		return mTouchDownX;
	}

	protected float getTouchDownY() {
		return mTouchDownY;
	}
	@Override
	public void scrollToEndSmoothly() {
		// Cleared so the scrolls driven by fullScroll are not redirected by the scrollTo override.
		mForceScrollTo = null;
		this.fullScroll(View.FOCUS_DOWN);
	}
	
	public void scrollToStartSmoothly(){
		mForceScrollTo = null;
		this.fullScroll(View.FOCUS_UP);
	}

	@Override
	public void forceScrollToStart() {
		mForceScrollTo = new Point(0,0);
	}
	
	@Override
	public void forceScrollToItemByPosition(int index) {
		scrollToItemByPosition(index, true, false);
	}
	
	@Override
	public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener onNewAdapterListener) {
		mMVG.setOnNewAdapterListener(onNewAdapterListener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFixedBackground != null) {
			int top = getScrollY();
			int height = getMeasuredHeight();

			// The background is drawn at the current scroll top each frame. With scrollY 1050 and
			// an intrinsic height of 400, floatTop is 250, and the canvas is shifted by 800 so the
			// bounds land at y 1050.
			int floatTop = top
					% mFixedBackground.getIntrinsicHeight();

			mFixedBackground.setBounds(0, floatTop, getMeasuredWidth(),
					floatTop + height);
			canvas.save();
			canvas.translate(0, top - floatTop);
			mFixedBackground.draw(canvas);
			canvas.restore();
		}
		super.onDraw(canvas);
	}

	@Override
	public void setFixedBackground(Drawable background) {
		// ViewGroups skip onDraw by default; this enables it so the fixed background is painted.
		setWillNotDraw(false);
		mFixedBackground = background;

	}

	@Override
	public Drawable getFixedBackground() {
		return mFixedBackground;
	}

	@Override
	public void setPaddingLayout(int left, int top, int right, int bottom) {
		// Padding goes on the inner group, so it scrolls with the content; getPaddingLayoutTop
		// reads it back for item 0.
		getModview().getViewGroup().setPadding(left, top, right, bottom);
	}

	@Override
	public void forceScrollTo(int x, int y) {
		// Only stored. The layout listener, setViewRect and scrollTo apply it, and it stays in
		// force until an ACTION_DOWN or another scroll request clears it.
		mForceScrollTo = new Point(x, y);
	}

	@Override
	public void scrollTo(int x, int y) {
		// While a forced position is pending, every scrollTo, including the ScrollView's own, is
		// redirected to the clamped forced point.
		if (mForceScrollTo != null) {
			int fwidth = mForceScrollTo.x;
			int fheight = mForceScrollTo.y;

			// check for X
			fwidth = Math.min(fwidth,
					Math.max(0, mMVG.getMeasuredWidth() - getMeasuredWidth()));
			fheight = Math.min(fheight,
					Math.max(0, mMVG.getMeasuredHeight() - getMeasuredHeight()));

			x = fwidth;
			y = fheight;
		}
		super.scrollTo(x, y);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The first pass only records the inner size; later passes react when it changes.
		if (mLastMeasuredWidth == null || mLastMeasuredHeight == null) {
			mLastMeasuredWidth = mMVG.getMeasuredWidth();
			mLastMeasuredHeight = mMVG.getMeasuredHeight();
		} else if (mLastMeasuredWidth != mMVG.getMeasuredWidth()
				|| mLastMeasuredHeight != mMVG.getMeasuredHeight()) {
			if (mKeepScrollPositionDuringNextMeasure) {
				mKeepScrollPositionDuringNextMeasure = false;
				int deltaX = mMVG.getMeasuredWidth() - mLastMeasuredWidth;
				int deltaY = mMVG.getMeasuredHeight() - mLastMeasuredHeight;
				// A synthetic cancel at (0,0) ends any ongoing touch handling and drag before the
				// position is shifted.
				MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0,
						0, 0);
				dispatchTouchEvent(event);

				if (mScrollToItemByPosition != null) {
					forceScrollToItemByPosition(mScrollToItemByPosition);
				} else {
					// Grows the scroll by the size change. Content going from 2000 to 2600 while
					// at y 300 forces y 900, so the same items stay in view.
					forceScrollTo(getScrollX() + deltaX, getScrollY() + deltaY);
				}
			} else if (mScrollToItemByPosition != null) {
				forceScrollToItemByPosition(mScrollToItemByPosition);
			}

			mLastMeasuredWidth = mMVG.getMeasuredWidth();
			mLastMeasuredHeight = mMVG.getMeasuredHeight();

			// The inner size changed, so the view rect is recomputed, using a forced position when
			// one is pending.
			setViewRect(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	@Override
	public void setInterceptForwardTouchEvents(boolean value) {
		mInterceptForwardTouchEvents = value;
	}

	@Override
	public boolean isInterceptForwardTouchEvents() {
		return mInterceptForwardTouchEvents;
	}

	@Override
	public int getPaddingLayoutLeft() {
		return getModview().getViewGroup().getPaddingLeft();
	}

	@Override
	public int getPaddingLayoutTop() {
		return getModview().getViewGroup().getPaddingTop();
	}

	@Override
	public int getPaddingLayoutRight() {
		return getModview().getViewGroup().getPaddingRight();
	}

	@Override
	public int getPaddingLayoutBottom() {
		return getModview().getViewGroup().getPaddingBottom();
	}
	
	@Override
	public Integer getSelectedItemPosition() {
		if (mSelectedHandler == null) {
			setChildrenSelectable(true);
		}
		return mSelectedHandler.getSelectedItemPosition();
	}
	
	@Override
	public Integer getPressedItemPosition() {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		return mPressedHandler.getPressedItemPosition();
	}

	/**
	 * Override this method so we can ignore all move events if we have disabled
	 * the scrolling capability
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mScrollingEnabled) {
			return super.dispatchTouchEvent(event);
		} else {
			int act = event.getAction();
			// With scrolling disabled, only move events are dropped, so taps and presses still
			// reach the handlers.
			if (act != MotionEvent.ACTION_MOVE) {
				return super.dispatchTouchEvent(event);
			} else {
				return false;
			}
		}
	}

	@Override
	public void setScrollingEnabled(boolean value) {
		mScrollingEnabled = value;
	}
}
