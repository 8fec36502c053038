/*
 * Lays out two content slots side by side or stacked, depending on device orientation. The
 * constructor inflates a layout and looks up a LinearLayout holding a left and a right
 * FrameLayout. The content setters replace a slot's single child and show or hide the slot, and
 * the getters read that child back. setSplitRatio turns a ratio into the two LinearLayout weights.
 * onMeasure switches the column direction before every measure pass.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;

public class SplitView23 extends FrameLayout {
    /**
     * Each slot holds at most one child because both setters call removeAllViews before adding,
     * which is what the getters rely on when they read child 0.
     */
    FrameLayout mLeftSide;
    FrameLayout mRightSide;
    LinearLayout mColumns;
    ViewGroup mContent;

    public SplitView23(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, so its root's XML layout params are not
        // applied; the explicit MATCH_PARENT params on the next line take their place.
        mContent = (ViewGroup) inflater.inflate(R.layout.split_view_23, null);
        addView(mContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mColumns = (LinearLayout) mContent.findViewById(R.id.columns);
        mLeftSide = (FrameLayout) mContent.findViewById(R.id.left_side);
        mRightSide = (FrameLayout) mContent.findViewById(R.id.right_side);
    }

    public void setLeftSideContent(View v) {
        setLeftSideContent(v, Gravity.START);
    }

    /**
     * Passing null empties the slot and sets it to GONE, so the other slot can take the whole row
     * or column; a non-null view fills the slot and is placed by the given gravity.
     */
    public void setLeftSideContent(View v, int gravity) {
        mLeftSide.removeAllViews();
        if (v != null) {
            mLeftSide.setVisibility(VISIBLE);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = gravity;
            mLeftSide.addView(v, lp);
        } else
            mLeftSide.setVisibility(GONE);
    }

    public void setRightSideContent(View v) {
        setRightSideContent(v, Gravity.START);
    }

    public void setRightSideContent(View v, int gravity) {
        mRightSide.removeAllViews();
        if (v != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = gravity;
            mRightSide.addView(v, lp);
            mRightSide.setVisibility(VISIBLE);
        } else
            mRightSide.setVisibility(GONE);
    }

    /**
     * Returns the view last passed to setLeftSideContent, or null if the slot was emptied or never
     * filled.
     */
    public View getLeftSideContent() {
        if (mLeftSide.getChildCount() > 0)
            return mLeftSide.getChildAt(0);
        else
            return null;
    }

    public View getRightSideContent() {
        if (mRightSide.getChildCount() > 0)
            return mRightSide.getChildAt(0);
        else
            return null;
    }

    /**
     * The scale factor 100 / (left + right) is integer division, stored afterwards as a float. For
     * 2:3 it is 20, giving weights 40 and 60; for 1:2 it is 33, giving 33 and 66. A zero sum
     * throws ArithmeticException.
     */
    public void setSplitRatio(int left, int right) {
        float sum = 100 / (left + right);
        LinearLayout.LayoutParams lp_l = (LinearLayout.LayoutParams) mLeftSide.getLayoutParams();
        lp_l.weight = (int) (left * sum);

        LinearLayout.LayoutParams lp_r = (LinearLayout.LayoutParams) mRightSide.getLayoutParams();
        lp_r.weight = (int) (right * sum);

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout params are changed in place before super.onMeasure, so the new direction and
        // sizes apply in this same pass. Orientations other than portrait and landscape leave the
        // previous settings unchanged.
        int device_orientation = getContext().getResources().getConfiguration().orientation;

        if (device_orientation == Configuration.ORIENTATION_PORTRAIT) {
            mColumns.setOrientation(LinearLayout.VERTICAL);

            // Along the split axis each slot gets only a 2 px base size, and the weights from
            // setSplitRatio share out the remaining space; the cross axis fills the parent.
            mLeftSide.getLayoutParams().height = 2;
            mLeftSide.getLayoutParams().width = LayoutParams.MATCH_PARENT;

            mRightSide.getLayoutParams().height = 2;
            mRightSide.getLayoutParams().width = LayoutParams.MATCH_PARENT;

        } else if (device_orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mColumns.setOrientation(LinearLayout.HORIZONTAL);

            mLeftSide.getLayoutParams().width = 2;
            mLeftSide.getLayoutParams().height = LayoutParams.MATCH_PARENT;

            mRightSide.getLayoutParams().width = 2;
            mRightSide.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        }


        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
