/*
 * Measures a list layout from running totals of child sizes, then clamps them against the measure
 * specs. Subclasses fill those totals in cacheSizes, which measure calls with the padded-off spec
 * sizes, and adjust them later through onChildSizeChanged. measure must run before
 * getMeasuredWidth and getMeasuredHeight report the result, and both results include padding.
 * Layout params come from an optional creator callable, or else default to wrap-content.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.View;
import android.view.View.MeasureSpec;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.concurrent.Callable;

/**
 The common base of list layouts, which measures itself from the cached sizes of its children.
 */
public abstract class MLList extends MLBasic<MLListLayoutParams> {
    /**
     * When set, createLayoutParams delegates to this instead of building default wrap-content
     * params.
     */
    private Callable<MLListLayoutParams> mLayoutCreator;

    /**
     * Summed child sizes; onChildSizeChanged swaps a child's old size for its new one, and clear
     * resets both to zero.
     */
    int mCachedWidth = 0; //cached width, which we derive from the children
    int mCachedHeight = 0;
    protected int mWidth = 0;
    protected int mHeight = 0;
    protected int mPaddingInner = 0;

    private boolean mRecreateSizeCache = true;


    MLList(ModularViewGroup mv) {
        super(mv);


    }

    @Override
    public void clear() {
        super.clear();
        mCachedWidth = 0;
        mCachedHeight = 0;
    }

    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {


        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec) - mPaddingLeft - mPaddingRight;
        int h = MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom;

        // Thrown before any size is computed, so a rejected gravity leaves mWidth and mHeight as
        // they were.
        if (!isGravitySupportedWithMeasureModes(mGravity, widthMode, heightMode)) {
            throw new IllegalStateException("Gravity mode (" + mGravity + ") is not supported with current measure modes");
        }

        mWidth = -1;
        mHeight = -1;

        // For an empty adapter cacheSizes is skipped, so the cached totals keep their earlier
        // values, which are zero after clear.
        if (!mMVG.getAdapter().isEmpty()) {
            cacheSizes(w, h);
        }

        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = w + mPaddingLeft + mPaddingRight;
        } else {
            // Example: an AT_MOST spec of 300 with 10 px left and right padding gives w = 280; a
            // cached width of 500 yields min(280, 500) + 20 = 300.
            if (widthMode == MeasureSpec.AT_MOST) {

                // Padding is added in every measure mode, so mWidth always includes padding.
                mWidth = Math.min(w, mCachedWidth) + mPaddingLeft + mPaddingRight;

            } else { // UNSPECIFIED
                mWidth = mCachedWidth + mPaddingLeft + mPaddingRight;
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = h + mPaddingTop + mPaddingBottom;
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {

                // Same clamp as the width: the content is never taller than the available height,
                // and padding is added afterwards.
                mHeight = Math.min(h, mCachedHeight) + mPaddingTop + mPaddingBottom;
            } else {// UNSPECIFIED
                mHeight = mCachedHeight + mPaddingTop + mPaddingBottom;
            }
        }

    }

    protected abstract void cacheSizes(int width,
                                       int height);

    /**
     * The default accepts every combination; subclasses override this to reject gravities that
     * their measure modes cannot honour.
     */
    protected boolean isGravitySupportedWithMeasureModes(int gravity, int width, int height) {
        return true;
    }

    public void setLayoutCreator(Callable<MLListLayoutParams> layoutCreator) {
        mLayoutCreator = layoutCreator;
    }

    @Override
    public MLListLayoutParams createLayoutParams() {
        if (mLayoutCreator == null) {
            return new MLListLayoutParams(MLListLayoutParams.WRAP_CONTENT, MLListLayoutParams.WRAP_CONTENT);
        } else {
            try {
                // Callable.call may throw a checked exception, which is wrapped because
                // createLayoutParams declares none.
                return mLayoutCreator.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public MLListLayoutParams getLayoutParams(View v) {
        MLListLayoutParams lp = null;
        // Params of any other type are replaced by fresh ones rather than converted.
        if (v.getLayoutParams() != null && v.getLayoutParams() instanceof MLListLayoutParams) {
            lp = (MLListLayoutParams) v.getLayoutParams();

        }

        if (lp == null) {
            lp = createLayoutParams();
            v.setLayoutParams(lp);
        }
        return lp;
    }

    protected void onChildSizeChanged(int oldW, int oldH, int newW, int newH) {

        // Example: a cached height of 300 with one child growing from 100 to 120 becomes 300 - 100
        // + 120 = 320, without re-summing all children.
        mCachedWidth = mCachedWidth - oldW + newW;
        mCachedHeight = mCachedHeight - oldH + newH;

        mSizedChanged = true;
    }

    @Override
    public int getMeasuredWidth() {
        return mWidth;
    }

    @Override
    public int getMeasuredHeight() {
        return mHeight;
    }

    public void setPaddingInner(int spaceInnerSize) {
        mPaddingInner = spaceInnerSize;
    }

    public int getPaddingInner() {
        return mPaddingInner;
    }

    /**
     * passes the view rect unchanged to the super implementation
     */
    @Override
    public void setViewRect(int l, int t, int r, int b, float translationTop) {
        super.setViewRect(l + 0, t + 0, r + 0, b + 0, translationTop);
    }


}
