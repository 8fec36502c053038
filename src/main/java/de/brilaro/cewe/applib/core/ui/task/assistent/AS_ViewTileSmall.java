/*
 * A tile view built on ViewBasicTile that places the inherited title centred near the bottom, the
 * price near the top right, and the image either over the whole tile or in the space between the
 * price and the title. onMeasure sizes the tile to exactly the offered size and then re-measures
 * the title at a narrower width. onLayout uses those title measurements to place the title first,
 * then the price, then the image, whose bottom edge is the title's top. The tile can also carry an
 * arbitrary user object.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.model.Tile;
import de.brilaro.cewe.applib.core.ui.views.ViewBasicTile;

public class AS_ViewTileSmall extends ViewBasicTile {

    private Object mUserObject;
    /**
     * When true, one title height is reserved at the bottom; when false, two heights are reserved
     * unless the title already wraps.
     */
    private boolean mSingleLine = true;
    protected int mMarginImage;
    private int mMarginText;

    public AS_ViewTileSmall(Context pContext) {
        this(pContext, new Tile());
    }

    public AS_ViewTileSmall(Context pContext, Tile tile) {
        super(pContext, tile);

        mMarginImage = UIProperties.GetMargin();
        mMarginText = UIProperties.dipToPix(15);

        mTvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        mTvTitle.setTextColor(Color.WHITE);
    }


    public void setSingleLine(boolean singleLine) {
        mSingleLine = singleLine;
    }

    @Override
    public String getTitle() {
        return mTvTitle.getText().toString();
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int left = this.mPadding;
        int top = this.mPadding;

        // Left x that centres the title, e.g. a tile 300 wide with a title 100 wide gives 150 - 50
        // = 100.
        int w = getWidth() / 2 - (mTvTitle.getMeasuredWidth() / 2);
        // Reserves one title height if single-line mode is on or the title already has several
        // lines, otherwise two. Example with height 200, text margin 30 and title height 20: one
        // height gives top 150, two heights give top 130.
        top = getHeight() - this.mMarginText - (mSingleLine || mTvTitle.getLineCount() >
                                                               1 ? mTvTitle.getMeasuredHeight() : mTvTitle
                .getMeasuredHeight() * 2);
        mTvTitle.layout(w, top, w + mTvTitle.getMeasuredWidth(), top + mTvTitle.getMeasuredHeight());

        left = this.mPadding + this.mPadding;
        // The price is inset by two paddings from the top and the right edge, e.g. width 300,
        // price width 60 and padding 8 give left = 300 - 60 - 16 = 224.
        top = this.mPadding + this.mPadding;
        left = getMeasuredWidth() - mTvPrice.getMeasuredWidth() - this.mPadding - this.mPadding;
        mTvPrice.layout(left, top, left + mTvPrice.getMeasuredWidth(), top + mTvPrice.getMeasuredHeight());

        // In background mode the image is stretched across the whole tile, underneath the title
        // and price.
        if (mUseBackground) {
            mImage.layout(0, 0, getWidth(), getHeight());
        } else {
            int mImageTop = this.mMarginImage + this.mMarginImage;
            // In a tile taller than it is wide, a visible price pushes the image's top below the
            // price so the two do not overlap.
            if (mTvPrice.getVisibility() == View.VISIBLE && getHeight() > getWidth()) {
                mImageTop = this.mMarginImage + this.mMarginImage + mTvPrice.getBottom();
            }
            // mTvTitle.getTop() is only valid here because the title was laid out above, so the
            // title must stay first in this method.
            mImage.layout(this.mMarginImage, mImageTop, getMeasuredWidth() - this.mMarginImage, mTvTitle.getTop());
        }
    }

    /**
     * <pre>
     * Return the user object with optional extra or context information.
     * Think of anything you may want to attach to this view.
     * </pre>
     */
    public Object getUserObject() {
        return mUserObject;
    }

    /**
     * <pre>
     * Set the user object with optional extra or context information.
     * Think of anything you may want to attach to this view.
     * </pre>
     */
    public void setUserObject(Object userObject) {
        mUserObject = userObject;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the sizes are read; both are re-wrapped as EXACTLY, so the tile always takes the
        // full offered size whatever mode the parent passes.
        final int originalW = MeasureSpec.getSize(widthMeasureSpec);
        final int originalH = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(originalW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(originalH, MeasureSpec.EXACTLY));

        int hSpec = MeasureSpec.makeMeasureSpec(originalH, MeasureSpec.AT_MOST);
        // The title may be at most four paddings narrower than the tile, e.g. 300 - 4 * 8 = 268.
        int wSpec = MeasureSpec.makeMeasureSpec(originalW - (this.mPadding * 4), MeasureSpec.AT_MOST);
        // This runs after super.onMeasure, so it overrides the title measurement and onLayout
        // places the title with this narrower size.
        mTvTitle.measure(wSpec, hSpec);


    }
}
