/*
 * A horizontal scroll view that hosts one modular list view group, made by createMVList, and keeps
 * that group told which part of the content is visible so it can lay out what is on screen.
 * Touches pass through a gesture handler that feeds optional per-child state handlers, may start a
 * drag once the finger moves far enough vertically, and can be forwarded into the inner group.
 * Scroll requests can be deferred: a pending item position or a forced point is stored and
 * reapplied from the group's layout callback, onMeasure, scrollTo and setViewRect until a
 * touch-down or a new request clears it. Every child state handler except the pressed one is built
 * on the pressed handler, which is created first when missing.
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
import android.widget.HorizontalScrollView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDDragStartable;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.modlay.MLListHorz;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;
import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.views.MVBasic;
import de.brilaro.android.core.ui.mvw.views.MVListHorz;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

public class MVW_ScrollListHorz<CustomAdapter extends Adapter>
  extends HorizontalScrollView
  implements MVW_BasicScrollList<CustomAdapter>, DnDDragStartable
{
  private static final boolean DEBUG             = false; // do not commit with
                                                          // true :)
  private static final boolean DEBUG_TOUCH_EVENT = false; // do not commit with
                                                          // true :)
  private MVBasic<CustomAdapter>           mMVG;
  /**
   * Each child state handler stays null until its feature is enabled, either by its setter or
   * lazily by a getter; the pressed handler is passed into the selected, multi-selected, clicked,
   * double-clicked and long-pressed handlers.
   */
  private MCSHPressed                      mPressedHandler             = null;
  private MCSHSelected                     mSelectedHandler            = null;
  private MCSHMultiSelected                mMultiSelectedHandler       = null;
  private MCSHClicked                      mClickedHandler             = null;
  private MCSHDoubleClicked                mDoubleClickedHandler       = null;
  private MCSHLongPressed                  mLongPressedHandler         = null;
  private MGestureEventHandler             mGestureEventHandler;
  /**
   * Set once a drag has been handed to the drag-start listener; while true, touch events skip the
   * scroll view's own handling until an UP or CANCEL arrives.
   */
  private boolean                          mIsDragging                 = false;
  private float                            mTouchDownX;
  private float                            mTouchDownY;
  /**
   * Vertical distance in pixels (80 dip) a touch must move away from its down point before a drag
   * starts.
   */
  private int                              mDragDistance;
  private DnDOnDragStartListener           mDragStartListener;
  private View.OnTouchListener             mOnTouchListener;
  /**
   * When true, this view intercepts every touch and forwards copies of them to the inner group,
   * shifted into content coordinates.
   */
  private boolean                          mInterceptForwardTouchEvents = false;
  private Drawable                         mFixedBackground;
  private int                              mGravity;                                  //the alignment of
                                                                                      // the items
                                                                                      // int the same
                                                                                      // row, see
                                                                                      // Gravity
  private boolean                          mScrollingEnabled           = true;
  /**
   * Set when the inner group reports a page added at its start; consumed by the next onMeasure
   * that sees a size change, which shifts the scroll position by the growth.
   */
  private boolean                          mKeepScrollPositionDuringNextMeasure;
  /**
   * Item position whose scroll could not yet be resolved because layout had not computed its left
   * edge; retried from the layout callback and onMeasure.
   */
  private Integer                          mScrollToItemByPosition;
  /**
   * Forced scroll target; while non-null it overrides every scrollTo and blocks layout until
   * reached, each coordinate clamped to the scrollable range.
   */
  private Point                            mForceScrollTo;
  private String                           mDebugTag                   = "MVW_ScrollListHorz";
  protected List<ScrollChangedListener>    mOnScrollChangedListeners   = new ArrayList<ScrollChangedListener>();
  /**
   * Measured size of the inner group from the last onMeasure; null until the first measure, which
   * therefore always counts as a change.
   */
  private Integer                          mLastMeasuredWidth;
  private Integer                          mLastMeasuredHeight;

  /**
   * Factory for the inner group; it runs from init during construction, so an override cannot rely
   * on its own subclass's fields being initialized yet.
   */
  protected MVBasic<CustomAdapter> createMVList(Context context) {
    return new MVListHorz<CustomAdapter>(context);
  }

  public void setDebugTag(String tag) {
    mDebugTag = tag;
  }

  public MVW_ScrollListHorz(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public MVW_ScrollListHorz(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MVW_ScrollListHorz(Context context) {
    super(context);
    init();
  }

  /**
   * The gesture handler and the inner group must exist before anything else, because every touch
   * path and setter below dereferences them.
   */
  private void init() {
    mDragDistance = UIProperties.dipToPix(80);
    mGestureEventHandler = new MGestureEventHandler(getContext());

    mMVG = createMVList(getContext());
    addView(mMVG.getViewGroup());

    // Clearing the inner group also resets the state every child handler keeps, so no stale
    // pressed or selected view survives.
    mMVG.setOnClearListener(new MVBasic.OnClearListener() {
      @Override
      public void onClear() {
        mMVG.clearAllChilrdenStates();
      }
    });

    mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {

      @Override
      public boolean isLayoutBlocked() {
        // Returning true blocks the layout pass; re-running the item scroll either stores the
        // position again (still not resolvable) or turns it into a forced point, so the pending
        // request survives until layout can place it.
        if (mScrollToItemByPosition != null) {
          forceScrollToItemByPosition(mScrollToItemByPosition);
          return true;
        }

        if (mForceScrollTo != null) {
          // Example: forced x of Integer.MAX_VALUE with content 2000 wide and a 500 wide view
          // gives x = min(MAX, 1500) = 1500; layout stays blocked until getScrollX reaches 1500,
          // then proceeds.
          int x = Math.min(
            mForceScrollTo.x,
            Math.max(0, mMVG.getMeasuredWidth() - getMeasuredWidth()));
          int y = Math.min(
            mForceScrollTo.y,
            Math.max(0, mMVG.getMeasuredHeight() - getMeasuredHeight()));

          if (x != getScrollX()) {
            scrollTo(x, y);
            return true;
          }
        }
        return false;
      }

      @Override
      public void onAddedPageStart() {
        // Marks that content grew at the start, so the next size change in onMeasure keeps the
        // visible items in place.
        mKeepScrollPositionDuringNextMeasure = true;
      }

      @Override
      public void onAddedPageEnd() {
      }

    });
  }

  /**
   * The same parameters are given to the inner group and to this view, so both share one size
   * policy.
   */
  public void setLayoutParams(FrameLayout.LayoutParams params) {
    mMVG.setLayoutParams(params);
    super.setLayoutParams(params);
  }

  @Override
  public void setPaddingBetweenChildreen(int pixel) {
    mMVG.setPaddingBetweenChildren(pixel);
  }

  public int getPaddingBetweenChildren() {
    return mMVG.getPaddingBetweenChildren();
  }

  public ModularViewGroup getModview() {
    return mMVG;
  }

  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    setViewRect(w, h);
  }

  /**
   * Tells the inner group the visible rectangle in content coordinates. With a forced scroll
   * pending and no item pending, the rectangle is placed at the clamped forced target instead of
   * the current scroll, so the group prepares the views at the destination; e.g. forced (MAX, 0),
   * content 2000, view 500 gives the rectangle 1500..2000.
   */
  private void setViewRect(int w, int h) {
    int x = getScrollX();
    int y = getScrollY();

    if (mScrollToItemByPosition == null && mForceScrollTo != null) {
      x = Math
        .min(mForceScrollTo.x, Math.max(0,
          mMVG.getMeasuredWidth() - getMeasuredWidth()));
      y = Math
        .min(mForceScrollTo.y, Math.max(0,
          mMVG.getMeasuredHeight() - getMeasuredHeight()));
    }

    mMVG.setViewRect(x, y, x + w, y + h, 1);
  }

  @Override
  protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
    super.onScrollChanged(left, top, oldLeft, oldTop);

    // The inner group is updated only on a real move, but every registered scroll listener is
    // called on every invocation.
    if (left != oldLeft || top != oldTop) {
      mMVG.setViewRect(left, top, left + getWidth(), top + getHeight(), 1);
    }

    for (MVW_BasicScrollList.ScrollChangedListener v : this.mOnScrollChangedListeners) {
      v.onScrollChanged(left, top, oldLeft, oldTop);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    setViewRect(getWidth(), getHeight());
  }

  public void setGravity(int gravity) {
    mGravity = gravity;
    mMVG.setGravity(gravity);
  }

  public int getGravity() {
    return mGravity;
  }

  public void setEnabled(boolean enabled) {
    mMVG.setEnabled(enabled);
    super.setEnabled(enabled);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // A disabled or invisible view consumes nothing, so its parent can handle the touch.
    if (!isEnabled()) {
      return false;
    }
    if (getVisibility() != View.VISIBLE) {
      return false;
    }
    // The gesture handler sees every event first, including those during a drag, so state handlers
    // always get UP and CANCEL.
    mGestureEventHandler.onTouchEvent(ev);

    if (mOnTouchListener != null) {
      mOnTouchListener.onTouch(this, ev);
    }
    int action = ev.getAction();

    // UP and CANCEL end any drag and are always delivered to the inner group, without the scroll
    // offset applied.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      mIsDragging = false;
      mMVG.getViewGroup().dispatchTouchEvent(ev);
    }
    else if (!mIsDragging) {
      if (action == MotionEvent.ACTION_DOWN) {

        // Stops ancestors from stealing the gesture while touches are being forwarded.
        if (mInterceptForwardTouchEvents) {
          requestDisallowInterceptTouchEvent(true);
        }

        mTouchDownX = ev.getX();
        mTouchDownY = ev.getY();
        // A new touch-down drops any pending forced scroll, so the user can scroll freely
        // afterwards.
        mForceScrollTo = null;
      }

      if (mDragStartListener != null) {
        if (shouldStartDrag(ev)) {
          if (!mIsDragging) {
            mDragStartListener.startAsDrag(ev);

            // The event object itself is turned into a CANCEL so the scroll view ends its own
            // scroll or fling tracking; the local action variable still holds the original action.
            ev.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(ev);
          }
          mIsDragging = true;
        }
      }
    }

    if (!mIsDragging) {

      // On SDK level 16 an IllegalArgumentException from the scroll view's handling is caught and
      // ignored; on other levels it propagates.
      if (API.getSdkVersion() == 16) {
        try {
          super.onTouchEvent(ev);
        }
        catch (IllegalArgumentException ex) {

        }
      }
      else {
        super.onTouchEvent(ev);
      }

      if (mInterceptForwardTouchEvents) {
        if (action != MotionEvent.ACTION_UP
          && action != MotionEvent.ACTION_CANCEL) {
          // The copy is offset by the current scroll so the inner group receives content
          // coordinates; UP and CANCEL are excluded because they were already delivered above.
          int x = getScrollX();
          int y = getScrollY();

          MotionEvent me = MotionEvent.obtain(ev);
          me.offsetLocation(x, y);
          mMVG.getViewGroup().dispatchTouchEvent(me);
          me.recycle();
        }
      }
    }

    // Returning true for every event that gets this far keeps this view as the gesture's target
    // until it ends.
    return true;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // When forwarding is on, all touches are taken from the children and handled by onTouchEvent
    // here, which passes them on itself.
    return mInterceptForwardTouchEvents;
  }

  public void setChildrenPressable(boolean p) {
    // Enabling twice keeps the existing handler; disabling removes it from both the group and the
    // gesture handler.
    if (p) {
      if (mPressedHandler == null) {
        mPressedHandler = new MCSHPressed(mMVG);
        mMVG.addChildrenStateHandler(mPressedHandler);
        mGestureEventHandler.registerGestureListener(mPressedHandler);
      }
    }
    else {
      mMVG.removeChildrenStateHandler(mPressedHandler);
      mGestureEventHandler.unregisterGestureListener(mPressedHandler);
      mPressedHandler = null;
    }
  }

  /**
   * if this is called, children will have selected state, but they are still
   * pressable
   */
  public void setChildrenSelectable(boolean s) {
    // The selected handler is built on the pressed handler, so that one is created first, even
    // when this call disables selection.
    if (mPressedHandler == null) {
      setChildrenPressable(true);
    }
    if (s) {
      if (mSelectedHandler == null) {
        mSelectedHandler = new MCSHSelected(mMVG, mPressedHandler);
        mMVG.addChildrenStateHandler(mSelectedHandler);
        mGestureEventHandler.registerGestureListener(mSelectedHandler);
      }
    }
    else {
      mMVG.removeChildrenStateHandler(mSelectedHandler);
      mGestureEventHandler.unregisterGestureListener(mSelectedHandler);
      mSelectedHandler = null;
    }
  }

  public void setChildrenMultiSelectable(boolean s) {
    if (mPressedHandler == null) {
      setChildrenPressable(true);
    }
    if (s) {
      if (mMultiSelectedHandler == null) {
        mMultiSelectedHandler = new MCSHMultiSelected(mMVG, mPressedHandler);
        mMVG.addChildrenStateHandler(mMultiSelectedHandler);
        mGestureEventHandler.registerGestureListener(mMultiSelectedHandler);
      }
    }
    else {
      mMVG.removeChildrenStateHandler(mMultiSelectedHandler);
      mGestureEventHandler.unregisterGestureListener(mMultiSelectedHandler);
      mMultiSelectedHandler = null;
    }
  }

  public boolean isChildrenMultiSelectableEnabled() {
    return mMultiSelectedHandler != null;
  }

  public void setChildrenClickable(boolean c) {
    if (mPressedHandler == null)
      setChildrenPressable(true);
    if (c) {
      if (mClickedHandler == null) {
        mClickedHandler = new MCSHClicked(mMVG, mPressedHandler);
        mMVG.addChildrenStateHandler(mClickedHandler);
        mGestureEventHandler.registerGestureListener(mClickedHandler);
      }
    }
    else {
      mMVG.removeChildrenStateHandler(mClickedHandler);
      mGestureEventHandler.unregisterGestureListener(mClickedHandler);
      mClickedHandler = null;
    }
  }

  @Override
  public void setChildrenDoubleClickable(boolean c) {
    if (mPressedHandler == null)
      setChildrenPressable(true);
    if (c) {
      if (mDoubleClickedHandler == null) {
        mDoubleClickedHandler = new MCSHDoubleClicked(mPressedHandler);
        mMVG.addChildrenStateHandler(mDoubleClickedHandler);
        // Unlike the other handlers, this one is registered as a double-tap listener rather than a
        // gesture listener.
        mGestureEventHandler.registerDoubleTabListener(mDoubleClickedHandler);
      }
    }
    else {
      mMVG.removeChildrenStateHandler(mDoubleClickedHandler);
      mGestureEventHandler.unregisterDoubleTabListener(mDoubleClickedHandler);
      mDoubleClickedHandler = null;
    }
  }

  @Override
  public void setChildrenLongPressable(boolean c) {
    if (mPressedHandler == null) {
      setChildrenPressable(true);
    }
    if (c) {
      if (mLongPressedHandler == null) {
        mLongPressedHandler = new MCSHLongPressed(mMVG, mPressedHandler);
        mMVG.addChildrenStateHandler(mLongPressedHandler);
        mGestureEventHandler.registerGestureListener(mLongPressedHandler);
      }
    }
    else {
      mMVG.removeChildrenStateHandler(mLongPressedHandler);
      mGestureEventHandler.unregisterGestureListener(mLongPressedHandler);
      mLongPressedHandler = null;
    }
  }

  /**
   * Getters like this one enable their feature as a side effect when it is off, registering a new
   * handler with the group and the gesture handler.
   */
  public View getPressedView() {
    if (mPressedHandler == null) {
      setChildrenPressable(true);
    }
    return mPressedHandler.getPressedView();

  }

  public View getLastPressedView() {
    if (mPressedHandler == null) {
      setChildrenPressable(true);
    }
    return mPressedHandler.getLastPressedView();
  }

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

  public void registerOnDragStartListener(DnDOnDragStartListener listener) {
    mDragStartListener = listener;
  }

  /**
   * Only the currently registered listener is removed; any other argument is ignored.
   */
  public void unRegisterOnDragStartListener(DnDOnDragStartListener listener) {
    if (listener == mDragStartListener) {
      mDragStartListener = null;
    }
  }

  @Override
  public MCSHPressed getPressedHandler() {
    if (mPressedHandler == null) {
      setChildrenPressable(true);
    }
    return mPressedHandler;
  }

  public MCSHSelected getSelectedHandler() {
    if (mSelectedHandler == null) {
      setChildrenSelectable(true);
    }

    return mSelectedHandler;
  }

  public void addOnScrollChangedListener(ScrollChangedListener scl) {
    this.mOnScrollChangedListeners.add(scl);
  }

  public void removeScrollChangedListener(ScrollChangedListener scl) {
    this.mOnScrollChangedListeners.remove(scl);
  }

  public void clearScrollChangedListeners() {
    this.mOnScrollChangedListeners.clear();
  }

  /**
   * Unlike the other handler getters, this one does not create its handler and returns null while
   * multi-selection is off.
   */
  public MCSHMultiSelected getMultiSelectedHandler() {
    return mMultiSelectedHandler;
  }

  public MCSHClicked getClickedHandler() {
    if (mClickedHandler == null) {
      setChildrenClickable(true);
    }
    return mClickedHandler;
  }

  public MCSHDoubleClicked getDoubleClickedHandler() {
    if (mDoubleClickedHandler == null) {
      setChildrenDoubleClickable(true);
    }
    return mDoubleClickedHandler;
  }

  public MCSHLongPressed getLongPressedHandler() {
    if (mLongPressedHandler == null) {
      setChildrenLongPressable(true);
    }
    return mLongPressedHandler;
  }

  public void registerGestureListener(ExtendedOnGestureListener l) {
    mGestureEventHandler.registerGestureListener(l);
  }

  public void unregisterGestureListener(ExtendedOnGestureListener l) {
    mGestureEventHandler.unregisterGestureListener(l);
  }

  public void clearGestureListener() {
    mGestureEventHandler.clearListener();
  }

  public void scrollToItemByPosition(final int pos, boolean smooth) {
    scrollToItemByPosition(pos, false, smooth);
  }

  private void scrollToItemByPosition(final int pos, boolean force,
                                      boolean smooth) {
    //
    // TODO: if the view is far away from the current scroll position,
    // the page collection will be filled up with many views

    // here, we take care of setting position directly and keeping it there
    // if layout has not happened yet
    //
    Integer viewId = mMVG.getViewIdByItemPosition(pos);
    // The target x comes from the item's live view if one exists, else from the layout's computed
    // left edge, else the request is deferred.
    View v = null;
    if (viewId != null) {
      v = mMVG.findViewById(viewId);
    }

    // Cleared up front so only the deferred branch below leaves a pending position behind.
    mScrollToItemByPosition = null;
    int x;
    if (v != null) {
      x = v.getLeft();
    }
    else {
      // it is absolutely possible, that the layout has not happened yet,
      // so we have no views created
      // use the positions of the layout algortihm

      Optional<Integer> left = ((MLListHorz) (de.brilaro.android.core.ui.mvw.modlay.ModularLayout) mMVG.getLayoutCurrent())
        .getSpecificItemLeft(pos);
      // Requires the current layout to be an MLListHorz, otherwise the cast throws
      // ClassCastException; an empty result means layout has not placed the item yet.
      if (!left.isPresent()) {
        // layout not yet done
        mScrollToItemByPosition = pos;
        return;
      }

      int l = left.get();
      // Example: the first item's layout left of 16 with a left layout padding of 16 gives x = 0,
      // so the padding stays visible at the start.
      if (pos == 0) {
        // take care of the layout padding for the first item
        l = l - getPaddingLayoutLeft();
      }

      x = l;
    }

    // A forced scroll is stored and applied through scrollTo and layout, so it persists until a
    // new touch-down or another scroll request clears it.
    mForceScrollTo = null;
    // With force the target is only stored and applied through scrollTo and the layout callback;
    // otherwise the forced point was just cleared, so the plain or smooth scroll is not
    // overridden.
    if (force) {
      forceScrollTo(x, 0);
    }
    else {

      if (smooth) {
        smoothScrollTo(x, 0);
      }
      else {
        scrollTo(x, 0);
      }
    }
  }

  public void scrollToEndNextOnLayout() {
    // Integer.MAX_VALUE is clamped to the end of the content whenever the forced point is applied,
    // so the exact content width need not be known here.
    mForceScrollTo = new Point(Integer.MAX_VALUE, 0);
  }

  @Override
  public CustomAdapter getAdapter() {
    return mMVG.getAdapter();
  }

  @Override
  public void setAdapter(CustomAdapter a) {
    mMVG.setAdapter(a);
    invalidate();
  }

  /**
   * Only vertical movement counts, since horizontal movement is scrolling. Example: with a down
   * point at y = 100 and mDragDistance 160, y = 261 starts a drag while y = 260 does not.
   */
  protected boolean shouldStartDrag(MotionEvent ev) {
    float y = ev.getY();
    return Math.abs(mTouchDownY - y) > mDragDistance;
  }

  protected float getTouchDownX() {
    return mTouchDownX;
  }

  protected float getTouchDownY() {
    return mTouchDownY;
  }

  public void scrollToEndSmoothly() {
    // The forced point is cleared first, otherwise the scrollTo override would replace the scroll
    // target.
    mForceScrollTo = null;
    fullScroll(FOCUS_RIGHT);
  }

  public void scrollToStartSmoothly() {
    mForceScrollTo = null;
    fullScroll(FOCUS_LEFT);
  }

  @Override
  public void forceScrollToStart() {
    mForceScrollTo = new Point(0, 0);
  }

  @Override
  public void forceScrollToItemByPosition(int position) {
    scrollToItemByPosition(position, true, false);
  }

  @Override
  public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener l) {
    mMVG.setOnNewAdapterListener(l);
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // The bounds are offset by modOffset and the canvas by scrollX - modOffset, so the drawable's
    // left edge lands at scrollX, the left of the visible area. Example: scrollX 250, intrinsic
    // width 100 gives modOffset 50, a translation of 200 and a left edge at 250. A drawable with
    // an intrinsic width of 0 makes the modulo throw ArithmeticException.
    if (mFixedBackground != null) {
      int widthStart = getMeasuredWidth();
      int mScrollX = getScrollX();
      int modOffset = mScrollX
        % mFixedBackground.getIntrinsicWidth();

      mFixedBackground.setBounds(modOffset, 0, widthStart + modOffset,
        getMeasuredHeight());

      canvas.save();
      canvas.translate(mScrollX - modOffset, 0);
      mFixedBackground.draw(canvas);
      canvas.restore();
    }
    super.onDraw(canvas);
  }

  @Override
  public void setFixedBackground(Drawable d) {
    // Without clearing this flag the view would skip onDraw and the fixed background would never
    // be painted.
    setWillNotDraw(false);
    mFixedBackground = d;
  }

  public Drawable getFixedBackground() {
    return mFixedBackground;
  }

  /**
   * sets the padding of the inner modular view group
   */
  @Override
  public void setPaddingLayout(int left, int top, int right, int bottom) {
    getModview().getViewGroup().setPadding(left, top, right, bottom);
  }

  @Override
  public void forceScrollTo(int x, int y) {
    mForceScrollTo = new Point(x, y);
  }

  /** a pending forced scroll position, clamped to the content, wins over the requested one */
  @Override
  public void scrollTo(int x, int y) {
    if (mForceScrollTo != null) {
      // Example: forced (MAX, 0), inner group 2000 wide, view 500 wide gives x = 1500 and y = 0,
      // whatever the caller asked for.
      x = Math.min(mForceScrollTo.x,
        Math.max(0, mMVG.getMeasuredWidth() - getMeasuredWidth()));
      y = Math.min(mForceScrollTo.y,
        Math.max(0, mMVG.getMeasuredHeight() - getMeasuredHeight()));
    }

    super.scrollTo(x, y);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    boolean measureChanged;
    // The first measure records the inner size and is treated as a change, so the pending scroll
    // and visible rectangle are set up at least once.
    if (mLastMeasuredWidth == null || mLastMeasuredHeight == null) {
      measureChanged = true;
      mLastMeasuredWidth = mMVG.getMeasuredWidth();
      mLastMeasuredHeight = mMVG.getMeasuredHeight();
    }
    else {
      measureChanged = false;
    }

    if (measureChanged
      || mLastMeasuredWidth != mMVG.getMeasuredWidth()
      || mLastMeasuredHeight != mMVG.getMeasuredHeight()) {

      if (mKeepScrollPositionDuringNextMeasure) {
        mKeepScrollPositionDuringNextMeasure = false;

        // Example: a page added at the start grows the group from 2000 to 2600 wide; with scrollX
        // 300 the forced target becomes 900, so the same items stay on screen.
        int deltaX = mMVG.getMeasuredWidth() - mLastMeasuredWidth;
        int deltaY = mMVG.getMeasuredHeight() - mLastMeasuredHeight;

        // cancel current scrolling
        dispatchTouchEvent(MotionEvent.obtain(
          SystemClock.uptimeMillis(),
          SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0f, 0f, 0));
        // A pending item position takes precedence over the size delta, because it resolves to an
        // absolute target.
        if (mScrollToItemByPosition != null) {
          forceScrollToItemByPosition(mScrollToItemByPosition);
        }
        else {
          forceScrollTo(getScrollX() + deltaX, getScrollY() + deltaY);
        }
      }
      else {
        if (mScrollToItemByPosition != null) {
          forceScrollToItemByPosition(mScrollToItemByPosition);
        }
      }

      mLastMeasuredWidth = mMVG.getMeasuredWidth();
      mLastMeasuredHeight = mMVG.getMeasuredHeight();

      // The visible rectangle is recomputed after each size change so the inner group lays out the
      // correct region.
      setViewRect(getMeasuredWidth(), getMeasuredHeight());
    }
  }

  @Override
  public void setInterceptForwardTouchEvents(boolean intercept) {
    mInterceptForwardTouchEvents = intercept;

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

  public Integer getPressedItemPosition() {
    if (mPressedHandler == null) {
      setChildrenPressable(true);
    }

    return mPressedHandler.getPressedItemPosition();
  }

  public boolean dispatchTouchEvent(MotionEvent ev) {
    // With scrolling disabled only MOVE events are dropped, so touch-downs, taps and the end of a
    // gesture still reach the view.
    if (mScrollingEnabled || ev.getAction() != MotionEvent.ACTION_MOVE) {
      return super.dispatchTouchEvent(ev);
    }
    return false;
  }

  public void setScrollingEnabled(boolean s) {
    mScrollingEnabled = s;
  }

  @Override
  public View getThis() {
    return this;
  }

}
