/*
 * Arranges the adapter's items in rows of equal height that each span the available width, and
 * keeps only the rows overlapping the viewport attached. measure asks the view group once for
 * every item's size, caches it, and calls createExperienceLayout to pack the items into Row and
 * RowChild records with planned lefts, widths, tops and bottoms. Layout passes from MLBasic reach
 * layoutNormal, which fills the rows between mTop and mBottom and tracks the attached range in
 * mRowTop and mRowBot. On later passes it drops rows that left the viewport and adds rows above
 * and below. When a child measures wider or narrower than planned, its cached size is updated and
 * mSizedChanged makes MLBasic.relayout hand the size change to the view group.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;

import java.util.ArrayList;

import std.Optional;

public class MLExperienceVert extends MLBasic<MLListLayoutParams> {
    private static final boolean DEBUG = false;
    /**
     * Gravities accepted by MLBasic.setGravity in addition to NO_GRAVITY, which it always allows.
     */
    private static int[] SUPPORTED_GRAVITY = new int[]{
            Gravity.CENTER
    };
    protected int mWidth = 0;
    /**
     * Total content height set by measure; stays -1 when the adapter has no items.
     */
    protected int mHeight = 0;
    /**
     * The available width without the horizontal padding
     */
    private int mParentWidth;
    /**
     * The desired row height in px
     */
    private int mRowHeightDesired = UIProperties.dipToPix(180.0F, 150.0F, 120.0F);
    /**
     * Floor for every item width: the larger of 48 dp and half the desired row height, so a 180 px
     * row height gives at least 90 px unless 48 dp is wider.
     */
    private int mChildMinWidth = Math.max(UIProperties.dipToPix(48.0F), mRowHeightDesired / 2);
    /**
     * Index range in mRows of the rows whose views are attached; fillList sets it, and the fill
     * and remove passes move its ends.
     */
    private int mRowBot;
    private int mRowTop;
    private ArrayList<Row> mRows;
    private int mPaddingInner;
    /**
     * Out value of obtainView, reused across calls and handed on as checkAddView.
     */
    private RefBoolean mPointerBoolean1 = new RefBoolean();
    /**
     * Natural item sizes by adapter position; rebuilt only when the item count changes or clear
     * runs, and patched by checkIfRelayoutNeeded.
     */
    private ViewDim[] mViewDimCache;

    public MLExperienceVert(ModularViewGroup modularViewGroup) {
        super(modularViewGroup);
        mRows = new ArrayList<Row>();
        mPaddingInner = UIProperties.dipToPix(2.0F);
    }

    public void setPaddingInner(int pix) {
        mPaddingInner = pix;
    }

    public int getPaddingInner() {
        return mPaddingInner;
    }

    @Override
    public void measure(int widthMeasureSpecs, int heightMeasureSpecs) {
        // mParentWidth excludes horizontal padding and is used as the full row width by
        // createExperienceLayout.
        mParentWidth = View.MeasureSpec.getSize(widthMeasureSpecs) - mPaddingLeft - mPaddingRight;
        mWidth = View.MeasureSpec.getSize(widthMeasureSpecs);
        mHeight = -1;

        final int maxPosition = mMVG.getItemCount();
        if (maxPosition < 1) return;

        // Sizes are asked from the view group only for a new or resized cache; a changed item size
        // with the same count reaches the cache only through checkIfRelayoutNeeded.
        if (mViewDimCache == null || mViewDimCache.length != maxPosition) {
            final ViewDim[] viewDims = new ViewDim[maxPosition];
            for (int i = 0; i < maxPosition; i++) {
                ViewDim d = new ViewDim();
                mMVG.obtainViewSize(i, d.w, d.h);
                viewDims[i] = d;
            }
            mViewDimCache = viewDims;
        }

        mRows = createExperienceLayout(mParentWidth, mViewDimCache);

        final int maxRow = mRows.size() - 1;
        // Rows already include the top padding, so only the bottom padding is added.
        mHeight = mRows.get(maxRow).bot + mPaddingBottom;
    }

    @Override
    public void clear() {
        super.clear();
        // Dropping the cache forces the next measure to query every item size again.
        mViewDimCache = null;
        mRows.clear();
    }

    private ArrayList<de.brilaro.android.core.ui.mvw.modlay.MLExperienceVert.Row> createExperienceLayout(int width,
                                                                                                            ViewDim[] viewDims) {
        ArrayList<Row> rows = new ArrayList<Row>();

        // Left padding is set to zero, so each row starts at x 0 and getPaddingLeft reports 0
        // after a measure.
        mPaddingLeft = 0;
        int x = mPaddingLeft;
        int y = mPaddingTop;

        // A row's pos equals its list index, which lets mRowTop and mRowBot be copied from row.pos
        // and used with mRows.get.
        Row currentRow = new Row(0);
        currentRow.top = y;
        rows.add(currentRow);
        for (int i = 0; i < viewDims.length; i++) {
            ViewDim dim = viewDims[i];
            // Each item is scaled to the desired row height while keeping its aspect ratio. An
            // item with zero height gets the minimum child width.
            final float scale = (float) mRowHeightDesired / dim.h.get();
            // For example, a 400 by 200 item at a desired height of 180 becomes 360 wide.
            int myWidth = dim.h.get() > 0 ? Math.round(dim.w.get() * scale) : mChildMinWidth;
            myWidth = Math.max(myWidth, mChildMinWidth);
            // x now points past this item and one inner gap, where the next item would start.
            x += myWidth + mPaddingInner;

            int height = mRowHeightDesired;
            // On overflow the item's midpoint decides: width 1000, gap 2, items 400, 400, 300 give
            // x 1106 and 1106 - 150 - 2 = 954 < 1000, so the third item joins the row; with three
            // 400 items x 1206 gives 1004, so it opens the next row.
            if (x > width) {
                // row full

                if (x - (myWidth / 2) - mPaddingInner < width) {

                    // calculate scale to be flushed with boundings
                    final float scaleToFill = (float) width / (x - mPaddingInner);
                    // The row including this item is scaled to end at width: 1000 / 1104 ≈ 0.906
                    // gives height 163 and widths 362, 362, 272 at lefts 0, 364, 728.
                    height = Math.round(mRowHeightDesired * scaleToFill);

                    currentRow.bot = y + height;
                    RowChild c = new RowChild(currentRow, i, myWidth);
                    c.left = x - myWidth - mPaddingInner;
                    currentRow.children.add(c);

                    for (de.brilaro.android.core.ui.mvw.modlay.MLExperienceVert.RowChild child : currentRow.children) {
                        child.width = Math.round(child.width * scaleToFill);
                        child.left = Math.round(child.left * scaleToFill);
                    }
                    // Pinning the last child to the right edge removes the rounding error of its
                    // scaled left.
                    c.left = width - c.width;
                    x = mPaddingLeft;
                    y += height + mPaddingInner;
                    currentRow = new Row(rows.size());

                    currentRow.top = y;
                    rows.add(currentRow);

                } else {
                    // calculate scale to be flushed with boundings
                    final float scaleToFill = (float) width / (x - (myWidth + mPaddingInner + mPaddingInner));
                    // The row without this item is stretched: for three 400 px items the previous
                    // one ends at 1206 - 400 - 4 = 802, so 1000 / 802 ≈ 1.247 gives height 224,
                    // widths 499 and lefts 0 and 501.
                    height = Math.round(mRowHeightDesired * scaleToFill);

                    currentRow.bot = y + height;
                    for (de.brilaro.android.core.ui.mvw.modlay.MLExperienceVert.RowChild child : currentRow.children) {
                        child.width = Math.round(child.width * scaleToFill);
                        child.left = Math.round(child.left * scaleToFill);
                    }

                    x = mPaddingLeft;
                    y += height + mPaddingInner;
                    currentRow = new Row(rows.size());
                    currentRow.top = y;
                    rows.add(currentRow);

                    RowChild c = new RowChild(currentRow, i, myWidth);
                    c.left = 0;
                    currentRow.children.add(c);
                    // The item opens the new row at left 0 and x continues after it.
                    x = myWidth + mPaddingInner;
                }

            } else {
                RowChild c = new RowChild(currentRow, i, myWidth);
                // The left is where x stood before it was advanced for this item.
                c.left = x - myWidth - mPaddingInner;
                currentRow.children.add(c);
            }
        }

        final int maxRows = rows.size() - 1;
        // When the final item closed a row, the empty row opened after it is dropped.
        if (rows.get(maxRows).children.isEmpty()) {
            rows.remove(maxRows);
        }

        final int maxRows2 = rows.size() - 1;
        // An unclosed last row still has bot 0 and gets the unscaled desired height, so its items
        // keep their scaled widths instead of being stretched to the width.
        if (rows.get(maxRows2).bot == 0) {
            rows.get(maxRows2).bot = rows.get(maxRows2).top + mRowHeightDesired;
        }

        return rows;
    }

    @Override
    public void childMeasure(View pChild, MLListLayoutParams layoutParams) {
        // Width is exact when a planned width is set and at most the parent width otherwise;
        // height defaults to exactly the desired row height.
        pChild.measure(
                layoutParams.width < 1 ? View.MeasureSpec.makeMeasureSpec(mParentWidth, View.MeasureSpec.AT_MOST)
                        : View.MeasureSpec.makeMeasureSpec(layoutParams.width,
                        View.MeasureSpec.EXACTLY),
                layoutParams.height < 1
                        ? View.MeasureSpec.makeMeasureSpec(mRowHeightDesired, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(layoutParams.height,
                        View.MeasureSpec.EXACTLY));
    }

    @Override
    public MLListLayoutParams createLayoutParams() {
        return new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public MLListLayoutParams getLayoutParams(View child) {
        // Existing params are reset to WRAP_CONTENT, so callers set width and height again, as
        // childAddMeasureLayout does.
        MLListLayoutParams layoutParams = (MLListLayoutParams) child.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = createLayoutParams();
            child.setLayoutParams(layoutParams);
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        return layoutParams;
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

    @Override
    public void setLoadingChildrenLazy(boolean lazy) {
    }

    /**
     * Attaches one row child's view, sizes it to the planned width and row height, places it,
     * records the view id to position mapping and fires the listeners; addTop passes index -1,
     * otherwise index 0.
     */
    private void childAddMeasureLayout(View view, RowChild row, boolean addTop,
                                       boolean checkAddView, boolean checkInvalidate) {
        // Every caller passes true, so views are re-measured here.
        boolean needMeasure = checkInvalidate ? true : view.isLayoutRequested();
        final MLListLayoutParams layoutParams = getLayoutParams(view);
        layoutParams.width = row.width;
        layoutParams.height = row.row.bot - row.row.top;
        setPos(view, row.position);

        // A view reported by obtainView through checkAddView and already marked as added is
        // re-attached; any other is added in layout and marked.
        if (checkAddView && layoutParams.viewAdded) {
            mMVG.attachViewToParent(view, addTop ? -1 : 0, layoutParams);
            view.invalidate();
        } else {
            mMVG.addViewInLayout(view, addTop ? -1 : 0, layoutParams, true);
            layoutParams.viewAdded = true;
        }

        final int viewWidth;
        final int viewHeight;
        if (needMeasure) {
            view.forceLayout();
            childMeasure(view, layoutParams);
            viewWidth = view.getMeasuredWidth();
            viewHeight = view.getMeasuredHeight();
        } else {
            mMVG.cleanupLayoutState(view);
            viewWidth = view.getMeasuredWidth();
            viewHeight = view.getMeasuredHeight();
        }
        // The measured size, not the planned one, sets the rectangle, so a child that differs
        // shows its own size until checkIfRelayoutNeeded triggers a relayout.
        final int childLeft = row.left + layoutParams.leftMargin;
        final int childTop = row.row.top + layoutParams.topMargin;
        final int childRight = row.left + viewWidth + layoutParams.leftMargin;
        final int childBot = row.row.top + viewHeight + layoutParams.topMargin;
        view.layout(childLeft, childTop, childRight, childBot);

        row.view = view;

        mMVG.restoreState(view);

        if (mOnAddViewListener != null) mOnAddViewListener.onAddView(view);
        // With a single item only the first-child event fires, since position 0 is checked first.
        if (mLayoutListener != null) {
            if (row.position == 0) mLayoutListener.onAddingFirstChild();
            else if (row.position == mMVG.getItemCount() - 1) mLayoutListener.onAddingLastChild();
        }
    }

    @Override
    protected void layoutNormal(boolean checkInvalidate) {
        final int childCount = mVG.getChildCount();
        if (mRows.size() < 1) return; // Forget it: Lets continue when the adapter has updated itself
        // Without attached children the whole viewport is filled from the row list.
        if (childCount == 0) {
            fillList(mTop, mBottom, false);
        } else {
            if (mMVG.isLayoutRequested()) {
                relayout();
                return;
            }
            // Attached rows are trimmed to the viewport before rows are added above mRowTop and
            // below mRowBot.
            removeNonVisibleViews();

            // Too many children got removed
            if (mVG.getChildCount() == 0) {
                fillList(mTop, mBottom, false);
            } else {
                fillListUp(mTop);
                fillListDown(mBottom);
            }
        }
    }

    private void fillList(final int top, final int bot, final boolean movePosition) {
        mRowTop = 0;
        mRowBot = 0;
        boolean sizeChanged = false;
        for (final Row row : mRows) {
            // Rows ending above the viewport are skipped, moving mRowTop past them.
            if (row.bot < top) {
                mRowTop = row.pos + 1;
                continue;
            }

            mRowBot = row.pos;

            for (final RowChild child : row.children) {
                final View view = mMVG.obtainView(child.position, mPointerBoolean1, movePosition, false);
                childAddMeasureLayout(view, child, false, mPointerBoolean1.get(), true);
                sizeChanged = sizeChanged | checkIfRelayoutNeeded(child);
            }

            // The row that crosses the bottom is still filled before the loop stops.
            if (row.bot > bot) {
                break;
            }
        }

        if (mLayoutListener != null) mLayoutListener.onLayoutFilled();

        // mSizedChanged makes MLBasic.relayout call onLayoutSizeChanged instead of removing and
        // re-filling the children.
        if (sizeChanged) {
            mSizedChanged = true;
            relayout();
        }
    }

    private void fillListDown(final int pBottom) {
        boolean sizeChanged = false;
        // Continues below the last attached row until a row starts below pBottom.
        for (int i = mRowBot + 1; i < mRows.size(); i++) {
            final Row row = mRows.get(i);
            if (row.top > pBottom) {
                break;
            }
            mRowBot = row.pos;

            for (final RowChild child : row.children) {
                final View view = mMVG.obtainView(child.position, mPointerBoolean1, false, false);
                childAddMeasureLayout(view, child, false, mPointerBoolean1.get(), true);
                sizeChanged = sizeChanged | checkIfRelayoutNeeded(child);
            }
        }

        if (sizeChanged) {
            mSizedChanged = true;
            relayout();
        }
    }

    private void fillListUp(final int top) {
        boolean sizeChanged = false;
        // Walks upward from the row above mRowTop until a row ends above top.
        for (int i = mRowTop - 1; i >= 0; i--) {
            final Row row = mRows.get(i);

            if (row.bot < top) {
                break;
            }
            mRowTop = row.pos;
            for (final RowChild child : row.children) {
                final View view = mMVG.obtainView(child.position, mPointerBoolean1, false, false);
                childAddMeasureLayout(view, child, true, mPointerBoolean1.get(), true);
                sizeChanged = sizeChanged | checkIfRelayoutNeeded(child);
            }
        }

        if (sizeChanged) {
            mSizedChanged = true;
            relayout();
        }
    }

    private void removeNonVisibleViews() {
        // end is read once, so narrowing mRowBot inside the loop does not shorten the walk.
        for (int i = mRowTop, end = mRowBot; i <= end; i++) {
            final Row currentRow = mRows.get(i);

            if (currentRow.bot < mTop) {
                mRowTop = Math.max(mRowTop, i + 1);
                for (final RowChild c : currentRow.children) {
                    mMVG.removeChild(c.view);
                    c.view = null;
                }
                Log.d(getClass(), "remove top row: " + currentRow.pos);
            } else if (currentRow.top > mBottom) {
                // Rows after a removed bottom row are lower too, so Math.min keeps mRowBot just
                // above the first one removed.
                mRowBot = Math.min(mRowBot, i - 1);
                for (final RowChild c : currentRow.children) {
                    mMVG.removeChild(c.view);
                    c.view = null;
                }
                Log.d(getClass(), "remove bot row: " + currentRow.pos);
            }
        }
    }

    /**
     * @param row The laid out child to check
     * @return True, if the we should relayout after adding the view to respect the potential new size
     */
    private boolean checkIfRelayoutNeeded(final RowChild row) {
        final ViewDim dim = mViewDimCache[row.position];
        final View view = row.view;

        // check if the view width has changed
        if (Math.abs(row.width - view.getMeasuredWidth()) > 2) {
            // The 2 px tolerance absorbs rounding from scaleToFill; the measured size replaces the
            // cached one so the next measure packs the rows with it.
            dim.w.set(view.getMeasuredWidth());
            dim.h.set(view.getMeasuredHeight());
            return true;
        }

        return false;
    }

    @Override
    public void setViewRect(int left, int top, int right, int bottom, float z) {
        // Passes the rectangle unchanged to MLBasic.setViewRect.
        super.setViewRect(left + 0, top + 0, right + 0, bottom + 0, z);
    }

    @Override
    public Optional<Integer> getSpecificItemLeft(int position) {
        throw new NotYetImplementedException();
    }

    @Override
    public Optional<Integer> getSpecificItemTop(int position) {
        // Linear search over all rows; gives the item's row top, or none when no row holds the
        // position.
        for (final Row row : mRows) {
            for (final RowChild child : row.children) {
                if (child.position == position) {
                    return Optional.some(row.top);
                }
            }
        }

        return Optional.none();
    }

    public Optional<View> getFirstVisibleChild() {
        final int top = mTop + mPaddingTop;

        Row current = null;
        // If no row reaches top, current ends as the last row; it is null only when there are no
        // rows.
        for (int i = 0, s = mRows.size(); i < s; i++) {
            current = mRows.get(i);
            if (current.bot >= top) break;
        }

        if (current == null) {
            return Optional.none();
        }

        // The view is null while that row's views are not attached.
        return Optional.some(current.children.get(0).view);
    }

    @Override
    protected String getName() {
        return "Modular Layout Grid Vertical Fixed Size";
    }

    /**
     * pos is the index in mRows; top and bot are px, with bot 0 until the row is closed.
     */
    private class Row {
        ArrayList<RowChild> children = new ArrayList<RowChild>();
        int pos;
        int top;
        int bot;

        Row(int pPos) {
            pos = pPos;
        }
    }

    /**
     * position is the adapter position, left and width are px from the row start, and view is null
     * while not attached.
     */
    private class RowChild {
        Row row;
        View view;
        int position;
        int width;
        int left;

        RowChild(Row pRow, int pPosition, int pWidth) {
            row = pRow;
            position = pPosition;
            width = pWidth;
        }
    }

    /**
     * Out-parameters filled by obtainViewSize with an item's natural width and height.
     */
    private class ViewDim {
        final RefInt w = new RefInt();
        final RefInt h = new RefInt();
    }
}
