/*
 * Arranges item views in a vertical grid of equal-size cells, with an optional header view above
 * the items and an optional footer view below them. measure works out the column count, column
 * width, row height and overall size from the measure specs, the desired sizes given through the
 * setters and the item count, and it resizes the mRows table to match. layoutNormal then takes one
 * of three paths: it fills the visible rect from scratch with fillList, or it re-measures attached
 * children and relayouts, or it drops rows that have left the rect and extends with fillListUp and
 * fillListDown. Each placement goes through childAddMeasureLayout or footerHeaderAddLayout, which
 * record item views in the Row for their row index. measure must run before layout, because all
 * cell geometry comes from it.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

import std.Optional;

/**
 * Lays out list items in rows with columns, assuming a fixed size for all children.
 */
public class MLGridVertFixedSize extends MLBasic<MLListLayoutParams> {

    private static final boolean DEBUG = false;

    /**
     * Returned as is by getSupportedGravityModes.
     */
    private static int[] SUPPORTED_GRAVITY = new int[]{7};

    /**
     * Reset to -1 at the start of measure, and left at -1 when there are no items.
     */
    protected int mWidth = 0;

    protected int mHeight = 0;

    /**
     * The value -1 means unset; measure overwrites it from mColumnWidth times mAspectRatioDesired
     * when the ratio is positive and the height mode is not EXACTLY.
     */
    private int mRowHeightDesired = -1;

    /**
     * When a positive column count is desired and mFixedColumnCount is false, measure overwrites
     * this with the width share of each column.
     */
    private int mColumnWidthDesired = -1;

    /**
     * A value of zero or less lets measure fit as many columns of mColumnWidthDesired as the width
     * allows.
     */
    private int mColumnsCountDesired = -1;

    /**
     * Takes effect only when greater than zero; -1 leaves mRowHeightDesired in charge.
     */
    private float mAspectRatioDesired = -1;

    /**
     * Row and column counts from the last measure; a change in either rebuilds or resizes mRows.
     */
    private int mRowsCount;

    private int mColumnsCount;

    /**
     * Cell size used by childMeasure, the fill methods and gravity centering.
     */
    private int mRowHeight;

    private int mColumnWidth;

    /**
     * Set to true only by setDesiredSizeAndColumnCount; it keeps mColumnWidthDesired unchanged
     * through measure.
     */
    private boolean mFixedColumnCount = false;

    /**
     * Out parameter for obtainView; it is read right after each call, so one instance is reused
     * across calls.
     */
    private RefBoolean mPointerBoolean1 = new RefBoolean();

    private View mViewFooter;

    private View mViewHeader;

    /**
     * Gap between neighbouring columns and rows; n cells along an axis have n-1 gaps, so totals
     * add it once per cell and subtract it once.
     */
    private int mPaddingInner;

    /**
     * Indexed by position / mColumnsCount; it can be longer than mRowsCount, because it is only
     * reallocated when it is too short.
     */
    private Row[] mRows;

    /**
     * mColumnsCountDesired stays -1 here, so measure fits the columns to the available width.
     */
    public MLGridVertFixedSize(ModularViewGroup mvg, int columnWidth, int rowHeight) {
        super(mvg);
        mColumnWidthDesired = columnWidth;
        mRowHeightDesired = rowHeight;
        mPaddingInner = 0;
    }

    public void setFooterView(View v) {
        mViewFooter = v;
    }

    public void setHeaderView(View v) {
        mViewHeader = v;
    }

    /**
     * Leaves mColumnsCountDesired as it is, so a positive count set earlier still decides the
     * column count in measure.
     */
    public void setDesiredSize(int columnWidth, int rowHeight) {
        mColumnWidthDesired = columnWidth;
        mRowHeightDesired = rowHeight;
        mFixedColumnCount = false;
        mVG.requestLayout();
    }

    public void setDesiredSizeAndColumnCount(int columnWidth, int rowHeight, int columnCount) {
        mColumnWidthDesired = columnWidth;
        mRowHeightDesired = rowHeight;
        mColumnsCountDesired = columnCount;
        mFixedColumnCount = true;
        mVG.requestLayout();
    }

    public void setDesiredColumnWidthAndAspectRatio(int columnWidth, float aspectRatio) {
        mColumnWidthDesired = columnWidth;
        mAspectRatioDesired = aspectRatio;
        mFixedColumnCount = false;
    }

    public void setDesiredColumnsCountAndRowHeight(int columnsCount, int rowHeight) {
        mColumnsCountDesired = columnsCount;
        mRowHeightDesired = rowHeight;
        mFixedColumnCount = false;
    }

    public void setDesiredColumnsCountAndAspectRatio(int columnsCount, float aspectRatio) {
        mColumnsCountDesired = columnsCount;
        mAspectRatioDesired = aspectRatio;
        mFixedColumnCount = false;
    }

    public void setPaddingInner(int paddingInner) {
        mPaddingInner = paddingInner;
    }

    public int getPaddingInner() {
        return mPaddingInner;
    }

    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);

        // Inner sizes exclude the outer padding; the outer padding is added back when the width or
        // height is derived from the cells.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - mPaddingLeft - mPaddingRight;
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom;

        mWidth = -1;
        mHeight = -1;

        final int itemCount = mMVG.getItemCount();

        // With no items, mWidth and mHeight stay -1 and the rows and cell sizes from the previous
        // measure are kept.
        if (itemCount < 1) {
            return;
        }

        int columnsCount = mColumnsCountDesired;
        if (columnsCount > 0 && !mFixedColumnCount) {
            // Example: with availableWidth 600, 3 columns and an inner padding of 12, this is
            // -12/2 + 600/3 = -6 + 200 = 194.
            mColumnWidthDesired =
                    -mPaddingInner / 2 + availableWidth / columnsCount;
        } else if (columnsCount > 0 && mFixedColumnCount) {
            // do not change column width
        } else {
            // Measure how many columns can fit
            columnsCount = availableWidth / (mColumnWidthDesired + mPaddingInner);
            if (columnsCount * (mColumnWidthDesired + mPaddingInner) - mPaddingInner > availableWidth) {
                columnsCount--;
            }
            // At least one column keeps the divisions by columnsCount below from dividing by zero;
            // for example, a width of 100 with 150-wide columns yields 0, which becomes 1.
            if (columnsCount == 0) { // We need at least one column to layout
                columnsCount = 1;
            }
        }
        // Ceiling division: 10 items in 3 columns give 3 full rows plus 1 partial row, so 4 rows.
        int rowsCount = (itemCount / columnsCount);
        if (itemCount % columnsCount > 0) {
            rowsCount++;
        }

        // The row table is touched only when the grid shape changes.
        if (rowsCount != mRowsCount || columnsCount != mColumnsCount) {
            final boolean reuse;

            // When the table is long enough, the existing Row objects are kept and their child
            // arrays grow as needed.
            if (mRows == null || mRows.length < rowsCount) {
                mRows = new Row[rowsCount];
                reuse = false;
            } else {
                reuse = true;
            }

            if (reuse) {
                for (int i = 0; i < rowsCount; i++) {
                    mRows[i].setColumnsCount(columnsCount);
                }
            } else {
                for (int i = 0; i < rowsCount; i++) {
                    mRows[i] = new Row(columnsCount);
                }
            }

            mRowsCount = rowsCount;
            mColumnsCount = columnsCount;
        }

        if (wMode == MeasureSpec.EXACTLY) {
            mWidth = availableWidth;
            // The columns split the width exactly, less each column's share of the gaps; for
            // example, 600 wide with 3 columns and padding 12 gives 200 - 8 = 192, and 3*192 +
            // 2*12 = 600.
            mColumnWidth = mWidth / mColumnsCount;
            if (mColumnsCount > 1) {// if only 1 column the padding is 0...
                mColumnWidth -=
                        (mColumnsCount - 1) / (float) mColumnsCount * mPaddingInner;
            }
            // A fixed column count overrides the split: the width includes the inner padding, and
            // the measured width is the full spec size including the outer padding.
            if (mFixedColumnCount) {
                mColumnWidth = mColumnWidthDesired + mPaddingInner;
                mWidth = MeasureSpec.getSize(widthMeasureSpec);
            }
        } else if (wMode == MeasureSpec.AT_MOST) {
            // The grid shrinks when there are fewer items than columns; for example, 2 items with
            // 150-wide columns and padding 10 give 2*160 - 10 = 310 plus the outer padding.
            int columnWidth = Math.min(mColumnWidthDesired, availableWidth);
            int wouldBeColumnCount = Math.min(columnsCount, itemCount);

            mWidth =
                    wouldBeColumnCount * (columnWidth + mPaddingInner) - mPaddingInner + mPaddingLeft + mPaddingRight;
            mColumnWidth = columnWidth;
        } else {

            // With no width limit, the width is the desired column width times the column count,
            // plus the gaps and the outer padding.
            mWidth =
                    mColumnsCount * (mColumnWidthDesired + mPaddingInner) - mPaddingInner + mPaddingLeft + mPaddingRight;
            mColumnWidth = mColumnWidthDesired;
        }

        if (hMode == MeasureSpec.EXACTLY) {
            // The rows split the available height evenly, with no inner padding subtracted, and
            // the header and footer are measured to that full height.
            mHeight = availableHeight;
            mRowHeight = mHeight / mRowsCount;
            if (mViewFooter != null) {
                // A footer without layout params gets wrap-content params; a header is measured
                // only if it already has params.
                if (mViewFooter.getLayoutParams() == null) {
                    mViewFooter.setLayoutParams(
                            new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1));
                }
                mViewFooter.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
            }
            if (mViewHeader != null && mViewHeader.getLayoutParams() != null) {
                mViewHeader.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
            }
        } else if (hMode == MeasureSpec.AT_MOST) {
            if (mAspectRatioDesired > 0) {
                // Example: a column width of 192 with ratio 1.5 gives a row height of 288, which
                // is then clamped to the available height.
                mRowHeightDesired = (int) (mColumnWidth * mAspectRatioDesired);
            }
            mRowHeightDesired = Math.min(mRowHeightDesired, availableHeight);

            // Example: 4 rows of 288 with padding 12 give 4*300 - 12 = 1188, plus the outer
            // padding.
            mHeight =
                    (mRowsCount * (mRowHeightDesired + mPaddingInner)) - mPaddingInner + mPaddingTop + mPaddingBottom;
            mRowHeight = mRowHeightDesired;
            if (mViewFooter != null) {
                if (mViewFooter.getLayoutParams() == null) {
                    mViewFooter.setLayoutParams(
                            new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1));
                }
                mViewFooter.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                // The footer adds its own height; the header below also adds one inner gap, which
                // matches the offset the fill methods apply under the header.
                mHeight += mViewFooter.getMeasuredHeight();
            }
            if (mViewHeader != null && mViewHeader.getLayoutParams() != null) {
                mViewHeader.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                mHeight += mViewHeader.getMeasuredHeight() + mPaddingInner;
            }
        } else {
            // The same derivation as AT_MOST, but the row height is not clamped, because the
            // height has no limit.
            if (mAspectRatioDesired > 0) {
                mRowHeightDesired = (int) (mColumnWidth * mAspectRatioDesired);
            }

            mHeight =
                    (mRowsCount * (mRowHeightDesired + mPaddingInner)) - mPaddingInner + mPaddingTop + mPaddingBottom;
            mRowHeight = mRowHeightDesired;
            if (mViewFooter != null) {
                if (mViewFooter.getLayoutParams() == null) {
                    mViewFooter.setLayoutParams(
                            new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1));
                }
                mViewFooter.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.UNSPECIFIED));
                mHeight += mViewFooter.getMeasuredHeight();
            }
            if (mViewHeader != null && mViewHeader.getLayoutParams() != null) {
                mViewHeader.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.UNSPECIFIED));
                mHeight += mViewHeader.getMeasuredHeight() + mPaddingInner;
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Only the slots within the current counts are nulled; the Row objects stay allocated for
        // reuse by measure.
        for (int i = 0; i < mRowsCount; i++) {

            Row r = mRows[i];
            for (int j = 0; j < mColumnsCount; j++) {
                r.children[j] = null;
            }

        }
    }

    @Override
    public void childMeasure(View child, MLListLayoutParams lp) {
        // Each item is forced into exactly one cell, whatever size its layout params ask for.
        int viewWidthSpec = MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY);

        int viewHeightSpec = MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.EXACTLY);

        child.measure(viewWidthSpec, viewHeightSpec);

    }

    /**
     * The header and footer span the full grid width, and their height is left open with mHeight
     * as the hint.
     */
    public void footerHeaderMeasure(View child) {
        int viewWidthSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);

        int viewHeightSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.UNSPECIFIED);

        child.measure(viewWidthSpec, viewHeightSpec);
    }

    @Override
    public MLListLayoutParams createLayoutParams() {
        return new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public MLListLayoutParams getLayoutParams(View v) {
        // The cast throws ClassCastException if a view carries params of another type; a missing
        // value gets defaults that are also stored on the view.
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

    private void childAddMeasureLayout(View child, int position, int x, int y, boolean atBeginning, boolean attachedBefore, boolean obtainedFromCache) {
        // Each caller here passes true for obtainedFromCache, so each placed item is re-measured
        // to the cell size.
        boolean needsMeasurement = obtainedFromCache || child.isLayoutRequested();
        MLListLayoutParams lp = getLayoutParams(child);

        setPos(child, position);
        int index = atBeginning ? -1 : 0;
        // A view that obtainView reports as attached before, and that has been added once, is
        // re-attached; otherwise it is added and marked in its params.
        if (attachedBefore && lp.viewAdded) {
            // reuse
            mMVG.attachViewToParent(child, index, lp);
            child.invalidate();
        } else {
            mMVG.addViewInLayout(child, index, lp, true);
            lp.viewAdded = true;
        }

        // A child that is not re-measured only has its pending layout state cleared, and it keeps
        // its previous measured size.
        if (needsMeasurement) {
            child.forceLayout();
            childMeasure(child, lp);
        } else {
            mMVG.cleanupLayoutState(child);
        }

        final int w = child.getMeasuredWidth();
        final int h = child.getMeasuredHeight();

        int childLeft = x;
        int childTop = y;

        // When mGravity equals 17, the child is centred in its cell; for example, a 150-wide child
        // in a 192-wide cell moves 96 - 75 = 21 to the right.
        if (mGravity == 17) {
            childLeft += mColumnWidth / 2 - w / 2;
            childTop += mRowHeight / 2 - h / 2;
        }

        // Margins shift both edges, so the child keeps its measured size.
        child.layout(childLeft + lp.leftMargin, childTop + lp.topMargin, childLeft + w + lp.leftMargin, childTop + h + lp.topMargin);

        mMVG.restoreState(child);

        if (mOnAddViewListener != null) {
            mOnAddViewListener.onAddView(child);
        }

        if (mLayoutListener != null) {
            // The listener hears about the first and last adapter positions, so both ends of the
            // list can be detected while filling.
            if (position == 0) {
                mLayoutListener.onAddingFirstChild();
            } else if (position == mMVG.getItemCount() - 1) {
                mLayoutListener.onAddingLastChild();
            }
        }
    }

    private void footerHeaderAddLayout(int position, int x, int y, View child) {
        // The header is placed with position -1 and the footer with position mMVG.getItemCount(),
        // outside the item range.
        setPos(child, position);
        if (child.isLayoutRequested()) {
            child.forceLayout();
            footerHeaderMeasure(child);
        }

        // The child is added with one params instance and then given a fresh one; the margins read
        // below come from the instance now set on the child.
        MLListLayoutParams lp = new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
        mMVG.addViewInLayout(child, 0, lp, true);
        lp = new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
        child.setLayoutParams(lp);

        final int w = child.getMeasuredWidth();
        final int h = child.getMeasuredHeight();

        int childLeft = x;
        int childTop = y;

        if (mGravity == 17) {
            // Unlike items, the header and footer are centred only along an axis where they are
            // smaller than a cell.
            if (w < mColumnWidth) {
                childLeft += mColumnWidth / 2 - w / 2;
            }
            if (h < mRowHeight) {
                childTop += mRowHeight / 2 - h / 2;
            }
        }

        child.layout(childLeft + lp.leftMargin, childTop + lp.topMargin, childLeft + w + lp.leftMargin, childTop + h + lp.topMargin);

        mMVG.restoreState(child);

        if (mOnAddViewListener != null) {
            mOnAddViewListener.onAddView(child);
        }

        if (mLayoutListener != null) {
            if (position == 0) {
                mLayoutListener.onAddingFirstChild();
            } else if (position == mMVG.getItemCount() - 1) {
                mLayoutListener.onAddingLastChild();
            }
        }
    }

    @Override
    protected void layoutNormal(boolean changed) {
        int childCount = mVG.getChildCount();

        // A row height below 1 occurs, for example, when measure returned early for zero items;
        // placing rows would then not advance y.
        if (mRowHeight < 1) {
            return; // we cannot position items with an row height of 0!
        }

        // With nothing attached, the visible rect is filled from the row at mTop.
        if (childCount == 0) {
            fillList(mTop, mBottom, false);
        } else if (mMVG.isLayoutRequested()) {

            // A pending layout request re-measures only the children that asked for it, with the
            // header and footer taking their own measure path, before relayout.
            for (int i = 0; i < childCount; i++) {
                View child = mVG.getChildAt(i);

                if (child.isLayoutRequested()) {
                    if (child == mViewFooter || child == mViewHeader) {
                        footerHeaderMeasure(child);
                    } else {
                        childMeasure(child, getLayoutParams(child));
                    }
                }
            }
            relayout();
        } else {
            // On a plain layout pass such as scrolling, rows outside the rect are removed first;
            // the gaps are then filled from the positions just before the first child and just
            // after the last child.
            removeNonVisibleViews();

            childCount = mVG.getChildCount();

            if (childCount == 0) {
                fillList(mTop, mBottom, false);
            } else {
                View firstChild = mMVG.getFirstChild();
                View lastChild = mMVG.getLastChild();

                fillListUp(mTop, getPos(firstChild) - 1);
                fillListDown(mBottom, getPos(lastChild) + 1);

            }
        }
    }

    private void fillList(int top, int bottom, boolean attachedBefore) {
        int total = mMVG.getItemCount();

        // Example: with top 650, row height 288 and padding 12, the first row is 650/300 = 2, so
        // filling starts at item 2*mColumnsCount with y = mPaddingTop + 600.
        int computedFirstRow = Math.abs(top / (mRowHeight + mPaddingInner));
        int x = mPaddingLeft;
        int y = mPaddingTop + computedFirstRow * (mRowHeight + mPaddingInner);

        int i = mColumnsCount * computedFirstRow;

        // packed layout check
        if (i >= total) {
            return;
        }
        if (mViewHeader != null) {
            // The header is laid out only when filling starts at the first row, but every row is
            // pushed down by its height plus a gap.
            if (i == 0) {
                footerHeaderAddLayout(-1, 0, y, mViewHeader);
            }
            y += mViewHeader.getMeasuredHeight() + mPaddingInner;
        }

        if (i >= total) {
            return;
        }

        // Filling stops at the end of the row table even if the rect extends further.
        final int maxPossibleRows = mRows.length;

        int colPos = 0;
        int rowPos = computedFirstRow;
        while (i < total) {

            View view = mMVG.obtainView(i, mPointerBoolean1, attachedBefore, false);
            childAddMeasureLayout(view, i, x, y, false, mPointerBoolean1.get(), true);
            Row row = mRows[rowPos];
            row.top = y;
            row.bottom = y + mRowHeight;
            row.children[colPos] = view;
            x += mColumnWidth + mPaddingInner;
            colPos++;

            // After a row is complete, filling stops once y passes bottom, so the last visible row
            // is always completed first.
            if (colPos >= mColumnsCount) {
                colPos = 0;
                rowPos++;
                x = mPaddingLeft;
                y += mRowHeight + mPaddingInner;
                if (y > bottom || rowPos >= maxPossibleRows) {
                    // The increment before break keeps i as the count of items placed, so i ==
                    // total means the last item was placed.
                    i++;
                    break;
                }
            }

            i++;
        }

        if (i == total && mViewFooter != null) {
            // The footer sits right under all mRowsCount rows, and it is added only if its top is
            // within bottom.
            y = mPaddingTop + mRowsCount * (mRowHeight + mPaddingInner);
            if (y <= bottom) {
                footerHeaderAddLayout(i, 0, y, mViewFooter);
            }
        }
        if (mLayoutListener != null) {
            mLayoutListener.onLayoutFilled();
        }
    }

    private void fillListDown(int bottom, int fillFrom) {
        int total = mMVG.getItemCount();

        // Filling starts at the left column of the row that holds fillFrom, with y taken from the
        // row index.
        int rowPos = fillFrom / mColumnsCount;
        int colPos = 0;
        int x = mPaddingLeft;
        int y = mPaddingTop + rowPos * (mRowHeight + mPaddingInner);

        if (mViewHeader != null) {
            if (fillFrom == 0) {
                footerHeaderAddLayout(-1, 0, y, mViewHeader);
            }
            y += mViewHeader.getMeasuredHeight() + mPaddingInner;
        }

        int i = fillFrom;
        while (i < total) {

            // The check runs before each item, so nothing is placed at or below bottom.
            if (y >= bottom) {
                i++;
                break;
            }

            View view = mMVG.obtainView(i, mPointerBoolean1, false, false);

            childAddMeasureLayout(view, i, x, y, false, mPointerBoolean1.get(), true);

            Row row = mRows[rowPos];
            row.top = y;
            row.bottom = y + mRowHeight;
            row.children[colPos] = view;

            // go on...
            x += mColumnWidth + mPaddingInner;
            colPos++;

            if (colPos >= mColumnsCount) {
                colPos = 0;
                rowPos++;
                x = mPaddingLeft;
                y += mRowHeight + mPaddingInner;
            }

            i++;
        }

        if (i == total && mViewFooter != null) {
            y = mPaddingTop + (mRowHeight + mPaddingInner) * mRowsCount;
            if (y <= bottom) {
                footerHeaderAddLayout(i, 0, y, mViewFooter);
            }
        }
    }

    private void fillListUp(int top, int fillFrom) {

        // Example: with fillFrom 7 and 3 columns, filling starts at row 2, column 1, with x =
        // mPaddingLeft + (mColumnWidth + mPaddingInner).
        int rowPos = fillFrom / mColumnsCount;
        int colPos = fillFrom % mColumnsCount;
        int x = mPaddingLeft + colPos * (mColumnWidth + mPaddingInner);
        int y = mPaddingTop + rowPos * (mRowHeight + mPaddingInner);

        if (mViewHeader != null) {
            y += mViewHeader.getMeasuredHeight() + mPaddingInner;
        }

        int i = fillFrom;
        while (i >= 0) {
            // Filling stops once a row lies entirely above top.
            if (y <= top - mRowHeight) {
                break;
            }

            View view = mMVG.obtainView(i, mPointerBoolean1, false, false);

            // atBeginning is true here, unlike the downward fills.
            childAddMeasureLayout(view, i, x, y, true, mPointerBoolean1.get(), true);

            Row row = mRows[rowPos];
            row.top = y;
            row.bottom = y + mRowHeight;
            row.children[colPos] = view;

            // go on...
            x -= mColumnWidth + mPaddingInner;
            colPos--;

            // Stepping left past column 0 wraps to the last column of the previous row, one row
            // height plus a gap higher.
            if (colPos < 0) {
                colPos = mColumnsCount - 1;
                rowPos--;
                x = mPaddingLeft + colPos * (mColumnWidth + mPaddingInner);
                y -= mRowHeight + mPaddingInner;
            }
            i--;
        }
        // After position 0 is placed, the header is added at mPaddingTop unless it ends above top.
        if (i == -1 && mViewHeader != null) {
            y = mPaddingTop;
            if (y <= top - mViewHeader.getMeasuredHeight()) {
                return;
            }
            footerHeaderAddLayout(-1, 0, y, mViewHeader);
        }
    }

    private void removeNonVisibleViews() {
        int top = mTop;
        int bottom = mBottom;

        View firstChild = mMVG.getFirstChild();

        // Starting at the first child's row, whole rows are removed while their bottom is above
        // top.
        if (firstChild != null && firstChild != mViewHeader) {
            Row row = mRows[getPos(firstChild) / mColumnsCount];
            Row nextRow;
            do {
                if (row.bottom >= top) {
                    break;
                }

                for (int j = 0; j < mColumnsCount; j++) {
                    if (row.children[j] != null) {
                        mMVG.removeChild(row.children[j]);
                        row.children[j] = null;
                    }
                }
                firstChild = mMVG.getFirstChild();
                if (firstChild == null) {
                    break;
                }
                nextRow = mRows[getPos(firstChild) / mColumnsCount];
                // Removal stops if the first child after removal still maps to the same row, so
                // the row it is in is kept.
                if (nextRow == row) {
                    // we had the same row again?! seems this row is just now rendered firstRow - do not remove here...
                    break;
                }
                row = nextRow;
            } while (true);
        } else if (firstChild != null) {
            // When the header is the first child, it is removed once its bottom is above top.
            if (mViewHeader.getBottom() < top) {
                mMVG.removeChild(mViewHeader);
            }
        }
        View lastChild = mMVG.getLastChild();
        // A mirror of the top pass: rows whose top is below bottom are removed, starting at the
        // last child's row.
        if (lastChild != null && lastChild != mViewFooter) {
            Row row = mRows[getPos(lastChild) / mColumnsCount];
            Row nextRow;
            do {
                if (row.top <= bottom) {
                    break;
                }

                for (int j = 0; j < mColumnsCount; j++) {
                    if (row.children[j] != null) {
                        mMVG.removeChild(row.children[j]);
                        row.children[j] = null;
                    }
                }
                lastChild = mMVG.getLastChild();
                if (lastChild == null) {
                    break;
                }
                nextRow = mRows[getPos(lastChild) / mColumnsCount];
                if (nextRow == row) {
                    // we had the same row again?! seems this row is just now rendered lastRow - do not remove here...
                    break;
                }
                row = nextRow;
            } while (true);
        } else if (lastChild != null) {
            if (mViewFooter.getTop() > bottom) {
                mMVG.removeChild(mViewFooter);
            }
        }
    }

    @Override
    public void setViewRect(int left, int top, int right, int bottom, float density) {
        bottom += 0;
        if (mViewHeader != null) {
            // The bottom bound is extended by the header height and one gap, since the header
            // pushes every row down by that much.
            bottom += mViewHeader.getMeasuredHeight() + mPaddingInner;
        }
        super.setViewRect(left + 0, top + 0, right + 0, bottom, density);
    }

    @Override
    public Optional<Integer> getSpecificItemLeft(int position) {
        throw new NotYetImplementedException();
    }

    @Override
    public Optional<Integer> getSpecificItemTop(int position) {
        // No columns are known before the first successful measure, so no top can be computed.
        if (mColumnsCount == 0) {
            return Optional.none();
        }
        // Example: position 7 with 3 columns, a row height of 288 and padding 12 is row 2, giving
        // 600; the value excludes mPaddingTop and the header height.
        int row = position / mColumnsCount;
        int lowerEdge = (row * (mRowHeight + mPaddingInner));
        return Optional.some(lowerEdge);
    }

    /**
     * Vertical extent of one grid row and the item view held in each of its column slots.
     */
    private static class Row {

        int bottom;

        int top;

        View[] children;

        Row(int columns) {
            children = new View[columns];
        }

        void setColumnsCount(int columns) {
            // The array only grows, so a longer array from an earlier measure keeps extra slots,
            // and clear and removeNonVisibleViews read only the first mColumnsCount of them.
            if (columns > children.length) {
                children = new View[columns];
            }
        }
    }

    @Override
    protected String getName() {
        return "Modular Layout Grid Vertical Fixed Size";
    }

    @Override
    public void setLoadingChildrenLazy(boolean lazy) {
        // Not implemented, children are always loaded in eager mode
    }
}
