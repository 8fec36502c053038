/*
 * A horizontally scrolling list that keeps track of the child nearest its center as the current
 * position and snaps children into the middle. The constructor builds an inner MVBasic with a
 * horizontal list layout and wires pressed, clicked and selected state handlers to one gesture
 * handler. Each scroll updates the inner view's visible rectangle, recomputes the centered child
 * and notifies SlideListHorzListener and ScrollChangedListener callbacks. A position asked for
 * through selectChild is stored in mPositionWanted and applied again on each layout, with a new
 * layout requested when the attempt fails. A touch down clears that stored position and marks the
 * following changes as coming from the user.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.modlay.MLListHorz;
import de.brilaro.android.core.ui.mvw.modlay.MLListLayoutParams;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;
import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.views.MVBasic;
import de.brilaro.android.core.ui.mvw.views.MVScrollView;
import de.brilaro.android.core.ui.mvw.views.ModularLayoutParams;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.android.core.ui.physics.Dynamics;
import de.brilaro.android.core.ui.physics.SimpleDynamics;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import std.Optional;

public class MVW_SlideListHorz extends MVScrollView implements
        MVW_BasicScrollList {
    /**
     * Inner view group that holds the children; every child lookup and item count in this class
     * goes through it.
     */
    private MVBasic					                                mMVG;
    /**
     * Position last reported to listeners, passed as oldPosition; null until the first change is
     * reported.
     */
    private Integer				                                    mPositionLast;
    /**
     * Position of the child nearest the center as of the last updatePosition call, or null while
     * none is known.
     */
    private Integer mPositionCurrent;

    private Drawable				                                mFixedBackground;

    /**
     * Set on ACTION_DOWN and reset by selectChild(int, boolean); reported to listeners as
     * fromUser.
     */
    private boolean				                                    mFromUser					    = false;

    private MGestureEventHandler	                                mGestureEventHandler;
    private List<SlideListHorzListener>	                            mListeners					    = new ArrayList<SlideListHorzListener>();

    private boolean				                                    mScrollingEnabled			    = true;

    private MCSHSelected			                                mSelectedHandler;
    private SimpleDynamics			                                mDynamics;

    /**
     * Pending selection that onLayout applies again; a touch down sets it to null.
     */
    private Integer mPositionWanted;
    private Boolean mSmoothWandetd;

    protected List<MVW_BasicScrollList.ScrollChangedListener>       mOnScrollChangedListeners       = new ArrayList<MVW_BasicScrollList.ScrollChangedListener>();

    /**
     * Chooses the measure mode for children: MACH_PARENT measures each child EXACTLY at the given
     * width, WRAP_CONTENT measures it AT_MOST that width.
     */
    public static enum LayoutParams {
        /**
         * This view needs as many space as his children
         */
        WRAP_CONTENT,
        /**
         * This view is as much space big as possible
         */
        MACH_PARENT
    }

    private MVW_SlideListHorz.LayoutParams				mLayoutParams		            = MVW_SlideListHorz.LayoutParams.MACH_PARENT;

    public MVW_SlideListHorz(Context context) {
        super(context);

        setLayoutMode(ViewGroup.LAYOUT_MODE_OPTICAL_BOUNDS);

        super.init();
        // Needed so onDraw runs and the fixed background is painted.
        this.setWillNotDraw(false);
        mMVG = new MVBasic(context) {
            private MLListHorz	mLayout;

            @Override
            protected ModularLayout<ModularLayoutParams> createLayoutStart() {
                mLayout = new MLListHorz(this) {
                    @Override
                    protected int getWidthMeasureSpec(MLListLayoutParams params, int width) {
                        // match parent: exactly the given width, otherwise at most the given width
                        if(MVW_SlideListHorz.this.mLayoutParams == MVW_SlideListHorz.LayoutParams.MACH_PARENT) {
                            return View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                        }
                        else {
                            return View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                        }
                    }
                };
                // Casting through the raw type lets the compiler accept the generic conversion;
                // the cast is unchecked.
                return (ModularLayout<ModularLayoutParams>) (ModularLayout) mLayout;
            }

            @Override
            public void setPaddingBetweenChildren(int padding) {
                // The gap is also used as the layout's left and right padding, so the first and
                // last items get the same spacing from the edges as from their neighbours.
                mLayout.setPadding(padding, 0, padding, 0);
                mLayout.setPaddingInner(padding);
            }

            @Override
            public int getPaddingBetweenChildren() {
                return mLayout.getPaddingInner();
            }
        };

        addView(mMVG.getViewGroup());

        mMVG.setGravity(Gravity.CENTER);
        mMVG.setPaddingBetweenChildren(UIProperties.dipToPix(10));

        // This pressed handler is shared by the clicked and selected handlers and is registered
        // with the gesture handler so touch events reach it.
        MCSHPressed pressedHandler = new MCSHPressed(mMVG);
        mMVG.addChildrenStateHandler(pressedHandler);
        mGestureEventHandler = new MGestureEventHandler(context);
        mGestureEventHandler.registerGestureListener(pressedHandler);

        MCSHClicked tmpClick = new MCSHClicked(mMVG, pressedHandler);
        mMVG.addChildrenStateHandler(tmpClick);
        mGestureEventHandler.registerGestureListener(tmpClick);
        // A click first notifies the listeners and then snaps the clicked child to the center.
        tmpClick.registerListner((view, position) -> {
            dispatchOnItemClicked(view, position);
            selectChild(view);
        });

        mSelectedHandler = new MCSHSelected(mMVG, pressedHandler);
        mMVG.addChildrenStateHandler(mSelectedHandler);
        // At construction the measured height is still 0, below 5, so this call only stores
        // position 0 in mPositionWanted for onLayout to apply.
        selectChild(0, false);
    }

    public void setStrongFlingFriction() {
        // mDynamics is assigned only in createDynamics, so this needs that factory to have run
        // first.
        mDynamics.setFlingFriction(0.065f);
    }

    /**
     * Only stores the mode; it is read the next time children are measured, and no new layout is
     * requested here.
     */
    public void setLayoutParamsChildren(MVW_SlideListHorz.LayoutParams layoutParams) {
        mLayoutParams = layoutParams;
    }

    @Override
    public ModularViewGroup getModview() {
        return mMVG;
    }


    @Override
    public void setGravity(int gravity) {
        mMVG.setGravity(gravity);
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        mMVG.setPadding(left, top, right, bottom);
    }

    /**
     * The padding getters read the inner view group, which receives the padding set through
     * setPaddingLayout.
     */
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
    public void setChildrenPressable(boolean b) {
        throw new NotYetImplementedException();
    }

    @Override
    public void setChildrenSelectable(boolean b) {
        throw new NotYetImplementedException();
    }

    @Override
    public void setChildrenMultiSelectable(boolean b) {
        throw new NotYetImplementedException();
    }

    @Override
    public boolean isChildrenMultiSelectableEnabled() {
        throw new NotYetImplementedException();
    }

    @Override
    public void setChildrenClickable(boolean b) {
        throw new NotYetImplementedException();
    }

    @Override
    public void setChildrenDoubleClickable(boolean b) {
        throw new NotYetImplementedException();
    }

    @Override
    public void setChildrenLongPressable(boolean b) {
        throw new NotYetImplementedException();
    }

    @Override
    public MCSHPressed getPressedHandler() {
        throw new NotYetImplementedException();
    }

    @Override
    public void addOnScrollChangedListener(MVW_BasicScrollList.ScrollChangedListener listener) {
        mOnScrollChangedListeners.add(listener);
    }

    @Override
    public void removeScrollChangedListener(MVW_BasicScrollList.ScrollChangedListener listener) {
        mOnScrollChangedListeners.remove(listener);
    }

    @Override
    public void clearScrollChangedListeners() {
        mOnScrollChangedListeners.clear();
    }

    @Override
    public MCSHMultiSelected getMultiSelectedHandler() {
        return null;
    }

    @Override
    public MCSHClicked getClickedHandler() {
        throw new NotYetImplementedException();
    }

    @Override
    public MCSHDoubleClicked getDoubleClickedHandler() {
        throw new NotYetImplementedException();
    }

    @Override
    public MCSHLongPressed getLongPressedHandler() {
        throw new NotYetImplementedException();
    }

    @Override
    public Adapter getAdapter() {
        return mMVG.getAdapter();
    }

    @Override
    public void setPaddingBetweenChildreen(int padding) {
        throw new NotYetImplementedException();
    }

    @Override
    public int getPaddingBetweenChildren() {
        throw new NotYetImplementedException();
    }

    @Override
    public void registerGestureListener(ExtendedOnGestureListener onGestureListener) {
        throw new NotYetImplementedException();
    }

    @Override
    public boolean isInterceptForwardTouchEvents() {
        return false;
    }

    @Override
    public void setInterceptForwardTouchEvents(boolean b) {

    }

    @Override
    public boolean fullScroll(int direction) {
        throw new NotYetImplementedException();
    }

    @Override
    public View getPressedView() {
        throw new NotYetImplementedException();
    }

    @Override
    public View getLastPressedView() {
        throw new NotYetImplementedException();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * The position of the centered child, not a pressed or clicked one; null until updatePosition
     * has found one.
     */
    @Override
    public Integer getSelectedItemPosition() {
        return mPositionCurrent;
    }

    @Override
    public Integer getPressedItemPosition() {
        throw new NotYetImplementedException();
    }

    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener dndOnDragStartListener) {
        throw new NotYetImplementedException();
    }

    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener dndOnDragStartListener) {
        throw new NotYetImplementedException();
    }

    @Override
    public void scrollToItemByPosition(int position, boolean b) {
        throw new NotYetImplementedException();
    }

    @Override
    public void scrollToEndNextOnLayout() {
        throw new NotYetImplementedException();
    }

    @Override
    public void scrollToEndSmoothly() {
        throw new NotYetImplementedException();
    }

    @Override
    public void setFixedBackground(Drawable fixedBackground) {
        // Does not invalidate, so the new background shows at the next draw.
        this.setWillNotDraw(false);
        mFixedBackground = fixedBackground;

    }

    @Override
    public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener onNewAdapterListener) {
        throw new NotYetImplementedException();
    }

    @Override
    public void forceScrollToStart() {
        throw new NotYetImplementedException();
    }

    @Override
    public void forceScrollToItemByPosition(int position) {
        throw new NotYetImplementedException();
    }

    @Override
    public void forceScrollTo(int x, int y) {
        throw new NotYetImplementedException();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawable is placed so that it covers exactly the visible area. For example, scrollX
        // 250 and intrinsic width 100 give modulo 50: bounds start at 50 and the translation is
        // 200, so it is drawn from 250, the left edge of what is on screen. It is drawn before
        // super.onDraw so it sits behind the children.
        if(mFixedBackground != null) {
            int measuredWidth = this.getMeasuredWidth();
            int scrollX = this.getScrollX();

            final int width = mFixedBackground.getIntrinsicWidth();
            int modulo = scrollX % width;

            mFixedBackground.setBounds(modulo, 0, measuredWidth + modulo, this.getMeasuredHeight());

            canvas.save();
            canvas.translate(scrollX - modulo, 0);

            mFixedBackground.draw(canvas);

            canvas.restore();

        }

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int scrollX = this.getScrollX();
        int socrollY = this.getScrollY();
        // Tells the inner view which content rectangle is visible at the current scroll.
        mMVG.setViewRect(scrollX, socrollY, scrollX + w, socrollY + h, 1);
        // Skips the first sizing, where old sizes are 0, and reloads the data only on a real
        // resize.
        if(oldw > 0 && oldh > 0) {
            mMVG.notifyDatasetInvalidated();
        }
    }

    @Override
    public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
        // The same params also go to the inner view so it is sized like this view.
        mMVG.setLayoutParams(params);
        super.setLayoutParams(params);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The visible rectangle is updated only when the scroll really moved, but the centered
        // position is recomputed on every call.
        if(l != oldl || t != oldt) {
            mMVG.setViewRect(l, t, l + this.getWidth(), t + this.getHeight(), 1);
        }

        updatePosition();

        for(ScrollChangedListener listener : this.mOnScrollChangedListeners) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mMVG.setAdapter(adapter);
    }

    /**
     * Compares each child's center, shifted by the scroll, with the view's center. For example,
     * width 400 gives center 200; with scrollX 300 a child at left 450 and width 100 has distance
     * 450+50-300-200 = 0. On a tie the earlier child wins, and null is returned when there are no
     * children.
     */
    private View getChildClosestToCenter() {
        int childCount = mMVG.getChildCount();
        View result = null;
        final int centerOfView = getWidth() / 2;
        int minDist = Integer.MAX_VALUE;

        for(int i = 0; i < childCount; ++i) {
            View child = mMVG.getChildAt(i);
            int dist = Math.abs(child.getLeft() + child.getWidth() / 2 - getScrollX() - centerOfView);

            if(dist < minDist) {
                minDist = dist;
                result = child;
            }
        }

        return result;
    }

    /**
     * Same search as getChildClosestToCenter, but it returns the child index inside mMVG, not an
     * adapter position, and 0 when there are no children.
     */
    private int getPositionOfChildClosestToCenter() {
        int childCount = mMVG.getChildCount();
        int result = 0;
        final int centerOfView = getWidth() / 2;
        int minDist = Integer.MAX_VALUE;

        for(int i = 0; i < childCount; ++i) {
            View child = mMVG.getChildAt(i);
            int dist = Math.abs(child.getLeft() + child.getWidth() / 2 - getScrollX() - centerOfView);

            if(dist < minDist) {
                minDist = dist;
                result = i;
            }
        }

        return result;
    }

    /**
     * Returns false without scrolling while no current position is known or the current one is the
     * adapter's last item.
     */
    public boolean selectNextChild(boolean smooth) {
        if(mPositionCurrent == null) {
            return false;
        }
        if(mPositionCurrent + 1 >= getAdapter().getCount()) {
            return false;
        }

        selectChild(mPositionCurrent + 1, smooth);
        return true;

    }

    public boolean selectPreviousChild(boolean smooth) {
        if(mPositionCurrent == null) {
            return false;
        }

        if(mPositionCurrent <= 0) {
            return false;
        }

        selectChild(mPositionCurrent - 1, smooth);
        return true;

    }

    /**
     * Applies the same checks as selectNextChild without moving.
     */
    public boolean hasNextChild() {
        if(mPositionCurrent == null) {
            return false;
        }
        if(mPositionCurrent + 1 >= getAdapter().getCount()) {
            return false;
        }

        return true;

    }

    public boolean hasPreviousChild() {
        if(mPositionCurrent == null) {
            return false;
        }

        if(mPositionCurrent <= 0) {
            return false;
        }

        return true;

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With no items, nothing is laid out at all.
        if(mMVG.getItemCount() < 1) {
            return;
        }
        super.onLayout(changed, l, t, r, b);
        // The stored position is applied again after every layout; if that fails, for example
        // because the height is still under 5, another layout is requested.
        if(mPositionWanted != null && mMVG.getItemCount() > 0) {
            if(!selectChild(mPositionWanted, mSmoothWandetd)) {
                requestLayout();
            }
        }
    }

    /**
     * Returns the scroll x that puts the item's center at the view's center. For example, view
     * width 400 and a child at left 1000 with width 100 give 1000-200+50 = 850. For items without
     * a child view, the layout's computed left and width are used, and none is returned when the
     * layout does not know them.
     */
    private Optional<Integer> getLeftOfChildByPosition(int pos) {
        int left;
        // The position is used directly as the view id.
        View view = mMVG.findViewById(pos);
        if(view != null) {
            left = view.getLeft() - getMeasuredWidth() / 2 + view.getMeasuredWidth() / 2;
        }
        else {
            MLListHorz layoutCurrent = (MLListHorz) mMVG.getLayoutCurrent();
            Optional<Integer> itemLeft = layoutCurrent.getSpecificItemLeft(pos);
            if(!itemLeft.isPresent()) {
                return Optional.none();
            }
            Optional<Integer> width = layoutCurrent.getSpecificItemWidth(pos);
            if(!width.isPresent()) {
                return Optional.none();
            }
            left = itemLeft.get() - getMeasuredWidth() / 2 + width.get() / 2;
        }

        return Optional.some(left);
    }

    /**
     * Lower scroll limit, chosen so that the last item can be centered. For example, measured
     * width 400, refChild width 1000, last item width 100 and right padding 10 give 200-1000+50+10
     * = -740. Returns 0 for an empty adapter or when the last item's width is unknown.
     */
    @Override
    protected int getMinScrollPosition(View refChild) {
        final int itemCount = getAdapter().getCount();
        if(itemCount < 1) {  return 0; }
        int w;

        View lastChild = mMVG.findViewById(itemCount - 1);
        if(lastChild != null) {
            w = lastChild.getMeasuredWidth();
        }
        else {
            MLListHorz layoutCurrent = (MLListHorz) mMVG.getLayoutCurrent();
            Optional<Integer> width = layoutCurrent.getSpecificItemWidth(itemCount - 1);
            if(!width.isPresent()) {
                return 0;
            }
            w = width.get();
        }

        return (getMeasuredWidth() / 2) - refChild.getMeasuredWidth() + (w / 2) + mMVG.getLayoutCurrent().getPaddingRight();
    }

    /**
     * Upper scroll limit, chosen so that the first item can be centered. For example, width 400,
     * first item width 100 and left padding 10 give 200-50-10 = 140. Integer.MAX_VALUE is returned
     * when the first item's width is unknown.
     */
    @Override
    protected int getMaxScrollPosition(View refChild) {
        int w;
        View firstChild = mMVG.findViewById(0);
        if(firstChild != null) {
            w = firstChild.getMeasuredWidth();
        }
        else {
            MLListHorz layoutCurrent = (MLListHorz) mMVG.getLayoutCurrent();
            Optional<Integer> width = layoutCurrent.getSpecificItemWidth(0);
            if(!width.isPresent()) {
                return Integer.MAX_VALUE;
            }
            w = width.get();
        }

        int centerX = (getMeasuredWidth() / 2) - (w / 2);
        return centerX - mMVG.getLayoutCurrent().getPaddingLeft();
    }


    /**
     * mPositionCurrent is overwritten even with null when the centered child's id maps to no
     * position; when the position does change, the selected handler marks it and mPositionLast is
     * updated.
     */
    private void updatePosition() {

        View closestChild = getChildClosestToCenter();
        if(closestChild == null) {
            return;
        }
        mPositionCurrent = mMVG.getViewPositionByItemId(closestChild.getId());
        // A null position never counts as a change, so listeners only get known positions.
        boolean changed = mPositionCurrent != null && !mPositionCurrent.equals(mPositionLast);
        if(changed) {
            // This unboxes mPositionCurrent, which is known to be non-null here.
            dispatchOnItemChanged(mPositionLast, mPositionCurrent, mFromUser);

            mSelectedHandler.selectByItemPosition(mPositionCurrent);
            mPositionLast = mPositionCurrent;
        }

    }

    /**
     * The position is unboxed at the call, so callers must pass a non-null current position.
     */
    private void dispatchOnItemChanged(Integer oldPosition, int position, boolean fromUser) {

        Iterator<SlideListHorzListener> iter = mListeners.iterator();
        while(iter.hasNext()) {
            iter.next().onItemChanged(oldPosition, position, fromUser);
        }

    }

    private void dispatchOnItemClicked(View view, int position) {
        for(SlideListHorzListener listener : mListeners) {
            listener.onItemClicked(view, position);
        }

    }

    /**
     * Snaps to the negated scroll that centers the child. For example, a child at left 450 with
     * width 100 in a 400 wide view gives -450-50+200 = -300, that is scrollX 300.
     */
    private void selectChild(View child) {
        int center = -child.getLeft() - child.getWidth() / 2 + getMeasuredWidth() / 2;
        snapTo(center, 0);
    }

    public boolean selectChild(int position, boolean smooth) {
        if(position < 0) {  return false; }
        // The request is stored before any check so that onLayout can retry it, and mFromUser is
        // cleared so the changes that follow count as programmatic.
        mPositionWanted = position;
        mFromUser = false;
        mSmoothWandetd = smooth;
        // A height under 5 is treated as not laid out yet, and false is returned.
        if(getMeasuredHeight() < 5) {
            return false;
        }
        // Returns true even when the item's left is unknown and nothing scrolled; only an
        // ArrayIndexOutOfBoundsException from the lookup gives false.
        try {
            Optional<Integer> leftOfChild = getLeftOfChildByPosition(position);
            if(leftOfChild.isPresent()) {
                if(smooth) {
                    // snapTo takes the negated scroll value, the same convention as
                    // selectChild(View).
                    snapTo(-leftOfChild.get(), 0, false);
                }
                else {
                    scrollTo(leftOfChild.get(), 0);
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException e) {
            return false;
        }
        // scrollTo does not call onScrollChanged when the scroll does not change, so the first
        // current position is computed here.
        if(mPositionCurrent == null) {
            updatePosition();
        }

        return true;

    }

    /**
     * Once scrolling comes to rest, the child nearest the center is snapped exactly into the
     * middle.
     */
    @Override
    public void TD_onIdle() {
        super.TD_onIdle();
        View closest = getChildClosestToCenter();
        if(closest == null) {
            return;
        }
        selectChild(closest);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mPositionCurrent == null) {
            return;
        }
        // Centers the current item again without animation, since the view's width may have
        // changed.
        selectChild(mPositionCurrent, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps parents from taking over the touch stream while this list is being dragged.
        requestDisallowInterceptTouchEvent(true);

        // A new touch marks the following position changes as user-driven and drops any pending
        // programmatic selection.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            mFromUser = true;
            mPositionWanted = null;
        }
        boolean handled = mGestureEventHandler.onTouchEvent(event);
        // The non-short-circuit |= makes sure the superclass also sees every event, even when the
        // gesture handler already handled it.
        handled |= super.onTouchEvent(event);
        return handled;
    }

    @Override
    protected Dynamics createDynamics() {
        mDynamics = new SimpleDynamics(getContext(), 5);
        return mDynamics;
    }

    /**
     * Returns the same listener so the caller can keep it for unregisterListener.
     */
    public SlideListHorzListener registerListener(SlideListHorzListener listner) {
        mListeners.add(listner);
        return listner;
    }

    public void unregisterListener(SlideListHorzListener listener) {
        mListeners.remove(listener);
    }

    public void clearListener() {
        mListeners.clear();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When scrolling is disabled only moves are dropped, so down and up still arrive and taps
        // keep working.
        if( !mScrollingEnabled &&
                ev.getAction() == MotionEvent.ACTION_MOVE)
            return false;

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    public View getThis() {
        return this;
    }

    @Override
    public Drawable getFixedBackground() {
        return null;
    }

    @Override
    public MCSHSelected getSelectedHandler() {
        return null;
    }

    public static interface SlideListHorzListener {
        void onItemClicked(View view, int position);
        /**
         * oldPosition is null for the first change after construction.
         */
        void onItemChanged(Integer oldPosition, int position, boolean fromUser);
    }

    @Override
    public int getGravity() {
        return Gravity.NO_GRAVITY;
    }
}
