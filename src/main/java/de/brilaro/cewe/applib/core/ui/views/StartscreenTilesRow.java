/*
 * Hosts two tiles side by side, each framed by a padding view, in a row inflated from a layout
 * resource. The tiles' children are swapped through the side setters and read back through the
 * side getters. On every measure pass in landscape, the row first rewrites the layout weights of
 * the paddings and tiles, so that the tiles keep a target aspect and the paddings take the spare
 * width. The weight setters cast to LinearLayout.LayoutParams, so all four bound views must sit
 * directly inside a LinearLayout in the inflated layout.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilResources;

/**
 * A row holding two tiles side by side, framed by a padding view on each side.
 */

public class StartscreenTilesRow extends FrameLayout {

    @BindView(R.id.startscreen_row_left_tile)
    protected FrameLayout mLeftSide;

    @BindView(R.id.startscreen_row_right_tile)
    protected FrameLayout mRightSide;

    @BindView(R.id.startscreen_row_left_padding)
    protected View mLeftPadding;

    @BindView(R.id.startscreen_row_right_padding)
    protected View mRightPadding;

    public StartscreenTilesRow(Context context) {
        super(context);
        // Inflation must come before binding, because the bound ids only exist once the layout is
        // attached to this view.
        LayoutInflater.from(context).inflate(R.layout.startscreen_row_two_tiles, this);
        ButterKnife.bind(this);
    }

    public void setLeftSide(View v, ViewGroup.LayoutParams params) {
        // Any previous tile is always removed, so a null view simply leaves the left slot empty.
        mLeftSide.removeAllViews();
        if (v != null) {
            // Margin params are copied into FrameLayout params so that their margins survive
            // inside the FrameLayout tile holder.
            if (params instanceof ViewGroup.MarginLayoutParams)
                mLeftSide.addView(v, new FrameLayout.LayoutParams(((ViewGroup.MarginLayoutParams) params)));
            else mLeftSide.addView(v, params);
        }
    }

    public void setRightSide(View v, ViewGroup.LayoutParams params) {
        // Mirrors setLeftSide for the right slot: a null view only clears it.
        mRightSide.removeAllViews();
        if (v != null) {
            if (params instanceof ViewGroup.MarginLayoutParams)
                mRightSide.addView(v, new FrameLayout.LayoutParams(((ViewGroup.MarginLayoutParams) params)));
            else mRightSide.addView(v, params);
        }
    }

    public void setPaddingsWeight(float v) {
        // The given total weight is split evenly between the two padding views.
        float padding = v / 2;
        ((LinearLayout.LayoutParams) mLeftPadding.getLayoutParams()).weight = padding;
        ((LinearLayout.LayoutParams) mRightPadding.getLayoutParams()).weight = padding;
    }

    public void setColumnsWeight(float v) {
        // The given total weight is split evenly between the two tile columns, so paddings plus
        // columns add up to the value passed in each call.
        float column = v / 2;
        ((LinearLayout.LayoutParams) mLeftSide.getLayoutParams()).weight = column;
        ((LinearLayout.LayoutParams) mRightSide.getLayoutParams()).weight = column;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        // in landscape, limit the tiles to the target aspect and give the rest to the side paddings
        if (width > height) {
            float aspect = UtilResources.getFloat(getContext(), R.dimen.startscreen_landscape_target_aspect);
            height *= aspect;
            setPaddingsWeight((width - height) / width);
            setColumnsWeight(height / width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public View getLeftSideView() {
        // Returns the first child of the tile holder, or null when setLeftSide was given no view.
        if (mLeftSide.getChildCount() == 0) return null;
        return mLeftSide.getChildAt(0);
    }

    public View getRightSideView() {
        if (mRightSide.getChildCount() == 0) return null;
        return mRightSide.getChildAt(0);
    }
}
