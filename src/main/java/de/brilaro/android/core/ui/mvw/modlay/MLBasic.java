package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.views.ModularLayoutParams;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.log.Log;

import java.util.HashMap;

public abstract class MLBasic<LayoutParams extends ModularLayoutParams> implements ModularLayout<LayoutParams> {

    protected static final int LAYOUTMODE_NORMAL = 0;
    protected final ModularViewGroup mMVG;
    protected final ViewGroup mVG;
    /**
     * Maps the ids of the added views to their positions in the adapter
     */
    private final HashMap<Integer, Integer> mItemPositions;
    private final HashMap<Integer, Integer> mItemIds;
    protected ModularLayout.LayoutListener mLayoutListener;
    protected int mPaddingLeft;
    protected int mPaddingTop;
    protected int mPaddingRight;
    protected int mPaddingBottom;
    protected float mZ;
    protected int mLeft;
    protected int mLeftLast;
    protected int mRight;
    protected int mRightLast;
    protected int mTop;
    protected int mTopLast;
    protected int mBottom;
    protected int mBottomLast;
    protected int mGravity = 0x00; // Undefined
    protected ModularLayout.OnAddViewListener mOnAddViewListener;
    protected boolean mSizedChanged = false;
    private int mLayoutMode = LAYOUTMODE_NORMAL;
    private LayoutListener mLayoutListenerInternal;
    private LayoutListener mLayoutListenerExternal;
    private int[] mSupportedGravityModes;

    public MLBasic(ModularViewGroup modularViewGroup) {
        mMVG = modularViewGroup;
        mVG = mMVG.getViewGroup();
        mItemPositions = new HashMap<Integer, Integer>();
        mItemIds = new HashMap<Integer, Integer>();
        // Events are forwarded to the internal listener first and then the external one, so each
        // can be replaced on its own.
        mLayoutListener = new LayoutListener() {

            @Override
            public void onLayoutFilled() {
                if (mLayoutListenerInternal != null) mLayoutListenerInternal.onLayoutFilled();
                if (mLayoutListenerExternal != null) mLayoutListenerExternal.onLayoutFilled();
            }

            @Override
            public void onAddingLastChild() {
                if (mLayoutListenerInternal != null) mLayoutListenerInternal.onAddingLastChild();
                if (mLayoutListenerExternal != null) mLayoutListenerExternal.onAddingLastChild();
            }

            @Override
            public void onAddingFirstChild() {
                if (mLayoutListenerInternal != null) mLayoutListenerInternal.onAddingFirstChild();
                if (mLayoutListenerExternal != null) mLayoutListenerExternal.onAddingFirstChild();
            }

        };
    }

    /**
     * Simplified and efficient Method to set a views rect.
     * Note:
     * At least the {@link #layout(int, int, int, int)} method shouln't be used afterwards in case the void {@link #relayout()} method is called.
     */
    @Override
    public void setViewRect(int left, int top, int right, int bottom, float z) {
        // The relayout decision has to be made before the fields are overwritten, so subclasses
        // can compare the new rect against the previous one.
        final boolean doRelayout = doRelayout(left, top, right, bottom, z);
        mLeft = left;
        // The Last fields keep the rect from setViewRect. layout() always starts again from these
        // values, so repeated calls do not accumulate shifts.
        mLeftLast = left;
        mTop = top;
        mTopLast = top;
        mRight = right;
        mRightLast = right;
        mBottom = bottom;
        mBottomLast = bottom;
        mZ = z;

        if (doRelayout) {
            relayout();
        } else doLayout(false);
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        mLeft = mLeftLast;
        mTop = mTopLast;
        mRight = mRightLast;
        mBottom = mBottomLast;

        // When the new bottom edge is above the current one, the whole rect moves up by the
        // difference, but its top never goes above the new top bound.
        if (bottom < mBottom) {  // Make sure the list stays on top
            int diff = mBottom - bottom;
            mTop = mTop - diff;
            mBottom = mBottom - diff;

            if (mTop < top) {
                mTop = top;
            }
        }

        // The same correction applies horizontally. The rect moves left by the overflow, and left
        // is clamped to the new left bound.
        if (right < mRight) { // Make sure the list stays on left
            int diff = mRight - right;
            mRight = mRight - diff;
            mLeft = mLeft - diff;

            if (mLeft < left) {
                mLeft = left;
            }
        }

        doLayout(true);
    }

    private void doLayout(boolean isForced) {
        // Nothing is laid out while either the item count or the adapter is empty.
        if (mMVG.getItemCount() < 1 || mMVG.getAdapter().isEmpty()) return; // We have nothing to show
        try {
            switch (mLayoutMode) {
                case LAYOUTMODE_NORMAL:
                    layoutNormal(isForced);
                    break;
            }
        } catch (Throwable t) {
            Log.e(
                    getClass(),
                    "Error during layout in MLBasic, probably the underlying model of the adapter has changed",
                    t);
            mMVG.notifyDatasetInvalidated();
            return;
        }

        mMVG.getViewGroup().invalidate(); // Request a redrawing of the layout
    }

    @Override
    public void clear() {
        mItemPositions.clear();
        mItemIds.clear();
    }

    /**
     * Notifies the view group about a changed size, or removes all children and lays them out again
     */
    protected void relayout() {
        if (mMVG.getAdapter() == null) return;
        // A pending size change is handed to the view group and the flag is reset. Without it,
        // children are dropped and laid out again from scratch.
        if (mSizedChanged) {
            mMVG.onLayoutSizeChanged();
            mSizedChanged = false;
        } else {
            mMVG.removeAllChildren();
            layoutNormal(false);
        }
    }

    private boolean isGravitySupported(int gravity) {
        // NO_GRAVITY is always accepted, whatever the subclass lists.
        if (gravity == Gravity.NO_GRAVITY) return true;
        // The supported modes are fetched from the subclass only once. A null result is asked for
        // again on every check.
        if (mSupportedGravityModes == null) mSupportedGravityModes = getSupportedGravityModes();
        if (mSupportedGravityModes != null) {
            for (int i = 0; i < mSupportedGravityModes.length; i++) {
                if (gravity == mSupportedGravityModes[i]) return true;
            }
        }
        return false;
    }

    @Override
    public void setGravity(int gravity) {
        // An unsupported gravity throws and leaves the current gravity unchanged.
        if (!isGravitySupported(gravity)) throw new IllegalStateException("Gravity '" + gravity
                + "' is not supported by '" + getName() + "'");
        mGravity = gravity;
        relayout();
    }

    @Override
    public void setOnAddViewListener(ModularLayout.OnAddViewListener addViewListener) {
        mOnAddViewListener = addViewListener;
    }

    @Override
    public void setLayoutListener(LayoutListener l) {
        mLayoutListenerExternal = l;
    }

    public void setLayoutListenerInternal(LayoutListener l) {
        mLayoutListenerInternal = l;
    }

    /**
     * Sets the padding
     *
     * @param left   The left padding in px
     * @param top    The top padding in px
     * @param right  The right padding in px
     * @param bottom the bottom padding in px
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    @Override
    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    @Override
    public int getPaddingTop() {
        return mPaddingTop;
    }

    @Override
    public int getPaddingRight() {
        return mPaddingRight;
    }

    @Override
    public int getPaddingBottom() {
        return mPaddingBottom;
    }

    /**
     * Two maps are kept: view id to adapter position and position to view id. Both must be updated
     * together so lookups in either direction agree.
     */
    protected final void setPos(final View view, final int pos) {
        mItemPositions.put(view.getId(), pos);
        mItemIds.put(pos, view.getId());
    }

    @Override
    public Integer getViewPositionByItemId(int pos) {
        return mItemPositions.get(pos);
    }

    @Override
    public Integer getViewIdByItemPosition(int itemId) {
        return mItemIds.get(itemId);
    }

    protected final int getPos(final View view) {
        // This unboxes the result, so a view that was never registered through setPos throws a
        // NullPointerException.
        return getViewPositionByItemId(view.getId());
    }

    /**
     * Checks if a full relayout is needed
     *
     * @param left   The new outer left
     * @param top    The new outer top
     * @param right  The new outer right
     * @param bottom The new outer bottom
     * @return Value if a relayout is required instead of just calling {@link #layout(int, int, int, int)}
     */
    protected boolean doRelayout(int left, int top, int right, int bottom, float z) {
        return false;
    }

    protected abstract String getName();

    /**
     * Clears the views which aren't visible anymore and loads the views which are probably visible
     */
    protected abstract void layoutNormal(boolean isForced);

    /**
     * @return An array containing the gravity modes this layout supports
     */
    protected abstract int[] getSupportedGravityModes();

}
