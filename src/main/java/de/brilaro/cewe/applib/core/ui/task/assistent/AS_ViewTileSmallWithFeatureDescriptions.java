package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

/**
 * <pre>
 * Displays an item with an image and a text below.
 *
 * Optionally we can also add 2 icons, one for features like multicolor and one for a text which can be edited.
 * </pre>
 *
 */

public class AS_ViewTileSmallWithFeatureDescriptions extends AS_ViewTileSmall {


    //-- Feature --------------------------------------||

    private UIController controller;

    //Multicolor
    private ViewImage2 iconMulticolor;
    /**
     * Set only when the provider describes the feature; without it the icon is never added and
     * setMulticolor cannot show it.
     */
    private boolean featureMulticolorIsPresent = false;

    //VariableNumbers
    private ViewImage2 iconVariableNumbers;
    private boolean featureVariableNumbersIsPresent = false;


    public AS_ViewTileSmallWithFeatureDescriptions(
            UIController pController,
            IFeatureDescriptionProvider provider) {

        super(pController.getContext());
        controller = pController;

        //properties
        this.mMarginImage = UIProperties.dipToPix(20);


        //-- Feature --------------------------------------||
        // Multicolor icon, only added when the provider describes the feature
        iconMulticolor = new ViewImage2(getContext());
        // A null provider, or a provider without a description, leaves the icon out of the view
        // tree.
        IFeatureDescriptionProvider.FeatureDescription fd = null;
        if (provider != null) {
            fd = provider.getFeatureDescription(FeaturesOnlineAssets.MULTICOLOR);
        }
        if (fd != null) {
            iconMulticolor.setImage(fd.iconRes);
            featureMulticolorIsPresent = true;
            iconMulticolor.setVisibility(GONE);
            addView(iconMulticolor);
        }

        // Text icon, only added when the provider describes the feature
        iconVariableNumbers = new ViewImage2(getContext());
        IFeatureDescriptionProvider.FeatureDescription fd2 = null;
        if (provider != null) {
            fd2 = provider.getFeatureDescription(FeaturesOnlineAssets.INITIAL_TEXT);
        }
        if (fd2 != null) {
            iconVariableNumbers.setImage(fd2.iconRes);
            featureVariableNumbersIsPresent = true;
            iconVariableNumbers.setVisibility(GONE);
            addView(iconVariableNumbers);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //-- Feature --------------------------------------||
        final int fw = getMeasuredWidth() / 6;
        iconMulticolor.measure(
                MeasureSpec.makeMeasureSpec(fw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fw, MeasureSpec.EXACTLY));
        iconVariableNumbers.measure(
                MeasureSpec.makeMeasureSpec(fw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fw, MeasureSpec.EXACTLY));
    }


    /**
     * <pre>
     * Positions the feature icons at the bottom right corner. The multicolor icon is placed left of the
     * text icon when that one is visible.
     * </pre>
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);


        {


            {
                //*************************************************************** variable numbers
                iconVariableNumbers.layout(getMeasuredWidth() - iconVariableNumbers.getMeasuredWidth() - mMarginImage /
                                                                                                         2,//left
                                           getMeasuredHeight() - (int) (1f * iconMulticolor.getMeasuredHeight()),//top
                                           getMeasuredWidth() - mMarginImage / 2,//right
                                           getMeasuredHeight() - (int) (0f * iconMulticolor.getMeasuredHeight())//bottom
                );
            }


            // The multicolor icon moves left by the text icon's width only when the text icon is
            // visible, so the two never overlap.
            if (iconVariableNumbers.getVisibility() == VISIBLE) {
                //*************************************************************** multicolor
                iconMulticolor.layout(
                        getMeasuredWidth() - iconMulticolor.getMeasuredWidth() - iconVariableNumbers.getMeasuredWidth() -
                        mMarginImage / 2,//left
                        getMeasuredHeight() - (int) (1f * iconMulticolor.getMeasuredHeight()),//top
                        getMeasuredWidth() - iconVariableNumbers.getMeasuredWidth() - mMarginImage / 2,//right
                        getMeasuredHeight() - (int) (0f * iconMulticolor.getMeasuredHeight())//bottom
                );


            } else {
                //*************************************************************** multicolor
                iconMulticolor.layout(
                        getMeasuredWidth() - iconMulticolor.getMeasuredWidth() - mMarginImage / 2,//left
                        getMeasuredHeight() - (int) (1f * iconMulticolor.getMeasuredHeight()),//top
                        getMeasuredWidth() - mMarginImage / 2,//right
                        getMeasuredHeight() - (int) (0f * iconMulticolor.getMeasuredHeight())//bottom
                );
            }
        }
    }


    //-- Feature --------------------------------------||
    @Override
    public void setSelected(boolean selected) {
        // Selecting the tile would otherwise pass the selected state to the icons as children.
        super.setSelected(selected);
        // the feature icons always stay unselected
        if (iconMulticolor != null) {
            iconMulticolor.setSelected(false);
        }
        if (iconVariableNumbers != null) {
            iconVariableNumbers.setSelected(false);
        }
    }


    /**
     * Showing has no effect unless the provider described the feature.
     */
    public void setMulticolor(boolean b) {
        if (b && featureMulticolorIsPresent) {
            iconMulticolor.setVisibility(View.VISIBLE);
        } else {
            iconMulticolor.setVisibility(View.GONE);
        }

    }

    public void setVariableNumbers(boolean b) {
        if (b && featureVariableNumbersIsPresent) {
            iconVariableNumbers.setVisibility(View.VISIBLE);
        } else {
            iconVariableNumbers.setVisibility(View.GONE);
        }
    }


    /**
     * Whether we have to load an image at all - for example when you use it only for selection
     *
     * @return whether to add a background image or not
     */
    @Override
    protected boolean drawBackground() {
        return false;
    }

    /**
     * No mask is used for this tile.
     */
    @Override
    protected boolean useMask() {
        return false;
    }
}
