package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

import std.Optional;

/**
 * Each child is measured exactly with the current column width and row height.
 * The size of this grid is therefore a multiple of the item size (or desired size)
 */
public class MLGridHorzFixedSize extends MLBasic<MLListLayoutParams> {
    /**
     * Holds the views of one grid column, indexed by row, plus the column's horizontal extent in
     * pixels.
     */
    private class Column {
        View[] children;

        int left; // extremal values of all children
        int right;

        public Column(int rowsCount) {
            children = new View[rowsCount];
        }

        /**
         * Grows the array only; a smaller count keeps the larger array, so slots at or past the
         * current rows count may hold stale views.
         */
        public void setRowsCount(int count) {
            if (count > children.length) {
                children = new View[count];
            }
        }
    }

    private static final boolean DEBUG = false;
    /**
     * Sized to at least the columns count; slots past mColumnsCount may hold columns from an
     * earlier, larger measure.
     */
    private Column mColumns[]; // we recycle the child arrays here, non-recycled Views are removed
    private int mColumnsCount; // cached values
    private int mRowsCount; // cached values
    private int mColumnWidth; // current computed column width
    private int mRowHeight; // current computed row height

    /**
     * A value of -1 means unset; measure uses these values directly, so a mode that reads them
     * needs them set first.
     */
    private int mColumnWidthDesired = -1;
    private int mRowHeightDesired = -1;

    private int mRowsCountDesired = -1;

    /**
     * Used only when positive; it then replaces the desired column width with row height times
     * this ratio.
     */
    private float mAspectRatioDesired = -1.f;

    protected int mWidth = 0;
    protected int mHeight = 0;
    private RefBoolean mPointerBoolean1 = new RefBoolean();
    private int mPaddingInner = 0;

    private static int[] SUPPORTED_GRAVITY = new int[]{Gravity.FILL_VERTICAL, Gravity.CENTER, Gravity.TOP};

    /**
     * Creates a new Grid with fixed Column width
     *
     * @param mv                 the owning view group
     * @param desiredColumnWidth the desired column width
     * @param desiredRowHeight   the desired row height
     */
    public MLGridHorzFixedSize(ModularViewGroup mv, int desiredColumnWidth, int desiredRowHeight) {
        super(mv);
        mColumnWidthDesired = desiredColumnWidth;
        mRowHeightDesired = desiredRowHeight;

    }

    /**
     * sets a new desired fixed column width and row height
     *
     * @param width  the desired column width
     * @param height the desired row height
     */
    public void setDesiredSize(int width, int height) {
        mColumnWidthDesired = width;
        mRowHeightDesired = height;

        mVG.requestLayout();
    }

    /**
     * sets a desired row height and an aspect ratio from which the column width is derived
     *
     * @param height      the desired row height
     * @param aspectRatio the desired width to height ratio of each item
     */
    public void setDesiredRowHeightAndAspectRatio(int height, float aspectRatio) {
        mRowHeightDesired = height;
        mAspectRatioDesired = aspectRatio;
    }

    /**
     * sets a desired amount of rows and a desired column width
     *
     * @param rowsCount the desired amount of rows
     * @param width     the desired column width
     */
    public void setDesiredRowsCountAndColumnWidth(int rowsCount, int width) {
        mRowsCountDesired = rowsCount;
        mColumnWidthDesired = width;
    }

    /**
     * sets a desired amount of rows and an aspect ratio from which the column width is derived
     *
     * @param rowsCount   the desired amount of rows
     * @param aspectRatio the desired width to height ratio of each item
     */
    public void setDesiredRowsCountAndAspectRatio(int rowsCount, float aspectRatio) {
        mRowsCountDesired = rowsCount;
        mAspectRatioDesired = aspectRatio;
    }

    public void setPaddingInner(int spaceInnerSize) {
        mPaddingInner = spaceInnerSize;
    }

    public int getPaddingInner() {
        return mPaddingInner;
    }

    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        // because the children are not measured, we don't really have a clue
        // how big this list gets, unless it is fixed

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec) - mPaddingLeft - mPaddingRight;
        int h = MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom;

        mWidth = -1;
        mHeight = -1;

        // compute row count and height
        int childrenCount = mMVG.getItemCount();
        int rowsCount = 0;
        if (mRowsCountDesired > 0) {
            // In fixed rows mode the desired row height is overwritten here, so a value from
            // setDesiredSize is lost. For example, h 600, 3 rows and inner padding 10 give 600/3 -
            // 5 = 195.
            mRowHeightDesired = (h / mRowsCountDesired) - (mPaddingInner / 2);

            rowsCount = mRowsCountDesired;

        } else {
            // Fits n rows with n-1 gaps between them. For example, h 500, row 100 and padding 10
            // give 500/110 = 4, and 4*110 - 10 = 430 <= 500, so 4 rows.
            rowsCount = h / (mRowHeightDesired + mPaddingInner);
            if (((rowsCount * (mRowHeightDesired + mPaddingInner)) - mPaddingInner) > h) {
                rowsCount--;
            }
            // Forced to at least one row so the column division below never divides by zero.
            if (rowsCount <= 0)
                rowsCount = 1;
        }
        // Rounds up, so a partly filled last column still counts. For example, 10 items in 3 rows
        // give 4 columns; 0 items give 0 columns.
        int columnsCount = childrenCount / rowsCount;
        if (childrenCount % rowsCount > 0) {
            columnsCount++;
        }
        // update column cache
        {
            // Columns are rebuilt only when the grid shape changes; otherwise the cached arrays
            // and their extents are kept as they are.
            if (columnsCount != mColumnsCount || rowsCount != mRowsCount) {
                boolean mustReseat = mColumns == null || mColumns.length < columnsCount;
                if (mustReseat) {
                    mColumns = new Column[columnsCount];
                }
                if (mustReseat) {
                    for (int i = 0; i < columnsCount; i++) {
                        mColumns[i] = new Column(rowsCount);
                    }
                } else {
                    for (int i = 0; i < columnsCount; i++) {
                        mColumns[i].setRowsCount(rowsCount); // now we certainly have enough room
                    }
                }
                mRowsCount = rowsCount;
                mColumnsCount = columnsCount;
            }
        }

        // update our vertical sized geometry
        {
            if (heightMode == MeasureSpec.EXACTLY) {
                // so my height is really "h"
                mHeight = h;
                // Integer division drops the remainder, so the rows may leave up to mRowsCount-1
                // pixels unused.
                mRowHeight = h / mRowsCount;

                // share the inner paddings between the rows
                if (mRowsCount > 1)
                    mRowHeight -= ((float) (mRowsCount - 1) / mRowsCount) * mPaddingInner;
            } else if (heightMode == MeasureSpec.AT_MOST) {

                mRowHeightDesired = Math.min(mRowHeightDesired, h);

                mHeight = mRowsCount * (mRowHeightDesired + mPaddingInner) - mPaddingInner + mPaddingTop + mPaddingBottom;
                mRowHeight = mRowHeightDesired;

            } else { // UNSPECIFIED
                // the total height is the row height times the rows count
                mHeight = mRowsCount * (mRowHeightDesired + mPaddingInner) - mPaddingInner + mPaddingTop + mPaddingBottom;
                mRowHeight = mRowHeightDesired;

            }
        }

        // update our horizontal sized geometry
        {
            if (widthMode == MeasureSpec.EXACTLY) {
                mWidth = w;
                // Inner padding is not subtracted here, unlike the height path, so columns have no
                // gaps when the width is exact.
                mColumnWidth = mColumnsCount > 0 ? w / mColumnsCount : 0;
            } else if (widthMode == MeasureSpec.AT_MOST) {

                if (mAspectRatioDesired > 0) {
                    // Uses mRowHeight from the vertical pass, so height must be measured before
                    // width.
                    mColumnWidthDesired = (int) (mRowHeight * mAspectRatioDesired);
                }
                mColumnWidthDesired = Math.min(mColumnWidthDesired, w);

                mWidth = mColumnsCount * (mColumnWidthDesired + mPaddingInner) - mPaddingInner + mPaddingLeft + mPaddingRight;
                mColumnWidth = mColumnWidthDesired;

            } else { // UNSPECIFIED
                // the total width is the column width times the columns count
                if (mAspectRatioDesired > 0) {
                    mColumnWidthDesired = (int) (mRowHeight * mAspectRatioDesired);
                }

                mWidth = mColumnsCount * (mColumnWidthDesired + mPaddingInner) - mPaddingInner + mPaddingLeft + mPaddingRight;
                mColumnWidth = mColumnWidthDesired;

            }
        }

    }

    /**
     * Only nulls the column slots; the views themselves stay attached to the group.
     */
    @Override
    public void clear() {

        for (int i = 0; i < mColumnsCount; i++) {
            Column column = mColumns[i];

            for (int r = 0; r < mRowsCount; r++) {
                column.children[r] = null;
            }

        }

    }

    @Override
    public void childMeasure(View view, MLListLayoutParams lp) {
        int widthSpec = MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
    }

    @Override
    public MLListLayoutParams createLayoutParams() {
        return new MLListLayoutParams(MLListLayoutParams.WRAP_CONTENT, MLListLayoutParams.WRAP_CONTENT);
    }

    @Override
    public MLListLayoutParams getLayoutParams(View v) {
        MLListLayoutParams lp = (MLListLayoutParams) v.getLayoutParams();
        if (lp == null) {
            lp = createLayoutParams();
            v.setLayoutParams(lp);
        }
        return lp;
    }

    @Override
    public int getMeasuredWidth() {
        return mWidth;
    }

    @Override
    public int getMeasuredHeight() {
        return mHeight;
    }

    @Override
    protected int[] getSupportedGravityModes() {
        return SUPPORTED_GRAVITY;
    }

    /**
     * fillsFreeSpace or a pending layout request forces a fresh measure; otherwise the child's
     * previous measurement is reused.
     */
    private void childAddMeasureLayout(View child, int index, int left, int top, boolean addAtFront, boolean viewWasRecycled, boolean fillsFreeSpace) {
        boolean forceLayout = false;

        MLListLayoutParams lp;
        if ((fillsFreeSpace || child.isLayoutRequested())) {
            lp = getLayoutParams(child);
            forceLayout = true;
        } else {
            lp = getLayoutParams(child);
        }

        setPos(child, index);

        // Passes -1 when adding at the front and 0 otherwise, into both attach and add.
        int addIndex = addAtFront ? -1 : 0;
        // A recycled view that was added before is reattached without going through
        // addViewInLayout again, so its layout params and state are kept.
        if (viewWasRecycled && lp.viewAdded) {
            mMVG.attachViewToParent(child, addIndex, lp);
            child.invalidate();
        } else {
            mMVG.addViewInLayout(child, addIndex, lp, true);
            lp.viewAdded = true;
        }
        if (forceLayout) {
            // force a fresh measure, even if the view considers itself already measured
            child.forceLayout();
            childMeasure(child, lp);
        } else {
            mMVG.cleanupLayoutState(child);
        }

        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();

        // Centering happens only for CENTER; other supported gravities place the child at the
        // top-left of its cell.
        if (mGravity == Gravity.CENTER) {
            left += mColumnWidth / 2 - childWidth / 2;
            top += mRowHeight / 2 - childHeight / 2;
        }

        // The right and bottom edges include the margins, so the child keeps its measured size
        // after being shifted by them.
        child.layout(lp.leftMargin + left, lp.topMargin + top, left + childWidth + lp.leftMargin, top + childHeight + lp.topMargin);

        mMVG.restoreState(child);

        if (mOnAddViewListener != null) {
            mOnAddViewListener.onAddView(child);
        }

        if (mLayoutListener != null) {
            // An index of 0 takes precedence, so a single-item grid reports only the first child.
            if (index == 0) {
                mLayoutListener.onAddingFirstChild();
            } else if (index == mMVG.getItemCount() - 1) {
                mLayoutListener.onAddingLastChild();
            }
        }

    }

    @Override
    protected void layoutNormal(boolean isDirty) {


        int childrenCount = mVG.getChildCount();
        // Nothing can be placed before the first measure sets a column width; mColumns must
        // already be non-null here.
        if (mColumnWidth < 1 || mColumns.length < 1) {
            return;
        }

        if (childrenCount == 0) {
            fillList(mLeft, mRight, false);
        } else {
            // Keeps the current children and only re-measures those that request it, instead of
            // refilling.
            if (mMVG.isLayoutRequested()) {
                // just try to ensure the visible children are measured correctly
                for (int i = 0; i < childrenCount; i++) {
                    View child = mVG.getChildAt(i);
                    if (child.isLayoutRequested()) {
                        childMeasure(child, getLayoutParams(child));
                    }
                }

                relayout();
            } else {
                // drop the columns out of sight, then fill the gaps on both sides
                removeNonVisibleViews();

                if (mVG.getChildCount() == 0) {
                    // if no children remain, fill current visible space
                    fillList(mLeft, mRight, false);
                } else {
                    View first = mMVG.getFirstChild();
                    View last = mMVG.getLastChild();
                    // Fills outward from the current first and last views, whose positions give
                    // the neighbouring item indices.
                    fillListLeft(mLeft, getPos(first) - 1);
                    fillListRight(mRight, getPos(last) + 1);
                }
            }
        }
    }

    private void fillList(int left, int right, boolean b) {
        int childrenCount = mMVG.getItemCount();

        int x = mPaddingLeft;
        int y = mPaddingTop;

        // this is: col * (mColumnWidth + mInnerSpace)
        int columnStart = Math.abs(left / (mColumnWidth + mPaddingInner));

        x += columnStart * (mColumnWidth + mPaddingInner);
        y += 0;

        // start at first pixel of my bounding box, which possibly starts with negative left
        int currentColumnIdx = columnStart;
        int currentRowIndex = 0;
        // Items fill column by column, so column c starts at item c * rows.
        int firstElement = currentColumnIdx * mRowsCount;
        if (firstElement >= childrenCount)
            return;

        int endThreshold = right;
        int columnCount = mColumns.length;
        for (int currentIndex = firstElement; currentIndex < childrenCount; currentIndex++) {
            View child = mMVG.obtainView(currentIndex, mPointerBoolean1, b, false);

            childAddMeasureLayout(child, currentIndex, x, y, false, mPointerBoolean1.get(), true);
            // update current column state

            Column currentColumn = mColumns[currentColumnIdx];
            currentColumn.left = x;
            currentColumn.right = x + mColumnWidth; // this is a fixed-size column
            currentColumn.children[currentRowIndex] = child;

            y += (mRowHeight + mPaddingInner);
            // move on to the next column once this one is full
            currentRowIndex++;

            if (currentRowIndex >= mRowsCount) {
                currentRowIndex = 0;
                y = mPaddingTop;
                currentColumnIdx++;
                x += mColumnWidth + mPaddingInner;
                // The check happens only after a column is complete, so the column that crosses
                // the right edge is still filled entirely.
                if (x > endThreshold) {
                    // we wont add any element which exceeds this column
                    break;
                }
                if (currentColumnIdx >= columnCount) {
                    break;
                }

            }

        }
        if (mLayoutListener != null)
            mLayoutListener.onLayoutFilled();
    }

    private void fillListRight(int endThreshold, int elementIndex) {
        // this is the expensive part, we have to find the column, which uses this index

        int childrenCount = mMVG.getItemCount();
        // Always starts at row 0, so elementIndex is expected to be the first item of a column.
        int currentColumnIdx = elementIndex / mRowsCount;
        int currentRowIndex = 0;
        int x = mPaddingLeft + currentColumnIdx * (mColumnWidth + mPaddingInner);
        int y = mPaddingTop;

        for (int currentIndex = elementIndex; currentIndex < childrenCount; currentIndex++) {
            // The bound is exclusive: a column starting exactly at endThreshold is skipped.
            if (x >= endThreshold) {
                // the next column is out of view area,
                // dont add new children, because they would be immediately removed
                break;
            }
            View child = mMVG.obtainView(currentIndex, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, currentIndex, x, y, false, mPointerBoolean1.get(), true);
            // update current column state

            Column currentColumn = mColumns[currentColumnIdx];
            currentColumn.left = x;
            currentColumn.right = x + mColumnWidth; // this is a fixed-size column
            currentColumn.children[currentRowIndex] = child;

            y += (mRowHeight + mPaddingInner);
            // move on to the next column to the right once this one is full
            currentRowIndex++;

            if (currentRowIndex >= mRowsCount) {
                currentRowIndex = 0;
                y = mPaddingTop;
                currentColumnIdx++;
                x += mColumnWidth + mPaddingInner;
            }

        }
    }

    private void fillListLeft(int left, int elementIndex) {
        // this is the expensive part, we have to find the column, which uses this index
        int currentColumnIdx = elementIndex / mRowsCount;
        // Walks backward from any row, which lets the fill continue inside a partly filled column.
        int currentRowIndex = elementIndex % mRowsCount;
        int x = mPaddingLeft + currentColumnIdx * (mColumnWidth + mPaddingInner);
        int y = mPaddingTop + currentRowIndex * (mRowHeight + mPaddingInner);

        for (int currentIndex = elementIndex; currentIndex >= 0; currentIndex--) {
            // Stops only when the whole column lies left of the view, since its right edge would
            // be x + mColumnWidth <= left.
            if (x <= (left - mColumnWidth)) {
                // the last column (aka next where we would go) is out of sight, so do not create any view
                break;
            }
            View child = mMVG.obtainView(currentIndex, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, currentIndex, x, y, true, mPointerBoolean1.get(), true);
            // update current column state

            Column currentColumn = mColumns[currentColumnIdx];
            currentColumn.left = x;
            currentColumn.right = x + mColumnWidth; // this is a fixed-size column
            currentColumn.children[currentRowIndex] = child;

            y -= (mRowHeight + mPaddingInner);
            // check if we have to move to the column to the left
            currentRowIndex--;
            if (currentRowIndex < 0) {
                currentColumnIdx--;
                currentRowIndex = mRowsCount - 1;
                // Moving to the column on the left starts again at its bottom row.
                y = mPaddingTop + currentRowIndex * (mRowHeight + mPaddingInner);
                x -= mColumnWidth + mPaddingInner;
            }

        }

    }

    private void removeNonVisibleViews() {
        {
            View first = mMVG.getFirstChild();
            if (first != null) {
                int firstIndex = getPos(first);
                int columnIdx = firstIndex / mRowsCount;
                Column currentColumn = mColumns[columnIdx];
                // Drops whole columns whose right edge is left of the view; all rows are removed,
                // so every slot must hold a view.
                while (currentColumn.right < mLeft) {
                    for (int i = 0; i < mRowsCount; i++) {
                        mMVG.removeChild(currentColumn.children[i]);
                        currentColumn.children[i] = null;
                    }
                    View firstInLoop = mMVG.getFirstChild();
                    if (firstInLoop != null) {
                        int firstInLoopIndex = getPos(firstInLoop);
                        int loopColumnIdx = firstInLoopIndex / mRowsCount;
                        Column loopColumn = mColumns[loopColumnIdx];
                        // stop if removing did not move on to another column
                        if (loopColumn == currentColumn) {
                            break;
                        }
                        currentColumn = loopColumn;
                    } else {
                        // no more children left
                        break;
                    }

                }
            }
        }

        {
            View last = mMVG.getLastChild();
            if (last != null) {
                int lastIndex = getPos(last);
                int columnIdx = lastIndex / mRowsCount;
                Column currentColumn = mColumns[columnIdx];
                // Mirrors the left pass for columns that start right of the visible area.
                while (currentColumn.left > mRight) {
                    for (int i = 0; i < mRowsCount; i++) {
                        mMVG.removeChild(currentColumn.children[i]);
                        currentColumn.children[i] = null;
                    }
                    View lastInLoop = mMVG.getLastChild();
                    if (lastInLoop != null) {
                        int lastInLoopIndex = getPos(lastInLoop);
                        int loopColumnIdx = lastInLoopIndex / mRowsCount;
                        Column loopColumn = mColumns[loopColumnIdx];
                        // stop if removing did not move on to another column
                        if (loopColumn == currentColumn) {
                            break;
                        }
                        currentColumn = loopColumn;
                    } else {
                        // no more children left
                        return;
                    }

                }
            }
        }
    }

    /**
     * passes the view rect unchanged to the super implementation
     */
    @Override
    public void setViewRect(int l, int t, int r, int b, float translationTop) {
        super.setViewRect(l + 0, t + 0, r + 0, b + 0, translationTop);
    }

    @Override
    public Optional<Integer> getSpecificItemLeft(int i) {
        throw new NotYetImplementedException();
    }

    @Override
    public Optional<Integer> getSpecificItemTop(int i) {
        throw new NotYetImplementedException();
    }

    @Override
    protected String getName() {
        return "Modular Layout Grid Horizontal Fixed Size";
    }

    @Override
    public void setLoadingChildrenLazy(boolean loadingChildrenLazy) {

    }

}
