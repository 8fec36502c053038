/*
 * Lays out a vertical, scrolling list of variable-height children, creating views only for the
 * rows that intersect the visible band between mTop and mBottom. cacheSizes builds a per-position
 * height table from mMVG.obtainViewSize and derives the total content size. layoutNormal then
 * drops off-screen children and fills above the first and below the last remaining child. As
 * children are measured on screen, their real heights replace the cached ones and the content size
 * is adjusted. mHeights, mIsMovingTop and the shared out-parameter holders are state that
 * cacheSizes and the fill methods share.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.model.IDataLazy;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

import std.Optional;

public class MLListVert extends MLList
{
    /**
     * Receives height changes of a child while mIsMovingTop is set; fillListUp sets that flag and
     * fillListDown clears it, so cacheSizes and fillList can also report through it in between.
     */
    public interface OnChildSizeChangedListener
    {
        void onChildSizeChangedTop(int oldHeight, int newHeight);
    }

    private static final boolean DEBUG = false;
    /**
     * Reused out-parameters for mMVG.obtainViewSize (width in the first, height in the second) and
     * for obtainView's reattach flag, so that no holder objects are allocated per row.
     */
    private RefInt mPointerInt1 = new RefInt();
    private RefInt mPointerInt2 = new RefInt();
    private RefBoolean mPointerBoolean1 = new RefBoolean();
    /**
     * The height of the elements
     */
    private int[] mHeights;
    /**
     * Set by clear() or by a width or item-count change; cacheSizes consumes it by dropping
     * mHeights so that the table is rebuilt.
     */
    private boolean mClearHeights = false;
    private int mParentWidth;
    private int mParentHeight;
    private OnChildSizeChangedListener mOnChildSizeChangedListener;
    /**
     * When true, every child is cast to IDataLazy, so children must implement it or the cast
     * throws ClassCastException; heights of children still loading are not taken over.
     */
    private boolean mLoadingChildrenLazy = false;
    private boolean mIsMovingTop = false;

    public MLListVert(ModularViewGroup mVG)
    {
        super(mVG);
    }

    @Override
    protected String getName()
    {
        return "Modular Layout List Vertical";
    }

    @Override
    protected int[] getSupportedGravityModes()
    {
        return new int[]{Gravity.FILL, Gravity.FILL_HORIZONTAL, Gravity.CENTER,
                Gravity.CENTER_HORIZONTAL, Gravity.LEFT, Gravity.RIGHT};
    }

    @Override
    public void childMeasure(View child, MLListLayoutParams mlLayoutParams)
    {
        // Width is EXACTLY the parent width for MATCH_PARENT, AT_MOST the parent width when that
        // is known, and UNSPECIFIED when the parent width is below 1.
        final int widthMeasureSpec;
        final int heightMeasureSpec;

        if (mlLayoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT)
        {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mParentWidth, View.MeasureSpec.EXACTLY);
        }
        else if (mParentWidth >= 1)
        {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mParentWidth, View.MeasureSpec.AT_MOST);
        }
        else
        {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        heightMeasureSpec = getHeightMeasureSpec(mlLayoutParams, mParentHeight);

        child.measure(widthMeasureSpec, heightMeasureSpec);
    }

    protected int getHeightMeasureSpec(MLListLayoutParams mlLayoutParams, int mParentHeight)
    {
        // A spec value of 0 encodes UNSPECIFIED with size 0, so children choose their own height.
        return 0;
    }

    @Override
    protected boolean isGravitySupportedWithMeasureModes(int gravity, int widthMode, int heightMode)
    {
        // Rejects the combination of an UNSPECIFIED width with FILL passed as gravity, or with
        // FILL_HORIZONTAL as the current gravity, since there is no width to fill.
        return !(widthMode == View.MeasureSpec.UNSPECIFIED && (gravity == Gravity.FILL || mGravity == Gravity.FILL_HORIZONTAL));
    }

    @Override
    public MLListLayoutParams createLayoutParams()
    {
        if (mGravity == Gravity.FILL || mGravity == Gravity.FILL_HORIZONTAL)
        {
            return new MLListLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void childAddMeasureLayout(View child, int pos, int y, boolean aboveTop, boolean reattach,
                                       boolean forcePreMeasure)
    {
        // Every caller in this class passes true, so the child is re-measured on each placement.
        boolean preMeasured = forcePreMeasure || child.isLayoutRequested();
        MLListLayoutParams mlListLayoutParams = getLayoutParams(child);
        // Set View Tag for Recycling
        setPos(child, pos);

        // Add View
        if (reattach && mlListLayoutParams.viewAdded)
        {
            mMVG.attachViewToParent(child, aboveTop ? -1 : 0, mlListLayoutParams);
            child.invalidate();
        }
        else
        {
            mMVG.addViewInLayout(child, aboveTop ? -1 : 0, mlListLayoutParams, true);
            mlListLayoutParams.viewAdded = true;
        }

        // Measure
        if (preMeasured)
        {
            child.forceLayout();
            childMeasure(child, mlListLayoutParams);
        }
        else
        {
            mMVG.cleanupLayoutState(child);
        }
        final int childHeight = child.getMeasuredHeight();

        // Horizontal gravity calculation
        final int childWidth;
        final int childLeft;
        // Fill gravities ignore the measured width and stretch the child to mWidth, for example a
        // 120 px child in a 300 px layout is laid out 300 px wide.
        if (mGravity == Gravity.FILL || mGravity == Gravity.FILL_HORIZONTAL)
        {
            childLeft = 0;
            childWidth = mWidth;
        }
        else
        {
            childWidth = child.getMeasuredWidth();
            switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK)
            {
                default:
                case Gravity.LEFT:
                    childLeft = 0;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    // Centering example: mWidth 300 and a measured width 100 give childLeft 150 -
                    // 50 = 100.
                    childLeft = mWidth / 2 - child.getMeasuredWidth() / 2;
                    break;
                case Gravity.RIGHT:
                    childLeft = mWidth - child.getMeasuredWidth();
                    break;
            }
        }

        // Vertical Layout
        if (aboveTop)
        {
            child.layout(childLeft, y - childHeight - mlListLayoutParams.bottomMargin, childLeft + childWidth,
                    y - mlListLayoutParams.bottomMargin);
        }
        else
        {
            child.layout(childLeft, y + mlListLayoutParams.topMargin, childLeft + childWidth,
                    y + childHeight + mlListLayoutParams.topMargin);
        }
        mMVG.restoreState(child);

        if (mOnAddViewListener != null)
        {
            mOnAddViewListener.onAddView(child);
        }
        if (mLayoutListener != null)
        {
            // The first and last adapter positions are reported so that listeners can detect
            // reaching either end of the list.
            if (pos == 0)
            {
                mLayoutListener.onAddingFirstChild();
            }
            else if (pos == mMVG.getItemCount() - 1)
            {
                mLayoutListener.onAddingLastChild();
            }
        }
    }

    @Override
    protected synchronized void cacheSizes(int parentWidth, int parentHeight)
    {
        int itemCount = mMVG.getItemCount();


        // A different parent width invalidates all measured heights, and a changed item count
        // makes the table's indices stale, so both force a rebuild.
        if (mParentWidth != parentWidth || (mHeights != null && itemCount != mHeights.length)) {
            mClearHeights = true;
        }
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;

        int i;
        // if width or count has changed or clear was called, the heights are rebuilt
        if (mClearHeights)
        {
            mHeights = null;
            mClearHeights = false;
        }
        else if (mMVG.isLayoutRequested())
        {
            int childCount = mVG.getChildCount();
            for (i = 0; i < childCount; i++)
            {
                View child = mVG.getChildAt(i);
                // Only children that asked for layout are re-measured; their height deltas are
                // applied to the cached content size through onChildSizeChanged.
                if (child.isLayoutRequested() && (!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading()))
                {
                    childMeasure(child, getLayoutParams(child));
                    int pos = getPos(child);
                    if (mHeights[pos] != child.getMeasuredHeight())
                    {
                        int oldHeight = mHeights[pos];
                        mHeights[pos] = child.getMeasuredHeight();
                        onChildSizeChanged(child.getMeasuredWidth(), oldHeight, child.getMeasuredWidth(), child.getMeasuredHeight());
                        if (mIsMovingTop && mOnChildSizeChangedListener != null)
                        {
                            mOnChildSizeChangedListener.onChildSizeChangedTop(oldHeight, child.getMeasuredHeight());
                        }
                    }
                }
            }
        }

        if (mHeights != null)
        {
            return;
        }
        // With no items mHeights stays null, and layoutNormal then returns without laying out
        // anything.
        if (itemCount < 1)
        {
            return;
        }
        mHeights = new int[itemCount];
        mCachedWidth = 0;
        mCachedHeight = 0;
        // Builds the table from mMVG.obtainViewSize; for example heights 40, 60 and 50 with inner
        // padding 8 give mCachedHeight 150 + 2 * 8 = 166 and the widest reported width as
        // mCachedWidth.
        for (i = 0; i < itemCount; i++) {
            mMVG.obtainViewSize(i, mPointerInt1, mPointerInt2);

            mHeights[i] = mPointerInt2.get();
            mCachedWidth = Math.max(mCachedWidth, mPointerInt1.get());
            mCachedHeight += mPointerInt2.get();
        }
        mCachedHeight += mPaddingInner * (itemCount - 1);
    }

    @Override
    public void clear() {
        super.clear();
        mClearHeights = true;
    }

    @Override
    protected void layoutNormal(boolean fromOnDraw)
    {
        if (mHeights == null)
        {
            return;
        }
        int childCount = mVG.getChildCount();

        // With no children yet, the whole visible band is filled from scratch.
        if (childCount == 0) {
            fillList(mTop, mBottom, false);
            return;
        }
        removeNonVisibleViews();
        if (fromOnDraw && mMVG.isLayoutRequested()) {
            mMVG.relayoutChildren();
        }
        // Removal may leave nothing on screen after a large scroll, so the count is re-read and a
        // full fill is done instead of growing from the edges.
        childCount = mVG.getChildCount();
        if (childCount == 0) {
            fillList(mTop, mBottom, false);
            return;
        }
        View btnFirst = mMVG.getFirstChild();
        View btnLast = mMVG.getLastChild();
        // New rows are grown outward from the current edge children, separated from them by one
        // inner padding.
        fillListUp(mTop, btnFirst.getTop() - mPaddingInner, getPos(btnFirst) - 1);
        fillListDown(btnLast.getBottom() + mPaddingInner, mBottom, getPos(btnLast) + 1);
    }

    @Override
    protected boolean doRelayout(int left, int top, int right, int bottom, float externalHeight) {
        // Only a change of the right edge triggers a full relayout; vertical moves are handled by
        // incremental filling.
        return mRightLast != right;
    }

    @Override
    public Optional<Integer> getSpecificItemTop(int item) {
        // The top is paddingTop plus each preceding height and gap; for example, with paddingTop
        // 10, heights 40 and 60 and gap 8, item 2 is at 10 + 48 + 68 = 126. A negative item skips
        // the loop and yields paddingTop.
        int v = mPaddingTop;
        if (!mClearHeights && mHeights != null && item < mHeights.length) {
            item = Math.min(item, mHeights.length);

            for (int i = 0; i < item; i++) {
                v += mHeights[i] + mPaddingInner;
            }

            return Optional.some(v);
        }
        // None while a rebuild is pending, before the table exists, or for an index past the end.
        return Optional.none();
    }

    @Override
    public Optional<Integer> getSpecificItemLeft(int item) {
        throw new NotYetImplementedException();
    }

    public Optional<Integer> getSpecificItemHeight(int item) {
        // Returns the height from obtainViewSize until the child has been measured on screen,
        // after which it is the measured height.
        if (mHeights != null && item < mHeights.length) {
            return Optional.some(mHeights[item]);
        }
        return Optional.none();
    }



    @Override
    protected void onChildSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight)
    {
        // The cached width only ever grows, and the height is shifted by the delta; for example, a
        // change from 40 to 55 adds 15.
        mCachedWidth = Math.max(mCachedWidth, newWidth);
        mCachedHeight = mCachedHeight - oldHeight + newHeight;
    }

    private void removeNonVisibleViews() {
        View stl = mMVG.getFirstChild();
        // Strips children from the front whose bottom, less paddingTop, lies above mTop, then from
        // the back whose top, less paddingTop, lies below mBottom.
        while (stl != null && stl.getBottom() - mPaddingTop < mTop) {

            mMVG.removeChild(stl);
            stl = mMVG.getFirstChild();
        }
        View sbl = mMVG.getLastChild();
        while (sbl != null && sbl.getTop() - mPaddingTop > mBottom) {
            mMVG.removeChild(sbl);
            sbl = mMVG.getLastChild();
        }
    }

    private void fillList(int fillTop, int fillBottom, boolean preMeasureAll) {
        int cachedCount = mMVG.getItemCount();
        // Uses the smaller of the two counts so that an item count that has grown before the table
        // was rebuilt cannot index past mHeights.
        int count = Math.min(cachedCount, mHeights.length);
        int nextTop = mPaddingTop;
        int i;
        // Finds the first row whose bottom plus gap passes fillTop; with paddingTop 10, heights 40
        // and 60 and gap 8, fillTop 100 stops at i = 1 with nextTop 126, then steps back to that
        // row's top, 58.
        for (i = 0; i < count; i++)
        {
            nextTop += mHeights[i] + mPaddingInner;
            if (nextTop > fillTop)
            {
                break;
            }
        }
        // If every row ends above fillTop, nothing is added and onLayoutFilled is not reported.
        if (i >= count) {
            return;
        }
        nextTop -= mHeights[i] + mPaddingInner;
        while (i < count)
        {
            View child = mMVG.obtainView(i, mPointerBoolean1, preMeasureAll, false);
            childAddMeasureLayout(child, i, nextTop, false, mPointerBoolean1.get(), true);

            if (!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading())
            {
                // The measured height replaces the cached one before nextTop advances, so the next
                // row is placed directly under this row's real size.
                if (mHeights[i] != child.getMeasuredHeight())
                {
                    int oldHeight = mHeights[i];
                    mHeights[i] = child.getMeasuredHeight();
                    onChildSizeChanged(child.getMeasuredWidth(), oldHeight, child.getMeasuredWidth(), child.getMeasuredHeight());
                    if (mIsMovingTop && mOnChildSizeChangedListener != null)
                    {
                        mOnChildSizeChangedListener.onChildSizeChangedTop(oldHeight, child.getMeasuredHeight());
                    }
                }
            }

            nextTop += mHeights[i] + mPaddingInner;
            i++;
            if (nextTop > fillBottom)
            {
                break;
            }
        }

        if (mLayoutListener != null) {
            mLayoutListener.onLayoutFilled();
        }
    }

    /**
     * @param fillTop    top from which to start filling downwards
     * @param fillBottom bottom of the area to fill
     * @param i          first item to add
     */
    private void fillListDown(int fillTop, int fillBottom, int i) {
        int count = mMVG.getItemCount();

        while (i < count && fillTop <= fillBottom)
        {
            mIsMovingTop = false;
            View child = mMVG.obtainView(i, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, i, fillTop, false, mPointerBoolean1.get(), true);
            updateHeight(child, i, child.getMeasuredHeight());
            fillTop += mHeights[i] + mPaddingInner;
            i++;
        }
        // If the list ran out of items before the content reached the layout's inner height, the
        // content is shorter than the area, so the size is marked changed and a relayout is
        // requested.
        if (fillTop - mPaddingInner < getMeasuredHeight() - getPaddingTop() - getPaddingBottom() && i == count) {
            mSizedChanged = true;
            relayout();
        }
    }

    /**
     * @param fillTop    top of padding of module
     * @param fillBottom bottom from which to start filling upwards
     * @param i          first visible child - 1
     */
    private void fillListUp(int fillTop, int fillBottom, int i) {
        while (i >= 0 && fillBottom > fillTop)
        {
            // Growing upward marks size changes as top changes for mOnChildSizeChangedListener.
            mIsMovingTop = true;
            View child = mMVG.obtainView(i, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, i, fillBottom, true, mPointerBoolean1.get(), true);

            // A row whose height differed from the cached value ends upward filling and triggers a
            // full relayout instead of stacking further rows.
            if (updateHeight(child, i, child.getMeasuredHeight()))
            {
                relayout();
                break;
            }
            fillBottom -= (mHeights[i] + mPaddingInner);
            i--;
        }
    }

    private boolean updateHeight(View child, int i, int measuredHeight)
    {
        // Returns true only when a loaded child's measured height differs from the table; children
        // still loading keep the cached value.
        if (!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading())
        {
            int oldHeight = mHeights[i];
            if (oldHeight != measuredHeight)
            {
                mHeights[i] = measuredHeight;
                onChildSizeChanged(child.getMeasuredWidth(), oldHeight, child.getMeasuredWidth(), measuredHeight);
                if (mIsMovingTop && mOnChildSizeChangedListener != null)
                {
                    mOnChildSizeChangedListener.onChildSizeChangedTop(oldHeight, measuredHeight);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void setLoadingChildrenLazy(boolean loadingLazyChildren)
    {
        this.mLoadingChildrenLazy = loadingLazyChildren;
    }

    public void setOnChildSizeChangedListener(OnChildSizeChangedListener onChildSizeChangedListener)
    {
        this.mOnChildSizeChangedListener = onChildSizeChangedListener;
    }

}
