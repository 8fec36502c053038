/*
 * Lays out a vertical scrolling list in which every item occupies a slot of the same height set by
 * setChildSize, so an item's slot top is simply position * (mChildHeight + mPaddingInner) and no
 * per-item height table is kept. layoutNormal removes children that are off screen by their
 * positions, then fills above the first and below the last child, while fillList places a fresh
 * run starting from a computed index. Each child is measured against the slot size and then
 * centred vertically inside its slot. cacheSizes reports the total content size from the slot
 * height and the item count.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

import std.Optional;

public class MLListVertFixedSize extends MLList
{
    private static final boolean DEBUG = false;
    private int mChildWidth;
    private int mChildHeight;

    private RefBoolean mPointerBoolean1 = new RefBoolean();

    public MLListVertFixedSize(ModularViewGroup mMVG)
    {
        super(mMVG);
    }

    /**
     * The height plus the inner padding must be nonzero, because fillList divides by that sum and
     * would throw ArithmeticException.
     */
    public void setChildSize(int width, int height)
    {
        mChildWidth = width;
        mChildHeight = height;
    }

    @Override
    protected String getName()
    {
        return "Modular Layout List Vertical Fixed Size";
    }

    @Override
    protected int[] getSupportedGravityModes()
    {
        return new int[]{  Gravity.FILL,
                Gravity.FILL_HORIZONTAL,
                Gravity.CENTER,
                Gravity.CENTER_HORIZONTAL,
                Gravity.LEFT,
                Gravity.RIGHT };
    }

    @Override
    public void childMeasure(View child, MLListLayoutParams mlLayoutParams)
    {
        final int widthMeasureSpec;
        final int heightMeasureSpec;

        // Fill gravities and MATCH_PARENT get an EXACTLY spec of the layout width; otherwise the
        // width is capped AT_MOST, and an unknown width (below 1) leaves it UNSPECIFIED.
        if (mlLayoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT||mGravity == Gravity.FILL||mGravity == Gravity.FILL_HORIZONTAL)
        {
            if ( mWidth >= 1)
            {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY);
            }
            else
            {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
        }
        else if (mWidth >= 1)
        {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.AT_MOST);
        }
        else
        {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        // Height follows the same scheme against the slot height mChildHeight, with FILL_VERTICAL
        // as the vertical fill case.
        if (mlLayoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT||mGravity == Gravity.FILL||mGravity == Gravity.FILL_VERTICAL)
        {
            if (mChildHeight >= 1)
            {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mChildHeight, View.MeasureSpec.EXACTLY);
            }
            else
            {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
        }
        else if (mChildHeight >= 1)
        {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mChildHeight, View.MeasureSpec.AT_MOST);
        }
        else
        {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        child.measure(widthMeasureSpec, heightMeasureSpec);
    }


    private void childAddMeasureLayout(View child, int pos, int y, boolean aboveTop, boolean reattach, boolean forcePreMeasure)
    {
        boolean preMeasured = forcePreMeasure || child.isLayoutRequested();
        MLListLayoutParams mlListLayoutParams = getLayoutParams(child);
        // Set View Tag for Recycling
        setPos(child, pos);

        // Add View
        if(reattach && mlListLayoutParams.viewAdded) {
            mMVG.attachViewToParent(child, aboveTop ? -1 : 0, mlListLayoutParams);
            child.invalidate();
        } else {
            mMVG.addViewInLayout(child, aboveTop ? -1 : 0, mlListLayoutParams, true);
            mlListLayoutParams.viewAdded = true;
        }

        // Measure
        if(preMeasured) {
            child.forceLayout();
            childMeasure(child, mlListLayoutParams);
        }else {
            mMVG.cleanupLayoutState(child);
        }
        final int childWidth = child.getMeasuredWidth();

        // Horizontal gravity calculation
        final int childLeft;
        // Unlike the width, the horizontal offset is computed here and mPaddingLeft is added when
        // laying out.
        switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK)
        {
            default:
            case Gravity.LEFT:
                childLeft = 0;
                break;
            case Gravity.CENTER_HORIZONTAL:
                childLeft = mWidth / 2 - child.getMeasuredWidth() / 2;
                break;
            case Gravity.RIGHT:
                childLeft = mWidth - child.getMeasuredWidth();
                break;
        }


        final int childHeight = child.getMeasuredHeight();

        // children are centered vertically within their fixed-height slot
        if (aboveTop)
        {
            child.layout(childLeft+mPaddingLeft, y + mPaddingTop + childHeight / 2 - mChildHeight / 2 - childHeight - mlListLayoutParams.bottomMargin, childLeft + childWidth+mPaddingLeft,
                    y + mPaddingTop + childHeight / 2 - mChildHeight / 2 - mlListLayoutParams.bottomMargin);
        }
        else
        {
            child.layout(childLeft+mPaddingLeft, y + mPaddingTop - childHeight / 2 + mChildHeight / 2 + mlListLayoutParams.topMargin, childLeft + childWidth+mPaddingLeft,
                    y + mPaddingTop - childHeight / 2 + mChildHeight / 2 + childHeight + mlListLayoutParams.topMargin);
        }

         mMVG.restoreState(child);



        if (mOnAddViewListener != null)
        {
            mOnAddViewListener.onAddView(child);
        }
        if (mLayoutListener != null)
        {
            // Reaching the first or last adapter position is reported to the layout listener.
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
    public void cacheSizes(int width, int height)
    {
        int childCount;
        if (mMVG.isLayoutRequested())
        {
            childCount = mVG.getChildCount();
            // mWidth is set to -1 before re-measuring, so those children get an UNSPECIFIED width
            // spec.
            mWidth =-1;
            for (int i = 0; i < childCount; i++)
            {
                View child = mVG.getChildAt(i);
                if (child.isLayoutRequested())
                {
                    childMeasure(child, getLayoutParams(child));
                }
            }
        }


        int itemCount = mMVG.getItemCount();
        mCachedWidth = mChildWidth;
        // For example, 3 items with slot height 100 and gap 8 give 3 * 108 - 8 = 316; with no
        // items the value is -mPaddingInner.
        mCachedHeight = (mChildHeight+mPaddingInner) * itemCount-mPaddingInner;
    }

    @Override
    protected void layoutNormal(boolean fromOnDraw)
    {
        int childCount = mVG.getChildCount();
        if (childCount == 0) {
            fillList(mTop, mBottom, false);
            return;
        }
        // A pending layout request discards incremental filling in favour of a full relayout.
        if (mMVG.isLayoutRequested())
        {
            relayout();
            return;
        }
        removeNonVisibleViews();
        childCount = mVG.getChildCount();
        if (childCount == 0) {
            fillList(mTop, mBottom, false);
            return;
        }
        View btnFirst = mMVG.getFirstChild();
        View btnLast = mMVG.getLastChild();
        // Edges come from positions rather than view bounds: the slot above the first child ends
        // one gap above its slot top, and the next slot below the last child begins at (pos + 1) *
        // (mChildHeight + mPaddingInner).
        fillListUp(mTop, getPos(btnFirst) * (mChildHeight+mPaddingInner) - mPaddingInner, getPos(btnFirst) - 1);
        fillListDown((getPos(btnLast) * (mChildHeight+mPaddingInner)) + mChildHeight+mPaddingInner, mBottom, getPos(btnLast) + 1);
    }


    private void removeNonVisibleViews() {
        View consideredChild = mMVG.getFirstChild();
        // Positions decide visibility here: the front is trimmed while a slot bottom, less
        // paddingTop, lies above mTop, and the back while a slot top lies below mBottom.
        while (consideredChild != null && getPos(consideredChild) * (mChildHeight+mPaddingInner) + mChildHeight - mPaddingTop < mTop) {
            mMVG.removeChild(consideredChild);
            consideredChild = mMVG.getFirstChild();
        }
        consideredChild = mMVG.getLastChild();
        while (consideredChild != null && getPos(consideredChild) * (mChildHeight+mPaddingInner) > mBottom) {
            mMVG.removeChild(consideredChild);
            consideredChild = mMVG.getLastChild();
        }
    }

    private void fillList(int fillTop, int fillBottom, boolean forceNew) {
      int itemCount = mMVG.getItemCount();
        int cacheTop = fillTop+mPaddingTop+mPaddingInner;

        // The start index comes from division; for example fillTop 250, paddingTop 10, gap 8 and
        // slot 100 give 268 / 108 - 1 = 1, starting at slot top 108. Negative results are clamped
        // to 0.
        int i = (cacheTop / (mChildHeight+mPaddingInner) - 1);
        if (i < 0) i = 0;
        int nextTop = (mChildHeight+mPaddingInner) * i;

        // An index past the last item adds nothing and skips onLayoutFilled.
        if (i >= itemCount) {
            return;
        }


        while (i < itemCount)
        {
            View child = mMVG.obtainView(i, mPointerBoolean1, forceNew, false);
            childAddMeasureLayout(child, i, nextTop, false, mPointerBoolean1.get(), true);
            nextTop += (mChildHeight+mPaddingInner);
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

    private void fillListDown(int fillTop, int fillBottom, int i) {
        int itemCount = mMVG.getItemCount();

        // Places one slot per item until the next slot top passes fillBottom or the items run out.
        while (i < itemCount && fillTop <= fillBottom)
        {
            View child = mMVG.obtainView(i, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, i, fillTop, false, mPointerBoolean1.get(), true);
            fillTop += (mChildHeight+mPaddingInner);
            i++;
        }
    }

    /**
     * @param fillTop    top of padding of module
     * @param fillBottom bottom from which to start filling upwards
     * @param i          first visible child - 1
     */
    private void fillListUp(int fillTop, int fillBottom, int i) {
        // Each row above is laid out with its slot bottom at fillBottom, which then moves up one
        // slot per item.
        while (i >= 0 && fillBottom > fillTop)
        {
            View child = mMVG.obtainView(i, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, i, fillBottom, true, mPointerBoolean1.get(), true);
            fillBottom -= ((mChildHeight+mPaddingInner));
            i--;
        }
    }


    public int getChildHeight() {
        return mChildHeight;
    }


    @Override
    public Optional<Integer> getSpecificItemLeft(int item) {
        throw new NotYetImplementedException();
    }

    @Override
    public Optional<Integer> getSpecificItemTop(int item) {
        throw new NotYetImplementedException();
    }

    @Override
    public void setLoadingChildrenLazy(boolean loadingLazyChildren)
    {
    }

}
