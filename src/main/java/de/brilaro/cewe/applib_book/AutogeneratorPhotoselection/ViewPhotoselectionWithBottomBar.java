/*
 * Stacks a bottom action bar and a ViewExperiencePhotoselection in one FrameLayout and keeps the
 * picker clear of the bar. Each measure pass measures the bar first. It then sets the picker's
 * margins to the stored extra margins, with the bar's height added at the bottom, and only then
 * runs the normal FrameLayout measure. closeZoomedImage and goDirectoryUp each return whether they
 * did anything, so a caller can try one and fall back to the next.
 */
package de.brilaro.cewe.applib_book.AutogeneratorPhotoselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;

public class ViewPhotoselectionWithBottomBar extends FrameLayout
{


    /**
     * Ordered left, top, right, bottom; the bottom entry gets the bar height added at measure
     * time.
     */
    protected int[] mFilepickerExtraMargin = new int[4];
    protected ViewRaisedButtonBottomBar mViewBottomActionBar;
    protected ViewExperiencePhotoselection mPhotoSelection;

    public ViewPhotoselectionWithBottomBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ViewPhotoselectionWithBottomBar(@NonNull Context context)
    {
        this(context, null);
    }

    public ViewPhotoselectionWithBottomBar(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    protected void initView()
    {
        mViewBottomActionBar = new ViewRaisedButtonBottomBar(getContext());

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;

        // Added first. The photo selection added next fills the whole layout above it, and only
        // its picker gets the bottom margin, so the zoomed image can still cover the bar.
        addView(mViewBottomActionBar, params);
        mViewBottomActionBar.show();


        mPhotoSelection = new ViewExperiencePhotoselection(getContext());

        addView(mPhotoSelection);


    }

    protected IFilePicker getFilepicker()
    {
        return mPhotoSelection.getFilepicker();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {


        // measure bottom button
        mViewBottomActionBar.measure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));


        // The bar was measured with AT_MOST the full height, so its height is known here. For
        // example, an extra bottom margin of 16 and a bar height of 120 give the picker a bottom
        // margin of 136.
        mPhotoSelection.setFilepickerMargins(mFilepickerExtraMargin[0], mFilepickerExtraMargin[1], mFilepickerExtraMargin[2], mFilepickerExtraMargin[3] + mViewBottomActionBar.getMeasuredHeight());

        // Children are measured with the margins that were just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setFilepickerMargins(int left, int top, int right, int bottom)
    {
        // Only stored; the values take effect on the next measure pass, and nothing here requests
        // one.
        mFilepickerExtraMargin = new int[]{left, top, right, bottom};
    }


    public void setZoomCallbacks(Runnable enterZoom, Runnable leaveZoom)
    {
        mPhotoSelection.setZoomCallbacks(enterZoom, leaveZoom);

    }

    public ViewRaisedButtonBottomBar getBottomActionBar()
    {
        return mViewBottomActionBar;
    }

    /**
     * if a image is currently open it will close the image and return true, else false will be returned
     */
    public boolean closeZoomedImage()
    {
        if (mPhotoSelection.getExpandedImageView().isZoomed())
        {
            mPhotoSelection.getExpandedImageView().closeZoomedImage();
            return true;
        }

        return false;

    }

    /**
     * go directory up, return false if the filepicker is currently in the rootdir. Its not possible to go up the root dir
     */
    public boolean goDirectoryUp()
    {
        if (mPhotoSelection.getFilepicker().canGoUp())
        {
            mPhotoSelection.getFilepicker().goUp();
            return true;
        }

        return false;

    }


}
