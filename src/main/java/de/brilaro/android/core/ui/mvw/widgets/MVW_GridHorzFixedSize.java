/*
 * Wraps a grid-style modular view group in a horizontal scroller, with an inner ViewGroup that
 * centres the grid vertically, and passes sizing, padding, gravity, adapter and enabled settings
 * on to that grid. Every size or scroll change sends the visible rectangle to the grid. Scroll
 * requests made before layout are kept as a forced point or a pending item position and applied
 * from the grid's layout callback. Touches go to a gesture handler, an optional touch listener and
 * drag-start detection, then to the scroller. Pressed, selected, multi-selected, clicked,
 * double-clicked and long-pressed child-state handlers are created lazily, and the last five
 * always create the pressed handler first because they are built on it.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDDragStartable;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.modlay.MLGridHorzFixedSize;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;
import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.views.MVBasic;
import de.brilaro.android.core.ui.mvw.views.MVGridHorzFixedSize;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

public class MVW_GridHorzFixedSize extends HorizontalScrollView implements
        MVW_BasicScrollList, DnDDragStartable {

    /**
     * Grid that holds the item views; this scroller only scrolls it and forwards settings to it.
     */
    private MVGridHorzFixedSize mMVG;

    private MCSHPressed mPressedHandler = null;
    private MCSHSelected mSelectedHandler = null;
    private MCSHMultiSelected mMultiSelectedHandler = null;
    private MCSHClicked mClickedHandler =  null;
    private MCSHDoubleClicked mDoubleClickedHandler = null;
    private MCSHLongPressed mLongPressedHandler = null;
    private MGestureEventHandler mGestureEventHandler;
    private View.OnTouchListener mOnTouchListener;
    private DnDOnDragStartListener mDragStartListener;
    /**
     * Vertical travel past the touch-down point that starts a drag; 80 dip by default, set in
     * init().
     */
    private int mDragDistance; // in pixel

    /**
     * True from the moment a drag starts until ACTION_UP or ACTION_CANCEL; while set, the scroller
     * gets no touch events.
     */
    private boolean mIsDragging = false;
    private boolean mInterceptForwardTouchEvents = false;

    private float mTouchDownX;
    private float mTouchDownY;

    /**
     * Pending scroll target that is applied at layout and size changes and overrides scrollTo; it
     * stays set until a new touch-down or an explicit scroll call clears it.
     */
    private Point mForceScrollTo;
    private Drawable mFixedBackground;

    /**
     * Read by ViewCenter.onMeasure to decide whether the grid fills the height exactly.
     */
    private int mGravity;

    private boolean mScrollingEnabled = true;
    
    /**
     * Item position whose left edge was still unknown when a scroll to it was asked for; it is
     * retried on every layout until it resolves.
     */
    private Integer mScrollToItemByPosition;

    protected List<ScrollChangedListener> mOnScrollChangedListeners = new ArrayList<MVW_BasicScrollList.ScrollChangedListener>();

    public MVW_GridHorzFixedSize(Context context) {
        super(context);
        init();
    }

    public MVW_GridHorzFixedSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MVW_GridHorzFixedSize(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDragDistance = UIProperties.dipToPix(80f);
        mGestureEventHandler = new MGestureEventHandler(getContext());
        mMVG = new MVGridHorzFixedSize(getContext());
        // The grid sits inside a ViewCenter, so this scroller has one direct child, as
        // HorizontalScrollView requires.
        addView(new ViewCenter(mMVG.getViewGroup()));

        mMVG.setOnClearListener(new MVBasic.OnClearListener() {

            @Override
            public void onClear() {
                mMVG.clearAllChilrdenStates();
            }
        });

        mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {

            @Override
            public void onAddedPageStart() {
                throw new NotYetImplementedException();
            }

            @Override
            public void onAddedPageEnd() {
                throw new NotYetImplementedException();
            }

            @Override
            public boolean isLayoutBlocked() {
            	// forceScrollToItemByPosition resets this field first, then either turns the
            	// position into mForceScrollTo or stores it again; the layout is reported as
            	// blocked either way.
            	if (mScrollToItemByPosition != null){
            		forceScrollToItemByPosition(mScrollToItemByPosition);
            		return true;
            	}
            	
                if (mForceScrollTo != null) {
                    boolean switched = false;
                    // The target is clamped to the scroll range, e.g. a target x of
                    // Integer.MAX_VALUE with grid width 1500 and view width 400 gives
                    // min(MAX_VALUE, 1100) = 1100; a grid narrower than the view gives 0.
                    int dx = Math.min(mForceScrollTo.x,
                            Math.max(0, mMVG.getMeasuredWidth() - getMeasuredWidth()));
                    int dy = Math.min(mForceScrollTo.y,
                            Math.max(0, mMVG.getMeasuredHeight() - getMeasuredHeight()));
                    // Only a change in x counts, so the layout is reported as blocked only when
                    // the scroll actually moved.
                    if (dx != getScrollX()) {
                        scrollTo(dx, dy);
                        switched = true;
                    }

                    return switched;
                }
                return false;
            }

        });
    }

    public void setDesiredSize(int desiredWidth, int desiredHeight) {
        mMVG.setDesiredSize(desiredWidth, desiredHeight);
    }

    public void setDesiredRowsCountAndColumnWidth(int rowsCount, int goalColumnWidth) {
        mMVG.setDesiredRowsCountAndColumnWidth(rowsCount, goalColumnWidth);
    }

    /**
     * height/width
     * 
     * @param rowsCount
     * @param factor
     */
    public void setDesiredRowsCountAndAspectRatio(int rowsCount, float factor) {
        mMVG.setDesiredRowsCountAndAspectRatio(rowsCount, factor);
    }

    public void setDesiredRowHeightAndAspectRatio(int rowHeight, float factor) {
        mMVG.setDesiredRowHeightAndAspectRatio(rowHeight, factor);
    }

    /**
     * Overload rather than override: only a FrameLayout.LayoutParams argument reaches the grid
     * too; other LayoutParams types go straight to the base method.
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
        int dx = getScrollX();
        int dy = getScrollY();
        // Without a pending item scroll, a forced target takes precedence over the current scroll,
        // clamped as in isLayoutBlocked, so the grid's view rectangle matches where the view is
        // about to scroll.
        if (mScrollToItemByPosition == null){ // Wenn die Position durch ein Scroll Kommando vorgemerkt ist, so werden die Scroll PositionsInfos sowie die Sonderpositionierung nicht berücksichtigt.
	        if (mForceScrollTo != null) {
	            dx = Math.min(mForceScrollTo.x, Math.max(0, mMVG.getMeasuredWidth() - getMeasuredWidth()));
	            dy = Math.min(mForceScrollTo.y, Math.max(0, mMVG.getMeasuredHeight() - getMeasuredHeight()));
	        }
        }
        mMVG.setViewRect(dx, dy, dx + w, dy + h, 1f);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The grid's visible rectangle is only recomputed when the position really changed, but
        // listeners hear every call.
        if (l != oldl || t != oldt) {
            int w = getWidth();
            int h = getHeight();
            mMVG.setViewRect(l, t, l + w, t + h, 1f);
        }
        for (ScrollChangedListener listener : mOnScrollChangedListeners) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void setGravity(int gravity) {
        mMVG.setGravity(gravity);
        mGravity = gravity;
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
        // A disabled or non-visible view consumes nothing and returns false; otherwise every event
        // is consumed.
        if (isEnabled() && getVisibility() == VISIBLE) {
            mGestureEventHandler.onTouchEvent(event);
            if (mOnTouchListener != null) {
                mOnTouchListener.onTouch(this, event);
            }

            int action = event.getAction();
            // The end of each gesture is also sent straight to the grid's view group, so its
            // children see the gesture end even after a drag or a scroll took over the stream.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mIsDragging = false;
                mMVG.getViewGroup().dispatchTouchEvent(event);
            } else if (!mIsDragging) {
                if (action == MotionEvent.ACTION_DOWN) {
                    if (mInterceptForwardTouchEvents) {
                        requestDisallowInterceptTouchEvent(true); // make sure this
                        // view get the
                        // event stream,
                        // not the
                        // parent, which
                        // does the
                        // scrolling and
                        // messes up our
                        // dnd handling
                    }
                    mTouchDownX = event.getX();
                    mTouchDownY = event.getY();
                    // A new touch hands scrolling back to the user, so a forced target no longer
                    // pins the position.
                    mForceScrollTo = null;
                }
                if (mDragStartListener != null && shouldStartDrag(event)) {
                    if (!mIsDragging) {
                        mDragStartListener.startAsDrag(event);
                        // The event is changed to a cancel before the scroller sees it, which ends
                        // the scroller's own gesture while the drag listener takes over.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(event);
                    }
                    mIsDragging = true;
                }

            }

            if (!mIsDragging) {
                // On this one API level an IllegalArgumentException from the scroller's touch
                // handling is swallowed; on all other levels it propagates.
                if (API.getSdkVersion() == Build.VERSION_CODES.JELLY_BEAN) {
                    try {
                        super.onTouchEvent(event);
                    } catch (IllegalArgumentException e) {
                        // ignored on this API level
                    }
                } else {
                    super.onTouchEvent(event);
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public void setChildrenPressable(boolean enabled) {
        // Disabling removes and unregisters the current handler and clears the field; enabling
        // twice keeps the first handler.
        if (enabled)
        {
            if (mPressedHandler == null) {
                mPressedHandler = new MCSHPressed(mMVG);
                mMVG.addChildrenStateHandler(mPressedHandler);
                mGestureEventHandler.registerGestureListener(mPressedHandler);
            }
        }
        else
        {
            mMVG.removeChildrenStateHandler(mPressedHandler);
            mGestureEventHandler.unregisterGestureListener(mPressedHandler);
            mPressedHandler = null;
        }

    }

    @Override
    public void setChildrenSelectable(boolean enabled) {
        // Even a call that disables selection creates the pressed handler when none exists.
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        if (enabled)
        {
            if (mSelectedHandler == null) {
                mSelectedHandler = new MCSHSelected(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mSelectedHandler);
                mGestureEventHandler.registerGestureListener(mSelectedHandler);
            }
        }
        else
        {
            mMVG.removeChildrenStateHandler(mSelectedHandler);
            mGestureEventHandler.unregisterGestureListener(mSelectedHandler);
            mSelectedHandler = null;
        }
    }

    @Override
    public void setChildrenMultiSelectable(boolean enabled) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        if (enabled)
        {
            if (mMultiSelectedHandler == null) {
                mMultiSelectedHandler = new MCSHMultiSelected(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mMultiSelectedHandler);
                mGestureEventHandler.registerGestureListener(mMultiSelectedHandler);
            }
        }
        else
        {
            mMVG.removeChildrenStateHandler(mMultiSelectedHandler);
            mGestureEventHandler.unregisterGestureListener(mMultiSelectedHandler);
            mMultiSelectedHandler = null;
        }
    }

    @Override
    public boolean isChildrenMultiSelectableEnabled() {
        return (mMultiSelectedHandler != null);
    }

    @Override
    public void setChildrenClickable(boolean enabled) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        if (enabled)
        {
            if (mClickedHandler == null) {
                mClickedHandler = new MCSHClicked(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mClickedHandler);
                mGestureEventHandler.registerGestureListener(mClickedHandler);
            }
        }
        else
        {
            mMVG.removeChildrenStateHandler(mClickedHandler);
            mGestureEventHandler.unregisterGestureListener(mClickedHandler);
            mClickedHandler = null;
        }
    }

    @Override
    public void setChildrenDoubleClickable(boolean enabled) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        if (enabled)
        {
            if (mDoubleClickedHandler == null) {
                // Unlike the other handlers this one gets no grid reference and is registered as a
                // double-tap listener instead of a gesture listener.
                mDoubleClickedHandler = new MCSHDoubleClicked(mPressedHandler);
                mMVG.addChildrenStateHandler(mDoubleClickedHandler);
                mGestureEventHandler.registerDoubleTabListener(mDoubleClickedHandler);
            }
        }
        else
        {
            mMVG.removeChildrenStateHandler(mDoubleClickedHandler);
            mGestureEventHandler.unregisterDoubleTabListener(mDoubleClickedHandler);
            mDoubleClickedHandler = null;
        }
    }

    @Override
    public void setChildrenLongPressable(boolean enabled) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        if (enabled)
        {
            if (mLongPressedHandler == null) {
                mLongPressedHandler = new MCSHLongPressed(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mLongPressedHandler);
                mGestureEventHandler.registerGestureListener(mLongPressedHandler);
            }
        }
        else
        {
            mMVG.removeChildrenStateHandler(mLongPressedHandler);
            mGestureEventHandler.unregisterGestureListener(mLongPressedHandler);
            mLongPressedHandler = null;
        }
    }

    @Override
    public View getPressedView() {
        // Reading the pressed view lazily turns on pressed handling, so this getter registers a
        // handler as a side effect.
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
        // Asking for the selected view turns on selection, and with it pressed handling.
        if (mSelectedHandler == null) {
            setChildrenSelectable(true);
        }
        return mSelectedHandler.getSelectedView();
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener listener) {
        // Holds a single listener; registering another replaces it.
        mDragStartListener = listener;
    }

    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener listener) {
        // Only the listener currently registered is removed; any other argument is ignored.
        if (listener == mDragStartListener) {
            mDragStartListener = null;
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
    	// False so that a child shows its pressed state at once instead of after the
    	// scroll-container delay.
    	return false;
    }

    @Override
    public View getThis() {
        return this;
    }

    @Override
    public MCSHPressed getPressedHandler() {
        return mPressedHandler;
    }

    @Override
    public MCSHSelected getSelectedHandler() {
        return mSelectedHandler;
    }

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
        return mMultiSelectedHandler;
    }

    @Override
    public MCSHClicked getClickedHandler() {
        return mClickedHandler;
    }

    @Override
    public MCSHDoubleClicked getDoubleClickedHandler() {
        return mDoubleClickedHandler;
    }

    @Override
    public MCSHLongPressed getLongPressedHandler() {
        return mLongPressedHandler;
    }

    @Override
    public void registerGestureListener(ExtendedOnGestureListener gestureListener) {
        mGestureEventHandler.registerGestureListener(gestureListener);
    }

    public void unregisterGestureListener(ExtendedOnGestureListener gestureListener) {
        mGestureEventHandler.unregisterGestureListener(gestureListener);
    }
    
    public void clearGestureListener(){
    	mGestureEventHandler.clearListener();
    }

    @Override
    public void forceScrollToItemByPosition(int position) {
        scrollToItemByPosition(position, true, false);
    }

    @Override
    public void scrollToItemByPosition(int position, boolean smooth) {
        scrollToItemByPosition(position, false, smooth);
    }

    /**
     * The item's left edge comes from its child view when one exists, otherwise from the current
     * layout's computed position; if neither is known, the position is stored and the call
     * returns, to be retried from isLayoutBlocked. The current layout must be an
     * MLGridHorzFixedSize for the cast to succeed.
     */
    public void scrollToItemByPosition(int position, boolean forced, boolean smooth) {
        Integer itemViewId = mMVG.getViewIdByItemPosition(position);
        View v = null;
        if (itemViewId != null) {
            v = mMVG.findViewById(itemViewId);
        }

        int x = 0;
        mScrollToItemByPosition = null;
        if (v != null) {
            x = v.getLeft();
        }
        else {
        	// Ist die Position noch nicht bekannt, wird dieser Aufruf zwischengespeichert
        	// und beim nächsten Layout abgearbeitet.
        	Optional<Integer> left = ((MLGridHorzFixedSize) mMVG.getLayoutCurrent()).getSpecificItemLeft(position);
        	if (left.isPresent()) {
				x = left.get();
			}else{
				mScrollToItemByPosition = position;
				return;
			}
        }
        // Clearing the forced target first keeps the scrollTo override from replacing x with a
        // stale target.
        mForceScrollTo = null;
        if (forced) {
            // A forced scroll only records the point; it takes effect at the next layout or size
            // change.
            forceScrollTo(x, 0);
        } else {
            if (smooth) {
                smoothScrollTo(x, 0);
            } else {
                scrollTo(x, 0);
            }
        }
    }

    @Override
    public Adapter getAdapter() {
        return mMVG.getAdapter();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mMVG.setAdapter(adapter);
    }

    @Override
    public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener onNewAdapterListener) {
        mMVG.setOnNewAdapterListener(onNewAdapterListener);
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
        // A drag starts once the finger is above the top edge or has moved vertically more than
        // the drag distance, e.g. with a distance of 160 px, touch-down at y 300 and the finger
        // now at y 130, |300 − 130| = 170 > 160.
        return event.getY() < 0 || Math.abs(mTouchDownY - event.getY()) > mDragDistance;
    }

    @Override
    public void scrollToEndNextOnLayout() {
        // Integer.MAX_VALUE is clamped to the far end of the scroll range when the next layout
        // applies it.
        mForceScrollTo = new Point(Integer.MAX_VALUE, 0);
    }

    @Override
    public void scrollToEndSmoothly() {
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
    protected void onDraw(Canvas canvas) {
        if (mFixedBackground != null) {
            int width = getMeasuredWidth();
            int scrollX = getScrollX();
            // The drawable needs a nonzero intrinsic width. With scrollX 250 and intrinsic width
            // 100, offset is 50: the bounds run from 50 to width + 50 and the canvas moves by 200,
            // so the drawable covers exactly the visible span from 250 to 250 + width while its
            // origin sits on a whole multiple of the intrinsic width.
            int offset = scrollX % mFixedBackground.getIntrinsicWidth();
            mFixedBackground.setBounds(offset, 0, width + offset, getMeasuredHeight());

            canvas.save();
            canvas.translate(scrollX - offset, 0f);
            mFixedBackground.draw(canvas);
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    @Override
    public void setFixedBackground(Drawable d) {
        // A ViewGroup skips onDraw by default; clearing that flag lets onDraw paint the fixed
        // background.
        setWillNotDraw(false);
        mFixedBackground = d;
    }

    @Override
    public Drawable getFixedBackground() {
        return mFixedBackground;
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        getModview().getViewGroup().setPadding(left, top, right, bottom);
    }

    @Override
    public void forceScrollTo(int x, int y) {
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
    public void setInterceptForwardTouchEvents(boolean interceptForward) {
        mInterceptForwardTouchEvents = interceptForward;
    }

    @Override
    public boolean isInterceptForwardTouchEvents() {
        return mInterceptForwardTouchEvents;
    }

    /**
     * Sole child of the scroller: lays the grid out at its left edge and centres it vertically.
     */
    private class ViewCenter extends ViewGroup {

    	private final View mViewContent;
    	
        public ViewCenter(View view) {
            super(view.getContext());
            mViewContent = view;
            addView(view);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int cWidth = mViewContent .getMeasuredWidth();
            int cHeight = mViewContent .getMeasuredHeight();
            // e.g. height 500 and grid height 301 give cTop = 250 − 150 = 100; onMeasure makes
            // height at least the grid's height, so cTop never goes negative.
            int cTop = height / 2 - cHeight / 2;
            // center the view vertically
            mViewContent .layout(0, cTop, cWidth, cTop + cHeight);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // The grid may use at most the available height, or exactly all of it when gravity is
            // FILL_VERTICAL.
            int childHeightMode = MeasureSpec.AT_MOST;
            if (mGravity == Gravity.FILL_VERTICAL) {
                childHeightMode = MeasureSpec.EXACTLY;
            }

            mViewContent .measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(heightSize, childHeightMode));

            int actualWidth = widthSize;
            int actualHeight = mViewContent .getMeasuredHeight();
            // When the width spec isn't exact, as a horizontal scroller normally gives its child,
            // the width follows the grid's content, and that sets the scroll range.
            if (widthMode != MeasureSpec.EXACTLY) {
                actualWidth = mViewContent .getMeasuredWidth();
            }

            if (heightMode != MeasureSpec.EXACTLY) {
                actualHeight = mViewContent .getMeasuredHeight();
            } else {
                // With an exact height spec this view takes the larger of that height and the
                // grid's height, so a taller grid is never clipped.
                actualHeight = Math.max(heightSize, mViewContent .getMeasuredHeight());
            }

            setMeasuredDimension(actualWidth, actualHeight);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // While a forced target is pending, any requested position is replaced by it, capped at
        // the grid's size; HorizontalScrollView's own scrollTo then clamps x to the scroll range.
        if (mForceScrollTo != null) {
            x = Math.min(mForceScrollTo.x, mMVG.getMeasuredWidth());
            y = Math.min(mForceScrollTo.y, mMVG.getMeasuredHeight());
        }
        super.scrollTo(x, y);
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
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With scrolling off, move events are dropped before they reach this view or its children,
        // while down and up still pass, so taps keep working.
        if (!mScrollingEnabled && event.getAction() == MotionEvent.ACTION_MOVE)
            return false;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }
    
}
