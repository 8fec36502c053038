/*
 * Provides a vertical scrolling list that holds a modular view group as its only child and passes
 * adapter, padding, gravity and child-state calls on to it. Each scroll or size change sends the
 * visible rectangle to that group. Touch events first reach a gesture handler that drives
 * child-state handlers created on demand (pressed, selected, clicked and so on). Horizontal
 * movement past a threshold hands the gesture to a drag-start listener instead of scrolling.
 * Scroll targets that cannot be reached yet are stored and applied when the group next lays out,
 * and that layout is then reported as blocked.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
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
import de.brilaro.android.core.ui.mvw.modlay.MLExperienceVert;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;
import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.views.MVBasic;
import de.brilaro.android.core.ui.mvw.views.MVExperienceVert;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

public class MVW_ExperienceVert<CustomAdapter extends Adapter> extends ScrollView implements MVW_BasicScrollList<CustomAdapter>,
                                                                                              DnDDragStartable {
    /**
     * Created in init and added as this ScrollView's single child; nearly every list operation is
     * delegated to it, so it must exist before any other method runs.
     */
    private MVExperienceVert<CustomAdapter>  mMVG;
    private MGestureEventHandler             mGestureEventHandler;
    private View.OnTouchListener             mOnTouchListener;
    /**
     * At most one drag-start listener; registering another one replaces it.
     */
    private DnDOnDragStartListener           mDragStartListener;
    private MCSHPressed                      mPressedHandler            = null;
    private MCSHSelected                     mSelectedHandler           = null;
    private MCSHMultiSelected                mMultiSelectedHandler      = null;
    private MCSHClicked                      mClickedHandler            = null;
    private MCSHDoubleClicked                mDoubleClickedHandler      = null;
    private MCSHLongPressed                  mLongPressedHandler        = null;
    private float                            mTouchDownX;
    private float                            mTouchDownY;
    /**
     * Horizontal distance in pixels from the touch-down point that starts a drag; set to 80 dip in
     * init.
     */
    private int                              mDragDistance;
    /**
     * Set when a drag starts and reset on the next ACTION_UP or ACTION_CANCEL; while it is set,
     * touch events are not passed on to ScrollView.
     */
    private boolean                          mIsDragging                = false;
    private boolean                          mInterceptForwardTouchEvents = false;
    /**
     * Pending scroll target, read by the layout listener, onSizeChanged and scrollTo; null means
     * none. Touch-down and the explicit scroll methods clear it.
     */
    private Point                            mForceScrollTo;
    private boolean                          mScrollingEnabled          = true;
    private Drawable mFixedBackground;
    /**
     * Item position whose scroll was put off because the item had no top yet; it is retried from
     * the layout listener.
     */
    private Integer                          mScrollToItemByPosition;
    /**
     * Listeners are called in the order they were added; duplicates are allowed because this is a
     * plain list.
     */
    protected List<ScrollChangedListener> mOnScrollChangedListeners  = new ArrayList<ScrollChangedListener>();


    public MVW_ExperienceVert(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MVW_ExperienceVert(Context context) {
        super(context);
        init();
    }

    public MVW_ExperienceVert(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all constructors: creates the gesture handler and the group, adds the group's
     * view, and installs the clear and layout listeners.
     */
    private void init() {
        mDragDistance = UIProperties.dipToPix(80);
        mGestureEventHandler = new MGestureEventHandler(getContext());
        mMVG = new MVExperienceVert<CustomAdapter>(getContext());
        addView(mMVG.getViewGroup());
        mMVG.setOnClearListener(() -> mMVG.clearAllChilrdenStates());
        mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {
            @Override
            public boolean isLayoutBlocked() {
                // A deferred item scroll takes priority over mForceScrollTo. The retry either
                // turns into a forced target or stores the position again, and the layout is
                // reported as blocked either way.
                if (mScrollToItemByPosition != null) {
                    forceScrollToItemByPosition(mScrollToItemByPosition);
                    return true;

                } else if (mForceScrollTo != null) {

                    // Clamps the target to the scrollable range. Example: content 2000 px high,
                    // view 800 px, so the range is 0..1200; the Integer.MAX_VALUE set by
                    // scrollToEndNextOnLayout becomes 1200. When the content is smaller than the
                    // view, the difference is negative and clamps to 0.
                    int scrollHorizontal = Math.min(mForceScrollTo.x, Math.max(0,
                                                                               mMVG.getMeasuredWidth() - getMeasuredWidth()));
                    int scrollVertical = Math.min(mForceScrollTo.y, Math.max(0,
                                                                             mMVG.getMeasuredHeight() - getMeasuredHeight()));
                    // Only a vertical mismatch causes a scroll and blocks the layout.
                    // mForceScrollTo is not cleared here, so it stays pending and scrollTo keeps
                    // applying it.
                    if (scrollVertical != getScrollY()) {
                        scrollTo(scrollHorizontal, scrollVertical);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onAddedPageStart() {
                throw new NotYetImplementedException();
            }

            @Override
            public void onAddedPageEnd() {
                throw new NotYetImplementedException();
            }
        });
    }

    /**
     * An overload taking FrameLayout.LayoutParams, not an override, so it is chosen only when the
     * argument's static type is FrameLayout.LayoutParams; it gives the group the same params as
     * this view.
     */
    public void setLayoutParams(FrameLayout.LayoutParams params) {
        mMVG.setLayoutParams(params);
        super.setLayoutParams(params);
    }

    @Override
    public void setPaddingBetweenChildreen(int padding) {
        mMVG.setPaddingBetweenChildren(padding);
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

        // The group receives the rectangle this view is about to show. That is the clamped pending
        // target when one exists and no item scroll is deferred; otherwise it is the current
        // scroll.
        int scrollHorizontal = getScrollX();
        int scrollVertical = getScrollY();

        if (mScrollToItemByPosition == null && mForceScrollTo != null) {
            scrollHorizontal = Math.min(mForceScrollTo.x, Math.max(0,
                                                                   mMVG.getMeasuredWidth() - getMeasuredWidth()));
            scrollVertical = Math.min(mForceScrollTo.y, Math.max(0,
                                                                 mMVG.getMeasuredHeight() - getMeasuredHeight()));
        }

        // The rectangle spans from the scroll offset by the new size. Example: scroll (0, 300)
        // with h 800 gives 0,300 to w,1100.
        mMVG.setViewRect(scrollHorizontal, scrollVertical,
                         scrollHorizontal + w,
                         scrollVertical + h, 1);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The group is told only when the offset actually moved, but the listeners below are
        // notified on every call.
        if (!(l == oldl && t == oldt)) {
            mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1);
        }
        for (ScrollChangedListener listener : mOnScrollChangedListeners) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void setGravity(int gravity) {
        mMVG.setGravity(gravity);
    }

    @Override
    public Drawable getFixedBackground() {
        return null;
    }

    @Override
    public int getGravity() {
        return 0;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mMVG.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or hidden view returns false so the event is not consumed.
        if (!isEnabled() || getVisibility() != View.VISIBLE) {
            return false;
        }
        // The gesture handler sees every event, including those during a drag and the final up or
        // cancel, so child-state handlers can finish their state.
        mGestureEventHandler.onTouchEvent(event);
        if (mOnTouchListener != null) {
            // The listener's return value is ignored, so it cannot consume the event the way a
            // normal View touch listener can.
            mOnTouchListener.onTouch(this, event);
        }

        int action = event.getAction();

        // if dragging, we return as quickly as possible (this prevents for example
        // the view to scroll)
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // stop dragging
            mIsDragging = false;
            // pass on to children (because children may drop as well)
            mMVG.getViewGroup().dispatchTouchEvent(event);
        } else if (!mIsDragging) {

            // if new touch action, collect start information
            if (action == MotionEvent.ACTION_DOWN) {
                // Stops ancestors from intercepting this gesture, so an outer scroller cannot take
                // it before the drag check runs.
                requestDisallowInterceptTouchEvent(true);
                mTouchDownX = event.getX();
                mTouchDownY = event.getY();
                // A new touch drops any pending forced scroll; otherwise scrollTo would pin the
                // user's scrolling to that target.
                mForceScrollTo = null;
            }

            // if we should start dragging, we do the following
            // 1. notify the listener, if any
            // 2. pass a cancel event on to super, so its scroll state is reset
            // 3. mark as dragging
            if (mDragStartListener != null) {
                // A drag is detected only while a drag-start listener is registered; without one,
                // every gesture scrolls.
                if (shouldStartDrag(event)) {
                    if (!mIsDragging) {
                        mDragStartListener.startAsDrag(event);
                        // The action is changed on the event object itself, after the gesture
                        // handler and touch listener have already seen the original. No later
                        // event reaches ScrollView because mIsDragging is set.
                        event.setAction(MotionEvent.ACTION_CANCEL);

                        super.onTouchEvent(event);
                    }
                    mIsDragging = true;
                }
            }
        }

        // if we are not dragging we call super to not break
        // the internal state
        if (!mIsDragging) {
            // ScrollView on API level 16 may throw an IllegalArgumentException here
            if (API.getSdkVersion() == 16) {
                try {
                    super.onTouchEvent(event);
                } catch (IllegalArgumentException e) {
                    // ignored
                }
            } else {
                super.onTouchEvent(event);
            }
        }

        // Every event on an enabled, visible view is consumed, whether it scrolled or started a
        // drag.
        return true;
    }

    @Override
    public void setChildrenPressable(boolean pressable) {
        // Enabling twice has no effect. The handler is registered both with the group, which holds
        // child states, and with the gesture handler, which feeds it events.
        if (pressable) {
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
    public void setChildrenSelectable(boolean selectable) {
        // Every other state handler is built with the pressed handler, so pressing is turned on
        // first. This also happens when selection is being disabled.
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }

        if (selectable) {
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
    public void setChildrenMultiSelectable(boolean selectable) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }

        if (selectable) {
            if (mMultiSelectedHandler == null) {
                mMultiSelectedHandler = new MCSHMultiSelected(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mMultiSelectedHandler);
                mGestureEventHandler.registerGestureListener(mMultiSelectedHandler);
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
    public void setChildrenDoubleClickable(boolean doubleClickable) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }

        if (doubleClickable) {
            if (mDoubleClickedHandler == null) {
                // Unlike the other handlers, this one takes only the pressed handler and listens
                // for double taps instead of general gestures.
                mDoubleClickedHandler = new MCSHDoubleClicked(mPressedHandler);
                mMVG.addChildrenStateHandler(mDoubleClickedHandler);
                mGestureEventHandler.registerDoubleTabListener(mDoubleClickedHandler);
            }
        } else {
            mMVG.removeChildrenStateHandler(mDoubleClickedHandler);
            mGestureEventHandler.unregisterDoubleTabListener(mDoubleClickedHandler);
            mDoubleClickedHandler = null;
        }
    }

    @Override
    public void setChildrenLongPressable(boolean longPressable) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }

        if (longPressable) {
            if (mLongPressedHandler == null) {
                mLongPressedHandler = new MCSHLongPressed(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mLongPressedHandler);
                mGestureEventHandler.registerGestureListener(mLongPressedHandler);
            }
        } else {
            mMVG.removeChildrenStateHandler(mLongPressedHandler);
            mGestureEventHandler.unregisterGestureListener(mLongPressedHandler);
            mLongPressedHandler = null;
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public View getPressedView() {
        // Asking for the pressed view turns pressing on as a side effect, so the handler is never
        // null here.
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
        // Turns selection on, and with it pressing, when needed.
        if (mSelectedHandler == null) {
            setChildrenSelectable(true);
        }
        return mSelectedHandler.getSelectedView();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Stored instead of passed to View; it is called only from onTouchEvent, after the gesture
        // handler.
        mOnTouchListener = listener;
    }

    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener listener) {
        mDragStartListener = listener;
    }

    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener listener) {
        // Only the listener currently registered can remove itself; any other instance leaves it
        // in place.
        if (listener == mDragStartListener) {
            mDragStartListener = null;
        }
    }

    @Override
    public MCSHPressed getPressedHandler() {
        // Unlike the click, double-click and long-press getters, this and the selected and
        // multi-selected getters create nothing and may return null.
        return mPressedHandler;
    }

    @Override
    public MCSHSelected getSelectedHandler() {
        return mSelectedHandler;
    }

    @Override
    public void addOnScrollChangedListener(ScrollChangedListener l) {
        mOnScrollChangedListeners.add(l);
    }

    @Override
    public void removeScrollChangedListener(ScrollChangedListener l) {
        mOnScrollChangedListeners.remove(l);
    }

    @Override
    public void clearScrollChangedListeners() {
        mOnScrollChangedListeners.clear();
    }

    @Override
    public MCSHMultiSelected getMultiSelectedHandler() {
        return mMultiSelectedHandler;
    }

    @Override
    public MCSHClicked getClickedHandler() {
        // Turns clicking, and therefore pressing, on as a side effect.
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
    public void registerGestureListener(ExtendedOnGestureListener listener) {
        mGestureEventHandler.registerGestureListener(listener);
    }

    public void unregisterGestureListener(ExtendedOnGestureListener listener) {
        mGestureEventHandler.unregisterGestureListener(listener);
    }

    public void clearGestureListener() {
        mGestureEventHandler.clearListener();
    }

    @Override
    public void forceScrollToItemByPosition(int position) {
        // Forced: the target is only recorded and reached on the next layout or size change; an
        // item that has no top yet is still put off.
        scrollToItemByPosition(position, true, false);
    }

    @Override
    public void scrollToItemByPosition(int position, boolean smooth) {
        scrollToItemByPosition(position, false, smooth);
    }

    /**
     * The item's top comes from its view when one exists, otherwise from the current layout's
     * computed top. Example: layout top 1500 with top padding 20 gives a scroll of 1480. Without
     * either, the position is stored and retried on the next layout.
     */
    public void scrollToItemByPosition(int position, boolean force, boolean smooth) {
        Integer viewId = mMVG.getViewIdByItemPosition(position);
        View view = null;
        if (viewId != null) {
            view = mMVG.findViewById(viewId);
        }
        // Cleared first, so a successful call cancels an earlier deferred one; only the failure
        // path below stores it again.
        mScrollToItemByPosition = null;

        int newScrollY = 0;

        if (view != null) {
            newScrollY = view.getTop();
        } else {
            // The cast requires the current layout to be an MLExperienceVert; any other layout
            // throws ClassCastException.
            MLExperienceVert mLayoutCurrent =
                    (MLExperienceVert) (de.brilaro.android.core.ui.mvw.modlay.ModularLayout) mMVG.getLayoutCurrent();
            Optional<Integer> itemTop = mLayoutCurrent.getSpecificItemTop(position);
            if (itemTop.isPresent()) {
                // Note: we have to subtract the layout padding
                // because otherwise we would also account for this
                // padding -> too much scrolling
                newScrollY = itemTop.get() - mLayoutCurrent.getPaddingTop();
            } else {
                // item not laid out yet, retry on next layout
                mScrollToItemByPosition = position;
                return;
            }
        }
        // Cleared so the scrollTo override below is not pinned to an older target; the force
        // branch then records a new one.
        mForceScrollTo = null;
        if (force) {
            forceScrollTo(0, newScrollY);
        } else if (smooth) {
            smoothScrollTo(0, newScrollY);
        } else {
            scrollTo(0, newScrollY);
        }
    }

    @Override
    public CustomAdapter getAdapter() {
        return mMVG.getAdapter();
    }

    @Override
    public void setAdapter(CustomAdapter adapter) {
        mMVG.setAdapter(adapter);
    }

    @Override
    public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener l) {
        mMVG.setOnNewAdapterListener(l);
    }

    protected void setDragDistance(int distance) {
        mDragDistance = distance;
    }

    protected int getDragDistance() {
        return mDragDistance;
    }

    protected float getTouchDownX() {
        return mTouchDownX;
    }

    protected float getTouchDownY() {
        return mTouchDownY;
    }

    /**
     * Only horizontal movement counts, so vertical movement is left to scrolling. Example: down at
     * x 100, now at x 300, drag distance 160, so |100-300| = 200 > 160 starts a drag. An x below 0
     * means the finger left past the left edge. Subclasses may override this.
     */
    protected boolean shouldStartDrag(MotionEvent event) {
        float x = event.getX();
        return x < 0 || Math.abs(mTouchDownX - x) > mDragDistance;
    }

    @Override
    public void scrollToEndNextOnLayout() {
        // Integer.MAX_VALUE is clamped to the real bottom on the next layout or size change;
        // scrollTo clamps it only to the group's measured height.
        mForceScrollTo = new Point(0, Integer.MAX_VALUE);
    }

    @Override
    public void scrollToEndSmoothly() {
        // Cleared so the scrollTo override does not force fullScroll's movement back to an old
        // target.
        mForceScrollTo = null;
        fullScroll(View.FOCUS_DOWN);
    }

    public void scrollToStartSmoothly() {
        mForceScrollTo = null;
        fullScroll(View.FOCUS_UP);
    }

    @Override
    public void forceScrollToStart() {
        // Only records the target; the move happens on the next layout or size change.
        mForceScrollTo = new Point(0, 0);
    }


    @Override
    protected void onDraw(Canvas canvas) {


        if (mFixedBackground != null) {
            int scrollY = getScrollY();
            final int height = getMeasuredHeight();

            // Keeps the drawable covering exactly the visible area. Example: scrollY 1000 and
            // intrinsic height 300 give startY 100; the bounds start at 100, and translating by
            // 900 draws them at 1000, the top of the viewport. An intrinsic height of 0 makes the
            // modulo throw ArithmeticException.
            int startY = scrollY % mFixedBackground.getIntrinsicHeight();
            int endY = startY + height;
            mFixedBackground.setBounds(0, startY, getMeasuredWidth(), endY);

            canvas.save();
            canvas.translate(0, scrollY - startY);
            mFixedBackground.draw(canvas);
            canvas.restore();


        }
        // The background is drawn before super, so the content lies on top of it.
        super.onDraw(canvas);

    }

    @Override
    public void setFixedBackground(Drawable fixedBackground) {
        // ViewGroups skip onDraw while willNotDraw is set, so without this the fixed background
        // would never be drawn.
        setWillNotDraw(false);
        mFixedBackground = fixedBackground;
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        // The padding goes on the inner group, not on this ScrollView; the getPaddingLayout
        // methods read it back from there.
        getModview().getViewGroup().setPadding(left, top, right, bottom);
    }

    @Override
    public void forceScrollTo(int x, int y) {
        // Only records the target. It is applied on the next layout or size change, and until it
        // is cleared every scrollTo is replaced by it.
        mForceScrollTo = new Point(x, y);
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
    public View getThis() {
        return this;
    }

    @Override
    public void setInterceptForwardTouchEvents(boolean intercept) {
        // Only stored and returned; nothing in this class reads it otherwise.
        mInterceptForwardTouchEvents = intercept;
    }

    @Override
    public boolean isInterceptForwardTouchEvents() {
        return mInterceptForwardTouchEvents;
    }

    @Override
    public Integer getSelectedItemPosition() {
        if (mSelectedHandler == null) {
            // Turns selection on, and with it pressing, when needed, so the handler is never null
            // here.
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With scrolling disabled, ACTION_MOVE events are dropped before they reach this view or
        // its children and false is returned. Down and up still pass, so taps keep working.
        return (mScrollingEnabled || ev.getAction() != MotionEvent.ACTION_MOVE) &&
               super.dispatchTouchEvent(ev);
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    public void scrollTo(int x, int y) {
        // While a target is pending, every scrollTo call, including ScrollView's own, uses the
        // target limited to the group's measured size. Example: (0, Integer.MAX_VALUE) with group
        // height 3000 gives y 3000. ScrollView.scrollTo then clamps it further to the scrollable
        // range.
        if (mForceScrollTo != null) {
            x = Math.min(mForceScrollTo.x, mMVG.getMeasuredWidth());
            y = Math.min(mForceScrollTo.y, mMVG.getMeasuredHeight());
        }
        super.scrollTo(x, y);
    }
}
