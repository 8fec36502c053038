/*
 * A vertically scrolling grid widget: a ScrollView whose single child is a private ViewCenter
 * group that holds an MVGridVertFixedSize and centres it horizontally, or stretches it when
 * gravity is FILL_HORIZONTAL. Sizing, adapter, header, footer and padding calls are passed on to
 * the wrapped grid, and every scroll change is pushed into it as a visible rectangle through
 * setViewRect. Touches go first to a shared MGestureEventHandler, where child-state handlers are
 * registered lazily; each handler other than the pressed one is built on the pressed handler, so
 * that one is created first. Pending scroll targets in mForceScrollTo and mScrollToItemByPosition
 * are applied from the grid's layout callback and from onSizeChanged, so a scroll can be requested
 * before the content is measured.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ScrollView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDDragStartable;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.modlay.MLGridVertFixedSize;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;
import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.views.MVBasic;
import de.brilaro.android.core.ui.mvw.views.MVGridVertFixedSize;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

/**
 * CustomAdapter is the adapter type passed through to the wrapped grid; setAdapter and getAdapter
 * hand it to and from mMVG unchanged.
 */
public class MVW_GridVertFixedSize<CustomAdapter extends Adapter> extends ScrollView implements MVW_BasicScrollList<CustomAdapter>,
                                                                                                 DnDDragStartable {

    /**
     * Created once in init and never replaced, so every forwarding method relies on init having
     * run in the constructor.
     */
    private transient MVGridVertFixedSize<CustomAdapter> mMVG;
    /**
     * Null means pressing is off; the selected, multi-selected, clicked, double-clicked and
     * long-pressed handlers are each constructed with this handler.
     */
    private transient MCSHPressed mPressedHandler = null;
    private transient MCSHSelected mSelectedHandler = null;
    private transient MCSHMultiSelected mMultiSelectedHandler = null;
    private transient MCSHClicked mClickedHandler = null;
    private transient MCSHDoubleClicked mDoubleClickedHandler = null;
    private transient MCSHLongPressed mLongPressedHandler = null;
    /**
     * Kept here instead of being handed to View, so onTouchEvent calls it itself after the gesture
     * handler and ignores its return value.
     */
    private transient OnTouchListener mOnTouchListener;
    private transient DnDOnDragStartListener mDragStartListener;
    /**
     * Horizontal distance in pixels from the touch-down point after which shouldStartDrag reports
     * a drag; init sets it to 80 dip.
     */
    private int mDragDistance;
    /**
     * Recorded on ACTION_DOWN and compared against later events in shouldStartDrag.
     */
    private transient float mTouchDownX;
    private transient float mTouchDownY;
    private transient MGestureEventHandler mGestureEventHandler;
    /**
     * True from the moment a drag starts until ACTION_UP or ACTION_CANCEL; while true the
     * ScrollView's own touch handling is skipped.
     */
    private transient boolean mIsDragging = false;

    /**
     * Read by ViewCenter.onMeasure to choose how the grid's width is measured.
     */
    private int mGravity;
    /**
     * Pending scroll target, null when there is none; while it is set, scrollTo is redirected to
     * it, and a y of Integer.MAX_VALUE is clamped to the end of the content.
     */
    private Point mForceScrollTo;
    private Drawable mFixedBackground;
    private boolean mInterceptForwardTouchEvents = false;
    /**
     * Item position whose top was not yet known; while non-null the layout callback retries the
     * scroll and reports the layout as blocked.
     */
    private Integer mScrollToItemByPosition;
    /**
     * When false, dispatchTouchEvent drops ACTION_MOVE events so the view cannot be scrolled by
     * dragging.
     */
    private boolean mScrollingEnabled = true;

    /**
     * Each constructor finishes with init(), which must run before any other method because it
     * builds mMVG and the gesture handler.
     */
    public MVW_GridVertFixedSize(Context context) {
        super(context);

        init();
    }

    public MVW_GridVertFixedSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MVW_GridVertFixedSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        // Converted to pixels here, so the drag threshold follows the display density.
        mDragDistance = UIProperties.dipToPix(80);
        mGestureEventHandler = new MGestureEventHandler(getContext());

        mMVG = new MVGridVertFixedSize<CustomAdapter>(getContext());

        // ScrollView accepts only one direct child, so the grid's view group is wrapped in
        // ViewCenter and that wrapper becomes the sole child.
        final ViewCenter viewCenter = new ViewCenter(mMVG.getViewGroup());

        addView(viewCenter);

        // When the grid is cleared, the pressed, selected and other child states it holds are
        // reset with it.
        mMVG.setOnClearListener(() -> mMVG.clearAllChilrdenStates());

        mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {
            @Override
            public boolean isLayoutBlocked() {
                // A pending item scroll is retried first; if the item's top is still unknown,
                // forceScrollToItemByPosition stores the position again and the next layout tries
                // once more.
                if (mScrollToItemByPosition != null) {
                    forceScrollToItemByPosition(mScrollToItemByPosition);
                    return true;
                }

                // The target is clamped to the scrollable range, for example content 2000 high in
                // a viewport 800 high with target y Integer.MAX_VALUE gives y = min(MAX_VALUE,
                // 1200) = 1200.
                if (mForceScrollTo != null) {
                    int x = Math.max(0, mMVG.getMeasuredWidth() - getMeasuredWidth());
                    x = Math.min(mForceScrollTo.x, x);
                    int y = Math.max(0, mMVG.getMeasuredHeight() - getMeasuredHeight());
                    y = Math.min(mForceScrollTo.y, y);
                    // Only y is compared, so once the view already sits at the clamped y the
                    // method returns false and layout goes ahead.
                    if (y != getScrollY()) {
                        scrollTo(x, y);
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
     * These sizing setters only forward to the grid; the wrapper keeps no copy of the values.
     */
    public void setDesiredSize(int desiredColumnWidth, int desiredRowHeight) {
        mMVG.setDesiredSize(desiredColumnWidth, desiredRowHeight);
    }

    public void setDesiredSizeAndColumnCount(int desiredColumnWidth,
                                             int desiredRowHeight, int desiredColumnCount) {
        mMVG.setDesiredSizeAndColumnCount(desiredColumnWidth, desiredRowHeight, desiredColumnCount);
    }

    public void setDesiredColumnsCountAndRowHeight(int desiredColumnCount,
                                                   int desiredRowHeight) {
        mMVG.setDesiredColumnsCountAndRowHeight(desiredColumnCount, desiredRowHeight);
    }

    public void setDesiredColumnsCountAndAspectRatio(int desiredColumnCount,
                                                     float desiredAspectRatio) {
        mMVG.setDesiredColumnsCountAndAspectRatio(desiredColumnCount, desiredAspectRatio);
    }

    public void setDesiredColumnWidthAndAspectRatio(int desiredColumnWidth,
                                                    float desiredAspectRatio) {
        mMVG.setDesiredColumnWidthAndAspectRatio(desiredColumnWidth, desiredAspectRatio);
    }

    public void setLayoutParams(LayoutParams params) {
        // The same params object goes to the inner grid first and then to this scroll view.
        mMVG.setLayoutParams(params);//we must set the params for the actual view too
        super.setLayoutParams(params);
    }


    @Override
    public void setPaddingBetweenChildreen(int distance) {
        mMVG.setPaddingBetweenChildren(distance);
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
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        if (mScrollToItemByPosition == null && mForceScrollTo != null) {
            int x = Math.max(0, mMVG.getMeasuredWidth() - getMeasuredWidth());
            scrollX = Math.min(mForceScrollTo.x, x);
            int y = Math.max(0, mMVG.getMeasuredHeight() - getMeasuredHeight());
            scrollY = Math.min(mForceScrollTo.y, y);
        }

        // The rectangle spans the new width and height starting at the chosen scroll offset.
        mMVG.setViewRect(scrollX, scrollY, scrollX + w, scrollY + h, 1);
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The grid is told only about real movement, yet the listeners below are notified on every
        // call.
        if (l != oldl || t != oldt) {
            mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1);
        }

        // Inform other components

        for (ScrollChangedListener scrollChangedListener : mOnScrollChangedListeners) {
            scrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }


    @Override
    public void setGravity(int gravity) {
        // Stored as well as forwarded because ViewCenter.onMeasure reads mGravity.
        mMVG.setGravity(gravity);
        mGravity = gravity;
    }

    @Override
    public Drawable getFixedBackground() {
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The grid is disabled along with this view; onTouchEvent then returns false before
        // feeding the gesture handler.
        mMVG.setEnabled(enabled);
        super.setEnabled(enabled);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or hidden view consumes nothing, and the gesture handler sees none of these
        // events.
        if (!isEnabled() || getVisibility() != VISIBLE) {
            return false;
        }

        // ====   gesture
        mGestureEventHandler.onTouchEvent(event);

        // ==== fallback ontouch listener
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(this, event);
        }

        // ==================
        int actionMasked = event.getAction();

        // Release or cancel always ends a drag and is sent straight to the grid's view group, so
        // children see the end of the gesture even when the ScrollView skipped the earlier events.
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            mIsDragging = false;
            mMVG.getViewGroup().dispatchTouchEvent(event);

        } else if (!mIsDragging) {
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                if (mInterceptForwardTouchEvents) {
                    // Keeps parent views from intercepting the rest of this gesture when
                    // forwarding interception is enabled.
                    requestDisallowInterceptTouchEvent(true);
                }
                mTouchDownX = event.getX();
                mTouchDownY = event.getY();
                // A new touch drops any pending forced scroll so the user's finger takes over the
                // scroll position.
                mForceScrollTo = null;
            }

            if (mDragStartListener != null && shouldStartDrag(event)) {
                // enabled but drag not already started?
                if (!mIsDragging) {
                    mDragStartListener.startAsDrag(event);
                    // The listener receives the original event; it is then rewritten to
                    // ACTION_CANCEL and given to the ScrollView so it ends its own scroll
                    // tracking.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(event);
                }
                mIsDragging = true;
            }
        }

        // Normal scrolling runs only while no drag is active.
        if (!mIsDragging) {

            // On SDK level 16 an IllegalArgumentException from ScrollView's touch handling is
            // swallowed; on other levels it propagates.
            if (API.getSdkVersion() == 16) {
                try {
                    super.onTouchEvent(event);
                } catch (IllegalArgumentException e) {
                    // ignored on API level 16
                }
            } else {
                super.onTouchEvent(event);
            }
        }

        // Returning true on every enabled event keeps this view receiving the rest of the gesture.
        return true;
    }


    @Override
    public void setChildrenPressable(boolean enable) {
        // Enabling again keeps the existing handler, so the handler is never registered twice.
        if (enable) {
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
    public void setChildrenSelectable(boolean enable) {
        // The pressed handler is created before the branch, so even disabling selection turns
        // pressing on.
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        if (enable) {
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
    public void setChildrenMultiSelectable(boolean enable) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }

        if (enable) {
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
    public void setChildrenClickable(boolean enable) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        if (enable) {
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
    public void setChildrenDoubleClickable(boolean enable) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        if (enable) {
            if (mDoubleClickedHandler == null) {
                // Unlike the other handlers this one is built from the pressed handler alone and
                // is registered as a double-tap listener, not a gesture listener.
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
    public void setChildrenLongPressable(boolean enable) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        if (enable) {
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


    /**
     * If children are pressable, the method gets the pressed view
     *
     * @return the pressed view or null
     */
    @Override
    public View getPressedView() {
        // Asking for the pressed view turns pressing on as a side effect, so the handler is never
        // null when dereferenced.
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

    /**
     * If children are selectable, the method gets the selected view
     *
     * @return the selected view or null
     */
    @Override
    public View getSelectedView() {
        // Like the other lazy getters, this enables selection, and with it pressing, on first use.
        if (mSelectedHandler == null) {
            setChildrenSelectable(true);
        }
        return mSelectedHandler.getSelectedView();
    }

    /**
     * set an touch listener.
     *
     * @param onTouchListener
     */
    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        // Replaces View's own listener slot, so Android never calls it directly; only onTouchEvent
        // does.
        mOnTouchListener = onTouchListener;
    }


    /**
     * Will listen for a Drag and Drop gesture. disable by setting null
     */
    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener dragStartListener) {
        mDragStartListener = dragStartListener;
    }


    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener dragStartListener) {
        // Clears only when the same instance is passed, compared by reference, so removing a stale
        // listener leaves the current one in place.
        if (dragStartListener == mDragStartListener) {
            mDragStartListener = null;
        }
    }

    @Override
    public MCSHPressed getPressedHandler() {
        // Unlike getClickedHandler and similar getters, this one returns null when pressing is off
        // instead of enabling it.
        return mPressedHandler;
    }


    @Override
    public MCSHSelected getSelectedHandler() {
        return mSelectedHandler;
    }


    @Override
    public View getThis() {
        return this;
    }

    /**
     * Duplicates are allowed and listeners are notified in the order they were added.
     */
    protected List<ScrollChangedListener> mOnScrollChangedListeners = new ArrayList<ScrollChangedListener>();

    @Override
    public void addOnScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        mOnScrollChangedListeners.add(scrollChangedListener);
    }

    @Override
    public void removeScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        mOnScrollChangedListeners.remove(scrollChangedListener);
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
    public boolean shouldDelayChildPressedState() {
        // Returning false makes children show their pressed state at once instead of after the
        // ScrollView's usual tap delay.
        return false;
    }

    @Override
    public void forceScrollToItemByPosition(int position) {
        // Stores the item's top as a forced target that is applied on the next layout or size
        // change.
        scrollToItemByPosition(position, true, false);
    }

    @Override
    public void scrollToItemByPosition(int position, boolean forceUpdate) {
        scrollToItemByPosition(position, false, forceUpdate);
    }

    public void scrollToItemByPosition(int position, boolean force, boolean forceUpdate) {
        // If the item currently has a child view, its real top is used; otherwise the current
        // layout computes the top from the item position alone.
        Integer id = mMVG.getViewIdByItemPosition(position);
        View view = null;
        if (id != null) {
            view = mMVG.findViewById(id);
        }
        // Cleared first, so only the most recent item request can stay pending.
        mScrollToItemByPosition = null;
        int top;
        if (view != null) {
            top = view.getTop();
        } else {
            // The current layout must be an MLGridVertFixedSize, otherwise the cast throws
            // ClassCastException.
            Optional<Integer> topOpt = ((MLGridVertFixedSize) (de.brilaro.android.core.ui.mvw.modlay.ModularLayout) mMVG.getLayoutCurrent()).getSpecificItemTop(position);
            if (!topOpt.isPresent()) {
                // item maybe in current dataSet is not available
                mScrollToItemByPosition = position;
                return;
            }
            top = topOpt.get();
        }
        // Cleared so the scrollTo override does not redirect this scroll to an older target.
        mForceScrollTo = null;
        if (force) {
            // For example a top of 1400 becomes the target (0, 1400); with content 3000 high and a
            // viewport 1000 high the layout callback scrolls to min(1400, 2000) = 1400.
            forceScrollTo(0, top);
        } else if (forceUpdate) {
            // forceUpdate animates the move, otherwise the jump is immediate; x is always 0 in
            // every branch.
            smoothScrollTo(0, top);
        } else {
            scrollTo(0, top);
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


    /**
     * Set a new listener to get informed if a new adapter was set. It is indeed to the programmer to set a new one.
     *
     * @param newAdapterListener or null for removal
     */
    @Override
    public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener newAdapterListener) {
        mMVG.setOnNewAdapterListener(newAdapterListener);
    }

    protected void setDragDistance(int dragDistance) {
        mDragDistance = dragDistance;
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

    protected boolean shouldStartDrag(MotionEvent event) {
        float x = event.getX();
        // Only horizontal movement counts, for example a down at 100 with a threshold of 240
        // starts a drag at x 341 but not at 340; a negative x, left of this view, starts one at
        // once.
        return x < 0 || Math.abs(mTouchDownX - x) > mDragDistance;
    }

    @Override
    public void scrollToEndNextOnLayout() {
        // Integer.MAX_VALUE is clamped to the largest scroll offset when the layout callback
        // applies it.
        mForceScrollTo = new Point(0, Integer.MAX_VALUE);
    }

    @Override
    public void scrollToEndSmoothly() {
        // The forced target is cleared first so the scrollTo override does not pull fullScroll
        // back to it.
        mForceScrollTo = null;
        fullScroll(View.FOCUS_DOWN);
    }

    public void scrollToStartSmoothly() {
        mForceScrollTo = null;
        fullScroll(View.FOCUS_UP);
    }

    @Override
    public void forceScrollToStart() {
        mForceScrollTo = new Point(0, 0);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mFixedBackground != null) {
            // The local named scrollX holds the vertical scroll offset.
            int scrollX = getScrollY();
            int h = getMeasuredHeight();
            // The offset repeats with the drawable's height, for example scroll 500 with height
            // 200 gives 100, bounds from 100 to 100 + h and a translation of 400.
            int offsetY = scrollX % mFixedBackground.getIntrinsicHeight();
            mFixedBackground.setBounds(0, offsetY, getMeasuredWidth(), offsetY + h);
            canvas.save();
            // Moving by the scroll minus the offset places the drawable relative to the scrolled
            // content, so it stays in view while the content scrolls.
            canvas.translate(0, scrollX - offsetY); // relative to real canvas
            mFixedBackground.draw(canvas);
            canvas.restore();
        }
        super.onDraw(canvas);
    }


    /**
     * Set the fixed background of the Modular View Group. !!! Don't forget to set a color to the drawable! or you
     * won't see anything
     *
     * @param fixedBackground
     */
    @Override
    public void setFixedBackground(Drawable fixedBackground) {
        // ViewGroups skip onDraw unless willNotDraw is cleared, and the background is painted
        // there.
        setWillNotDraw(false); // Because we use onDraw()
        mFixedBackground = fixedBackground;
    }

    @Override
    public int getGravity() {
        return 0;
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        // Padding is applied to the inner grid's view group, not to this scroll view, and the
        // getters below read it back from there.
        getModview().getViewGroup().setPadding(left, top, right, bottom);
    }

    @Override
    public void forceScrollTo(int x, int y) {
        // Only records the target; it takes effect in the layout callback or onSizeChanged, and
        // meanwhile redirects every scrollTo.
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
    public void setInterceptForwardTouchEvents(boolean intercept) {
        mInterceptForwardTouchEvents = intercept;
    }

    @Override
    public boolean isInterceptForwardTouchEvents() {
        return mInterceptForwardTouchEvents;
    }

    @Override
    public void scrollTo(int x, int y) {
        // While a target is pending, every scrollTo, including those made by ScrollView itself, is
        // redirected to it, capped at the content's measured size rather than the scroll range.
        if (mForceScrollTo != null) {
            x = Math.min(mForceScrollTo.x, mMVG.getMeasuredWidth());
            y = Math.min(mForceScrollTo.y, mMVG.getMeasuredHeight());
        }
        super.scrollTo(x, y);
    }

    /**
     * If one or more items are selected, this methods returns the position of the first one
     *
     * @return the position of the first selected item or null.
     */
    @Override
    public Integer getSelectedItemPosition() {
        if (mSelectedHandler == null) {
            // Enables selection, and with it pressing, so the handler can be asked.
            setChildrenSelectable(true);
        }
        return mSelectedHandler.getSelectedItemPosition();
    }

    /**
     * If one item is pressed (or was pressed lastly) this methods returns the position of the pressed item or the last
     * pressed item
     *
     * @return the position f the pressed item
     */
    @Override
    public Integer getPressedItemPosition() {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        return mPressedHandler.getPressedItemPosition();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With scrolling disabled only ACTION_MOVE is dropped, so taps and releases still reach
        // the children.
        if (mScrollingEnabled || ev.getAction() != MotionEvent.ACTION_MOVE) {
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }

    @Override
    public void setScrollingEnabled(boolean scrollingEnabled) {
        mScrollingEnabled = scrollingEnabled;
    }

    public void setViewFooter(View viewFooter) {
        mMVG.setViewFooter(viewFooter);
    }

    public void setViewHeader(View viewHeader) {
        mMVG.setViewHeader(viewHeader);
    }

    /**
     * Centers the content view horizontally.
     */
    private class ViewCenter extends ViewGroup {

        private final View mViewContent;

        public ViewCenter(View viewContent) {
            super(viewContent.getContext());
            mViewContent = viewContent;
            addView(mViewContent);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();

            // Centred by halving, for example a width of 1080 and content 900 wide give x 90;
            // wider content gets a negative x and overflows both sides.
            int xContent = (w / 2) - (mViewContent.getMeasuredWidth() / 2);

            // The content is always laid out from the top at its own measured size.
            mViewContent.layout(xContent, 0, xContent + mViewContent.getMeasuredWidth(),
                    0 + mViewContent.getMeasuredHeight());

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int measuredWidth = 0;
            int measuredHeight = 0;

            int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
            int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
            int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
            int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
            // AT_MOST lets the grid pick a width up to the available size; only gravity exactly
            // equal to FILL_HORIZONTAL forces the full width.
            int mode = MeasureSpec.AT_MOST;
            if (mGravity == Gravity.FILL_HORIZONTAL) {
                mode = MeasureSpec.EXACTLY;
            }
            // The height spec is passed unchanged so the grid measures against the same height
            // limits as this wrapper.
            mViewContent.measure(
                    MeasureSpec.makeMeasureSpec(sizeWidth, mode),
                    heightMeasureSpec);

            // An exact parent width is taken as is; otherwise the wrapper wraps the content's
            // width.
            measuredWidth = (modeWidth == MeasureSpec.EXACTLY)
                    ? sizeWidth
                    : mViewContent.getMeasuredWidth();

            // With an exact height the wrapper is at least the viewport high, so short content
            // still fills the visible area.
            measuredHeight = (modeHeight == MeasureSpec.EXACTLY)
                    ? Math.max(sizeHeight, mViewContent.getMeasuredHeight())
                    : mViewContent.getMeasuredHeight();

            setMeasuredDimension(measuredWidth, measuredHeight);

        }


    }
}
