/*
 * An adapter-backed ViewGroup that hands the measuring and placing of item views to a
 * ModularLayout, which subclasses supply through createLayoutStart. The layout gets item views
 * through obtainView and obtainViewSize. Views are reused through a ModularRecycleBin, which calls
 * back into the RB_ methods to detach or remove them. Setting an adapter, or any data set
 * notification, clears children, the recycle bin and the layout state, then refreshes the cached
 * item count and requests a new layout. Registered children state handlers see every touch event,
 * and posts go to a main-looper Handler created on demand.
 */
package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVDataSetObserver;
import de.brilaro.android.core.ui.mvw.modlay.MLBasic;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.DefaultStateSetter;
import de.brilaro.android.core.ui.mvw.modstate.ModularChildrenStateHandler;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;

import java.util.ArrayList;

import std.Optional;

public abstract class MVBasic<CustomAdapter extends Adapter> extends ViewGroup implements ModularViewGroup<CustomAdapter>,
        ModularRecycleBin.IRecycler {

    private static final boolean DEBUG = false;

    private static final boolean DEBUG_OBTAIN_VIEW = false;

    private String mDebugTag = "MVBasic";
    //---------------------------------------------------------------------------------------------
    // Inner classes -----------------------------------
    //---------------------------------------------------------------------------------------------
    private class AdapterDataSetObserver extends MVDataSetObserver {
        /**
         * Each callback forwards to the matching protected onDataset method, so subclasses can
         * change the reaction; setAdapter creates one instance and moves it from adapter to
         * adapter.
         */
        @Override
        public void onChanged() {
            onDatasetChanged();
        }

        @Override
        public void onInvalidated() {
            onDatasetInvalidated();
        }

        @Override
        public void onAdded() {
            onDatasetAdded();
        }
    }

    /**
     * dispatchLayout checks isLayoutBlocked and, while it returns true, re-posts the layout
     * instead of running it.
     */
    public interface OnLayoutListener {
        /**
         * Can be used to block layouting, for example during scrolling animations.
         * @return true if layout should be blocked.
         */
        boolean isLayoutBlocked();

        void onAddedPageStart();

        void onAddedPageEnd();
    }

    /**
     * Called at the end of every clear, so it fires on adapter changes, on data set notifications
     * and on detach from the window.
     */
    public interface OnClearListener {
        void onClear();
    }

    /**
     * setAdapter calls this after the old adapter has been unregistered, destroyed if Destroyable,
     * and the view cleared, but before the new adapter is stored; adapterNew may be null.
     */
    public interface OnNewAdapterListener {

        void onNewAdapter(Adapter adapterOld, Adapter adapterNew);
    }

    //---------------------------------------------------------------------------------------------
    // Members -----------------------------------------
    //---------------------------------------------------------------------------------------------
    private ModularRecycleBin mRecycleBin;
    /**
     * Cached adapter count; onLayout skips layout while it is below 1. clear resets it to 0, and
     * each data set handler reads it again from the adapter.
     */
    private int mItemCount;
    /**
     * True when the adapter implements IAdapterViewSize, so measure-only requests can use getSize
     * instead of getView.
     */
    private boolean mAdapterHasSize;
    /**
     * Set while the layout runs, so requestLayout calls made by children being added or positioned
     * are dropped instead of scheduling another pass.
     */
    private boolean mBlockLayoutRequests = false;
    private CustomAdapter mAdapter;
    private ModularLayout<ModularLayoutParams> mLayoutCurrent;
    /**
     * Scratch out-parameter that obtainViewSize passes to obtainView; its value is not read
     * afterwards.
     */
    private RefBoolean mPointerBoolean = new RefBoolean();
    /**
     * onMeasure uses the minimum sizes as lower bounds on the layout's measured size when a
     * dimension is not EXACTLY.
     */
    private int mMinimumHeight = 0;
    private int mMinimumWidth = 0;
    /**
     * Ordered handler list; index 0 holds the DefaultStateSetter when one is set.
     */
    private ArrayList<ModularChildrenStateHandler> mListChildrenStateHandler;
    private AdapterDataSetObserver mDataObserver;
    private OnLayoutListener mOnLayoutListener;
    private OnClearListener mOnClearListener;
    private OnNewAdapterListener mOnNewAdapterListener;

    public MVBasic(Context context) {
        super(context);
        init();
    }

    @Override
    public Integer getViewPositionByItemId(int itemId) { return mLayoutCurrent.getViewPositionByItemId(itemId); }

    @Override
    public Integer getViewIdByItemPosition(int pos) { return mLayoutCurrent.getViewIdByItemPosition(pos);}

    public void setDebugTag(String tag){
        mDebugTag = tag;
    }

    /**
     * Runs from the constructor, so createLayoutStart runs before any subclass field initializer.
     * The layout it returns must be an MLBasic, otherwise the cast below throws
     * ClassCastException; the internal listener installed here does nothing.
     */
    private void init() {
        mListChildrenStateHandler = new ArrayList<>();
        mLayoutCurrent = createLayoutStart();

        ((MLBasic) mLayoutCurrent).setLayoutListenerInternal(new ModularLayout.LayoutListener() {
            @Override
            public void onAddingFirstChild() {
            }

            @Override
            public void onAddingLastChild() {
            }

            @Override
            public void onLayoutFilled() {
            }
        });

        mRecycleBin = new ModularRecycleBin(this);

    }

    @Override public void setViewRect(int left, int top, int right, int bottom, float aspectRatio) {
        mLayoutCurrent.setViewRect(left, top, right, bottom, aspectRatio);
    }

    protected abstract ModularLayout<ModularLayoutParams> createLayoutStart();

    public abstract void setPaddingBetweenChildren(int pixel);

    public abstract int getPaddingBetweenChildren();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With no items nothing is positioned; the view is only invalidated so that it redraws.
        if (mItemCount < 1) {
            // No items to layout.
            invalidate();
            return;
        }
        dispatchLayout(l, t, r, b);
    }

    @Override
    public void requestLayout() {
        // Works together with dispatchLayout: requests made during a layout pass are ignored.
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    @Override
    public void setAdapter(final CustomAdapter newAdapter) {
        // Throws rather than switching threads, so callers on other threads must post the call
        // themselves.
        if (!UIProperties.isMainThread()) {
            throw new IllegalStateException("Setting adapter has to be done on main thread.");
        }

        // Setting the same adapter again, including null twice, returns early and keeps children
        // and the recycle bin intact.
        if (mAdapter == newAdapter) {
            // Nothing to do anymore -> nothing has changed.
            return;
        }

        if (mDataObserver == null) {
            mDataObserver = new AdapterDataSetObserver();
        }

        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
            // A failing destroy is logged and not rethrown, so the switch to the new adapter still
            // completes.
            if (mAdapter instanceof Destroyable) {
                try {
                    ((Destroyable) mAdapter).destroy();
                } catch (Exception e) {
                    Log.e(this.getClass(), "Couldn't destroy last adaoter", e);
                }
            }
        }

        // A quick clear empties the recycle bin as well, since views from the old adapter must not
        // be handed to the new one.
        clear(true, true);
        
        if(mOnNewAdapterListener != null){
            mOnNewAdapterListener.onNewAdapter(mAdapter, newAdapter);
        }

        mAdapter = newAdapter;
        // instanceof is false for null, so a null adapter also clears the flag.
        mAdapterHasSize = mAdapter instanceof IAdapterViewSize;
        if (mAdapter != null) {
            mItemCount = mAdapter.getCount();
            mAdapter.registerDataSetObserver(mDataObserver);
            // The recycle bin gets the number of view types before any view is scrapped, ahead of
            // the posted layout.
            mRecycleBin.setViewTypeCount(newAdapter.getViewTypeCount());
        } else {
            mItemCount = 0;
        }

        // The request is posted to the main looper, so the new layout runs after setAdapter has
        // returned.
        post(mPostRequestLayout);
    }

    public void setOnNewAdapterListener(OnNewAdapterListener listener){
        mOnNewAdapterListener = listener;
    }

    @Override
    public CustomAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Quick mode resets each child's layout params, removes every child without recycling, empties
     * the recycle bin and clears the layout state. Otherwise clearReload is called on the bin,
     * removeAllChildren scraps recyclable children, and the layout is cleared only when
     * removeViews is true. Both modes set mItemCount to 0, so callers read the adapter count again
     * afterwards.
     */
    private void clear(boolean quick, boolean removeViews) {
        mItemCount = 0;
        if (quick) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                // Fresh layout params drop per-item state, such as the stored view type, before
                // the views leave the group.
                v.setLayoutParams(createLayoutParams());
            }
            removeAllViewsInLayout();

            mRecycleBin.clear();
            mLayoutCurrent.clear();
        } else {
            mRecycleBin.clearReload();
            removeAllChildren();
            if (removeViews) {
                mRecycleBin.clearReload();
                mLayoutCurrent.clear();
            }
        }
        clearDisappearingChildren();
        if (mOnClearListener != null) {
            mOnClearListener.onClear();
        }
    }

    public void setOnClearListener(OnClearListener l) {
        mOnClearListener = l;
    }

    /**
     * While the OnLayoutListener reports a block, the same bounds are posted again, retrying on
     * each main-looper turn. The layout runs only when no layout is already running and the
     * measured height is above 5 pixels; otherwise it is skipped with a debug log.
     */
    private void dispatchLayout(final int l, final int t, final int r, final int b) {
        if (mOnLayoutListener != null && mOnLayoutListener.isLayoutBlocked()) {
            post( () -> dispatchLayout(l, t, r, b));
            return;
        }
        if (!mBlockLayoutRequests && getMeasuredHeight() > 5) {
            mBlockLayoutRequests = true;
            try {
                mLayoutCurrent.layout(l, t, r, b);
            } finally {
                mBlockLayoutRequests = false;
            }
        } else {
            Log.d(getClass(), "______________got blocked ___________");
        }
    }

    /**
     * Makes each child lay out its own content again at its current bounds, without moving it and
     * without laying out this group.
     */
    @Override public void relayoutChildren() {
        int chidlrenCount = getChildCount();
        for (int i = 0; i < chidlrenCount; i++) {
            View v = getChildAt(i);
            v.forceLayout();
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        }
    }

    /**
     * Returns a view for itemIndex, preferring a recycled one. In measure mode the bin's measure
     * scrap is used and the adapter is always asked again, through getSize when available.
     * Otherwise a scrap view whose id equals the item id and that needs no reload is returned
     * unchanged, with outUsingAnExistentView set to true. The obtain parameter is not read.
     */
    @Override
    public View obtainView(int itemIndex, RefBoolean outUsingAnExistentView, boolean obtain, boolean measure) {

        // Negative indices are clamped, so an index of -3 obtains item 0.
        itemIndex = Math.max(itemIndex, 0);
        final long itemId = mAdapter.getItemId(itemIndex);
        View view;
        outUsingAnExistentView.set(false);
        if (measure) {
            view = mRecycleBin.getScrapViewToMeasure(itemIndex);
        } else {
            view = mRecycleBin.getScrapView(itemIndex, itemId);
        }
        if (view != null) {
            long oldItemId = view.getId();
            if ((oldItemId == itemId) && !mRecycleBin.shouldReloadView(view) &&  !measure) {
                // The recycled view still shows this item, the adapter is not needed
                outUsingAnExistentView.set(true);
                view.onFinishTemporaryDetach();
                return view;
            }
            // Reload necessary
            View scrapView = view;
            if (measure && mAdapterHasSize) {
                view = ((IAdapterViewSize) mAdapter).getSize(itemIndex, scrapView, this);
            } else {
                view = mAdapter.getView(itemIndex, scrapView, this);
            }
            if (view != scrapView) {
                // The adapter did not reuse the scrap view, so it goes back into the recycle bin
                mRecycleBin.addScrapView(scrapView, (long) scrapView.getId());
            } else {
                // The adapter rebound the scrap view, so it counts as an existing view and is told
                // that its temporary detach has ended.
                outUsingAnExistentView.set(true);
                view.onFinishTemporaryDetach();
            }
        } else {
            if (measure && mAdapterHasSize) {
                view = ((IAdapterViewSize) mAdapter).getSize(itemIndex, null, this);
            } else {
                view = mAdapter.getView(itemIndex, null, this);
            }
            // Only the path without a scrap view checks for null.
            if (view == null) {
                throw new IllegalStateException("The ListView needs a new View for the position " + itemIndex
                        + ", but the adapter returns null. [in ListView(" + this.getId() + ", "
                        + String.valueOf(this.getClass()) + ") with Adapter("
                        + String.valueOf(mAdapter.getClass()) + ")]");
            }
            // Layout params from another ViewGroup type are replaced; null params are left as they
            // are.
            if (view.getLayoutParams() != null && !(view.getLayoutParams() instanceof ModularLayoutParams)) {
                view.setLayoutParams(createLayoutParams());
            }
        }
        // The item id is cast to int; getViewByItemId and the layout's id lookups compare against
        // this id.
        view.setId((int) mAdapter.getItemId(itemIndex));
        return view;
    }

    protected final ModularLayoutParams createLayoutParams() { return mLayoutCurrent.createLayoutParams(); }

    private ModularLayoutParams getLayoutParams(View v) { return mLayoutCurrent.getLayoutParams(v); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an adapter the default ViewGroup measurement applies.
        if (mAdapter == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The layout measures first. EXACTLY keeps the spec size, AT_MOST takes the layout's size
        // raised to the minimum and capped by the spec, and UNSPECIFIED takes the layout's size
        // raised to the minimum. For example, AT_MOST 800 with a layout width of 500 and a minimum
        // of 600 gives min(800, max(500, 600)) = 600.
        mLayoutCurrent.measure(widthMeasureSpec, heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            // As is!
        } else {
            if (widthMode == MeasureSpec.AT_MOST) {// WRAP_CONTENT im LinearLayout
                widthSize = Math.min(widthSize, Math.max(mLayoutCurrent.getMeasuredWidth(), mMinimumWidth));
            } else {
                widthSize = Math.max(mLayoutCurrent.getMeasuredWidth(), mMinimumWidth);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            // As is!
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {// WRAP_CONTENT im LinearLayout
                heightSize = Math.min(heightSize, Math.max(mLayoutCurrent.getMeasuredHeight(), mMinimumHeight));
            } else {
                heightSize = Math.max(mLayoutCurrent.getMeasuredHeight(), mMinimumHeight);
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Padding also goes to the layout, because child positions come from the layout rather
        // than from ViewGroup.
        mLayoutCurrent.setPadding(left, top, right, bottom);
        super.setPadding(left, top, right, bottom);
    }

    /**
     * Obtains a measure view for the position and stores its view type. If that type is
     * recyclable, the view goes straight back into the bin's measure scrap for the next
     * measurement. It then forces a fresh measure through the layout and reports the measured
     * width and height.
     */
    @Override
    public void obtainViewSize(int position, RefInt outWidth,  RefInt outHeight) {
        position = Math.max(position, 0);
        View v = obtainView(position, mPointerBoolean, false, true);
        
        ModularLayoutParams lp = getLayoutParams(v);
        lp.viewType = mAdapter.getItemViewType(position);
        if (mRecycleBin.shouldRecycleViewType(lp.viewType)) {
            mRecycleBin.addScrapViewToMeasure(v);
        }
        v.forceLayout();
        mLayoutCurrent.childMeasure(v, lp);

        outWidth.set(v.getMeasuredWidth());
        outHeight.set(v.getMeasuredHeight());
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params,
            boolean preventRequestLayout) {
        // The child's id is mapped to an adapter position through the layout to look up its view
        // type; params must be ModularLayoutParams, or the cast throws.
        int itemId = child.getId();
        int itemIndex = mLayoutCurrent.getViewPositionByItemId(itemId);
        ((ModularLayoutParams) params).viewType = mAdapter.getItemViewType(itemIndex);
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    @Override
    public void cleanupLayoutState(View child) {
        super.cleanupLayoutState(child);
    }

    /**
     * The recycle bin calls this for views it drops. Layout params and animation are reset; views
     * the bin would not recycle are removed as ordinary children, and the others, already
     * detached, are finished with removeDetachedView without animation.
     */
    @Override
    public void RB_removeDetachedView(View view) {
        view.setLayoutParams(createLayoutParams());
        view.clearAnimation();
        if (!mRecycleBin.shouldRecycleView(view)) {
            removeViewInLayout(view);
        } else {
            removeDetachedView(view, false);
        }
    }

    @Override
    public void RB_onMovedToScrapHeap(View view) {

    }

    @Override
    public int RB_getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mItemCount;
    }

    /**
     * Child order runs opposite to the names: the first child is the last in the group, and the
     * last child is at index 0.
     */
    @Override
    public View getFirstChild() {
        return this.getChildAt(this.getChildCount() - 1);
    }

    @Override
    public Optional<View> getFirstVisibleChild() {
        // This base version only wraps getFirstChild; MVExperienceVert asks its layout instead.
        return Optional.some(getFirstChild());
    }

    @Override
    public View getMidChild() {
        // Integer division picks the middle, so 5 children give index 2.
        return this.getChildAt(this.getChildCount() / 2);
    }

    @Override
    public View getLastChild() {
        return this.getChildAt(0);
    }

    @Override
    public void removeChild(final View child) {
        // Null is ignored. Recyclable children go into the bin and are only detached, ready for
        // reuse; the others are removed outright.
        if (child == null) {
            return;
        }
        if (mRecycleBin.shouldRecycleView(child)) {
            mRecycleBin.addScrapView(child, (long) child.getId());
            detachViewFromParent(child);
        } else {
            removeViewInLayout(child);
        }
    }

    @Override
    public void removeAllChildren() {
        // Children are copied first, because detaching or removing them shifts the indices during
        // the loop. Recyclability is decided by the view type stored in the layout params.
        final int count = getChildCount();
        final ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            children.add(getChildAt(i));
        }

        for (int i = 0; i < count; i++) {
            final View child = children.get(i);
            ModularLayoutParams lp = (ModularLayoutParams) child.getLayoutParams();
            if (mRecycleBin.shouldRecycleViewType(lp.viewType)) {
                mRecycleBin.addScrapView(child, (long) child.getId());
                detachViewFromParent(child);
            } else {
                removeChild(child);
            }
        }
    }

    @Override public boolean isLayoutRequested() { return super.isLayoutRequested(); }

    /**
     * The request is posted rather than called, because a direct requestLayout during a layout
     * pass would be dropped while mBlockLayoutRequests is set.
     */
    @Override public void onLayoutSizeChanged() { post(mPostRequestLayout); }

    @Override
    public void setGravity(int gravity) {
        mLayoutCurrent.setGravity(gravity);
        requestLayout();
    }

    /*
     * Puts the passed handler at the first position as the default state handler, replacing a
     * previous default handler if the first position already holds one.
     */
    @Override
    public void setDefaultStateHandler(DefaultStateSetter handler) {
        // Only index 0 is checked, so a DefaultStateSetter added at a later index stays where it
        // is.
        if (mListChildrenStateHandler.size() > 0) {
            if (mListChildrenStateHandler.get(0) instanceof DefaultStateSetter) {
                mListChildrenStateHandler.set(0, handler);
            } else {
                mListChildrenStateHandler.add(0, handler);
            }
        } else {
            mListChildrenStateHandler.add(0, handler);
        }
    }

    @Override
    public void addChildrenStateHandler(ModularChildrenStateHandler handler) {
        // Null is rejected because every loop over the list calls the handlers without checking.
        if (handler == null)
            throw new NullPointerException();

        mListChildrenStateHandler.add(handler);
    }

    @Override
    public boolean removeChildrenStateHandler(ModularChildrenStateHandler handler) {
        return mListChildrenStateHandler.remove(handler);
    }

    @Override
    public void removeAllChildrenStateHandler() {
        mListChildrenStateHandler.clear();
    }

    /*
     * Tell this ViewGroup to clear all states of his children. In particular the one added using a
     * handler that has answer yes to 'isAllowedToClearAllStates()' question.
     */
    @Override
    public void clearAllChilrdenStates() {
        for (ModularChildrenStateHandler handler1 : mListChildrenStateHandler) {
            if (handler1.isAllowedToClearAllStates()) {
                handler1.clearAllStates();
            }
        }
    }

    /*
     * Asks all state handlers to restore the state of the given child.
     */
    @Override
    public void restoreState(View view) {
        for (ModularChildrenStateHandler handler : mListChildrenStateHandler) {
            handler.restoreState(view);
        }
    }
    
    protected void onDatasetChanged() {
        // Keeps recyclable children in the bin but clears the layout state, then reads the new
        // count.
        clear(false, true);
        mItemCount = mAdapter != null ? mAdapter.getCount() : 0;
        requestLayout();
    }

    @Override
    public void notifyDatasetInvalidated() {
        onDatasetInvalidated();
    }

    protected void onDatasetInvalidated() {
        // A quick clear also empties the bin, so the adapter rebuilds every item.
        clear(true, true);
        mItemCount = mAdapter != null ? mAdapter.getCount() : 0;
        requestLayout();
    }

    protected void onDatasetAdded() {
        // Leaves the layout state untouched; only the children go to the recycle bin before the
        // new count is read.
        clear(false, false);
        mItemCount = mAdapter != null ? mAdapter.getCount() : 0;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A disabled view reports the event as unhandled and neither the handlers nor the children
        // see it.
        if (!isEnabled()) {
            return false;
        }
        // Every state handler sees each event before normal dispatch, whatever the handlers do
        // with it.
        for (ModularChildrenStateHandler handler : mListChildrenStateHandler) {
            handler.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        mMinimumHeight = minHeight;
        super.setMinimumHeight(minHeight);
    }

    @Override
    public void setMinimumWidth(int minWidth) {
        mMinimumWidth = minWidth;
        super.setMinimumWidth(minWidth);
    }

    public void setOnLayoutListener(OnLayoutListener l) {
        mOnLayoutListener = l;
    }

    @Override
    public View getViewByItemId(int itemId) {
        // Linear search over the attached children by the id set in obtainView; returns null when
        // the item is not currently a child.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View v = getChildAt(i);
            if (v.getId() == itemId) {
                return v;
            }
        }
        return null;
    }

    @Override public View getViewByItemPosition(int itemPosition) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View v = getChildAt(i);
            if (mLayoutCurrent.getViewPositionByItemId(v.getId()) == itemPosition){
                return v;
            }
        }
        return null;
    }

    @Override public ModularLayout<ModularLayoutParams> getLayoutCurrent() { return mLayoutCurrent; }

    @Override
    public void setNumberOfViewsToKeepInRecycler(int size) {
        mRecycleBin.setNumberOfViewsToKeep(size);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleanup runs in finally, so it happens even if the superclass throws. The item count is
        // restored after clearing so that a later reattach can lay out again, unless a Destroyable
        // adapter is then destroyed and dropped, leaving zero items.
        try {
            super.onDetachedFromWindow();
        } finally {
            if (getChildCount() > 0) {
                clear(true, true);
                if (mAdapter != null) {
                    mItemCount = mAdapter.getCount();
                }
            } else {
                mRecycleBin.clear();
            }
            if (mAdapter instanceof Destroyable) {
                try {
                    ((Destroyable) mAdapter).destroy();
                    mAdapter = null;
                    mItemCount = 0;
                } catch (Exception e) {
                    Log.e(this.getClass(), "Couldn't destroy adapter", e);
                }
            }
        }
    }

    /**
     * Created lazily on the main looper by getHandler, so post and postDelayed do not depend on
     * the view being attached.
     */
    Handler mHandler;
    /**
     * One runnable instance is reused for every posted layout request.
     */
    private Runnable mPostRequestLayout = this::requestLayout;

    /**
     * Synchronized so that concurrent first calls create only one Handler.
     */
    @Override public synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    @Override public boolean post(Runnable mPostRequestLayout1) {
        return getHandler().post(mPostRequestLayout1);
    }

    @Override public boolean postDelayed(Runnable postRequestLayout, long delayMillis) {
        return getHandler().postDelayed(postRequestLayout, delayMillis);
    }

    @Override public ViewGroup getViewGroup() {
        return this;
    }
}
