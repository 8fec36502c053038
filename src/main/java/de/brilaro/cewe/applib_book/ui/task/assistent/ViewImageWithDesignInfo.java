/*
 * Overlays a row of small feature icons (multicolor, variable numbers, test) on the bottom-left
 * corner of the bitmap shown by a ViewImage2. The constructor builds a horizontal LinearLayout
 * holding the icons, all hidden at first; an icon can only be switched on later through its setter
 * if the feature description provider returned a description for it, and the test icon is only
 * created in that case. While an async image request is pending the icon row is INVISIBLE, and
 * onSetImage makes it visible again. onMeasure sizes each icon to a square of one sixth of the
 * view width, and onLayout pins the row to the bitmap target rectangle.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * this class is for image with icons (multicolor, feature, is test)
 */
public class ViewImageWithDesignInfo extends ViewImage2 {
    // the icons
    private ViewImage2 iconMulticolor;
    private ViewImage2 iconVariableNumbers;
    /**
     * Stays null when the provider has no TEST_STATUS description, which is why onMeasure and
     * setIsTest check it for null.
     */
    private ImageView  iconTest;

    private LinearLayout iconsLayout;

    // the possible icons
    private boolean featureMulticolorIsPresent      = false;
    /**
     * Set to true in the constructor only when the provider returned a description, so the setters
     * never show an icon that was given no image.
     */
    private boolean featureVariableNumbersIsPresent = false;


    public ViewImageWithDesignInfo(Context context, IFeatureDescriptionProvider featureDescProvider) {
        super(context);

        iconsLayout = new LinearLayout(getContext());
        iconsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The same padding is used as right padding of the row and left padding of each icon, so
        // icons are separated by one padding and the row ends with one.
        final int padding = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
        iconsLayout.setPadding(0, 0, padding, 0);
        FrameLayout.LayoutParams layoutParamsForLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                                                                      .WRAP_CONTENT, FrameLayout.LayoutParams
                                                                      .WRAP_CONTENT);
        // The row's final position is set explicitly in onLayout, so these params only give it
        // wrap-content size.
        addView(iconsLayout, layoutParamsForLayout);

        iconMulticolor = new ViewImage2(getContext());
        iconMulticolor.setPadding(padding, 0, 0, 0);
        IFeatureDescriptionProvider.FeatureDescription descriptionMulticolor = featureDescProvider
                .getFeatureDescription(FeaturesOnlineAssets.MULTICOLOR);
        if (descriptionMulticolor != null) {
            iconMulticolor.setImage(descriptionMulticolor.iconRes);
            featureMulticolorIsPresent = true;
        }
        // Hidden regardless of the description; only setMulticolor(true) can show it.
        iconMulticolor.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParamsForIcons = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                .WRAP_CONTENT);
        iconsLayout.addView(iconMulticolor, layoutParamsForIcons);

        iconVariableNumbers = new ViewImage2(getContext());
        iconVariableNumbers.setPadding(padding, 0, 0, 0);
        IFeatureDescriptionProvider.FeatureDescription descriptionVariableNumbers = featureDescProvider
                .getFeatureDescription(FeaturesOnlineAssets.INITIAL_TEXT);
        if (descriptionVariableNumbers != null) {
            iconVariableNumbers.setImage(descriptionVariableNumbers.iconRes);
            featureVariableNumbersIsPresent = true;
        }
        iconVariableNumbers.setVisibility(View.GONE);
        iconsLayout.addView(iconVariableNumbers, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));


        // The test icon is only created here, so its field stays null when the feature is not
        // described.
        if (featureDescProvider.getFeatureDescription(FeaturesOnlineAssets.TEST_STATUS) != null) {
            // Inflated without attaching to this view, because it is added to the icon row
            // instead.
            iconTest = (ImageView) LayoutInflater.from(getContext()).inflate(de.brilaro.cewe.applib.book.R.layout
                                                                                     .online_assets_test_icon, this, false);
            iconsLayout.addView(iconTest, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            iconTest.setVisibility(View.GONE);

            iconTest.setPadding(padding, 0, 0, 0);
        }
        // Lets children draw outside their own bounds and into this view's padding area.
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    protected void onSetImage(ViewImage2 imageView, Bitmap bitmap) {
        // Shows the row again before the bitmap is applied, then requests a layout so onLayout
        // re-anchors the row to the new bitmap target rectangle.
        iconsLayout.setVisibility(VISIBLE);
        super.onSetImage(imageView, bitmap);
        requestLayout();
    }


    @Override
    public boolean setImageAsync(DataSourcePool dsp, Id image) {
        // Only when the parent accepts the async request is the row hidden; INVISIBLE keeps its
        // space until onSetImage shows it. On false the visibility is left as it was.
        if (super.setImageAsync(dsp, image)) {
            iconsLayout.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public boolean setImageAsync(DataSourcePool dsp, DTO pic) {
        if (super.setImageAsync(dsp, pic)) {
            iconsLayout.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        // Uses the width from the previous measure pass, not the incoming spec; for example a 600
        // px wide view gives 100 px square icons.
        int iSizeSquaredImage = getMeasuredWidth() / 6;

        View[] arrayObjects = {iconMulticolor, iconTest, iconVariableNumbers};

        boolean iconsIsVisible = false;

        for (View view : arrayObjects) {
            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Changes the icon's layout params in place, so the row measured below uses the
                // square size for every icon.
                view.getLayoutParams().width = iSizeSquaredImage;
                layoutParams.height = iSizeSquaredImage;
                if (view.getVisibility() == View.VISIBLE) {
                    iconsIsVisible = true;
                }
            }
        }

        // When no icon is visible the padding is dropped so the empty row adds no width.
        if (!iconsIsVisible) {
            iconsLayout.setPadding(0, 0, 0, 0);
        } else {
            int padding = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
            iconsLayout.setPadding(0, 0, padding, 0);

        }

        // The row may be as wide as the offered width, but its height is exactly one icon square.
        iconsLayout.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec
                .AT_MOST), MeasureSpec.makeMeasureSpec(iSizeSquaredImage, MeasureSpec.EXACTLY));

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Aligns the row's bottom-left corner with the bitmap's; e.g. target rect left 20, bottom
        // 500 and a row measured 150x100 gives bounds (20,400)-(170,500).
        Rect bitmapTargetRect = getBitmapTargetRect();
        int iXPosition = bitmapTargetRect.left;
        int iYPosition = bitmapTargetRect.bottom;
        iconsLayout.layout(iXPosition, iYPosition - iconsLayout.getMeasuredHeight(), iXPosition + iconsLayout
                .getMeasuredWidth(), iYPosition);
    }


    /**
     * The icon becomes visible only if requested and a description was found in the constructor.
     */
    public void setMulticolor(boolean isMulticolor) {
        if (isMulticolor && featureMulticolorIsPresent) {
            iconMulticolor.setVisibility(View.VISIBLE);

        } else {
            iconMulticolor.setVisibility(View.GONE);
        }
    }

    public void setVariableNumbers(boolean isVariableNumbers) {
        if (isVariableNumbers && featureVariableNumbersIsPresent) {
            iconVariableNumbers.setVisibility(View.VISIBLE);
        } else {
            iconVariableNumbers.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing when the test icon was never created.
     */
    public void setIsTest(boolean isTest) {
        if (iconTest != null) {
            if (isTest) {
                iconTest.setVisibility(View.VISIBLE);
            } else {
                iconTest.setVisibility(View.GONE);
            }
        }
    }


}
