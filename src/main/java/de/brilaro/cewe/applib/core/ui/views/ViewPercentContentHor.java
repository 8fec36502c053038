/*
 * Places one content view in a horizontal LinearLayout between two empty spacer views, using
 * layout weights so the content takes a fraction of the width. The fraction and the row gravity
 * come from ContentParams, chosen by the orientation of the current configuration.
 * onConfigurationChanged rebuilds all three LayoutParams and the gravity, so rotating the device
 * re-splits the width.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class ViewPercentContentHor extends LinearLayout {
    private ContentParams mContentParams;

    /**
     * Spacer views to the left and right of the content.
     */
    private View mGuideLeft;
    private View mContent;
    private View mGuideRight;

    /**
     * Width fraction and gravity for each orientation; the defaults give 80% width in landscape
     * and full width in portrait.
     */
    public static class ContentParams {
        public float widthPercentLandscape = 0.8f;
        public float widthPercentPortrait = 1f;

        public int gravityLandscape = Gravity.CENTER_VERTICAL;
        public int gravityPortrait = Gravity.TOP;
    }

    public ViewPercentContentHor(Context context, View content, ContentParams contentParams) {
        super(context);

        this.mContentParams = contentParams;

        setOrientation(HORIZONTAL);
        setGravity(getContentGravity());
        mGuideLeft = new View(context);
        mContent = content;
        mGuideRight = new View(context);

        addView(mGuideLeft, generateGuideLayoutParams());
        addView(mContent, generateContentLayoutParams());
        addView(mGuideRight, generateGuideLayoutParams());
    }

    private void updateLayout() {
        mGuideLeft.setLayoutParams(generateGuideLayoutParams());
        mContent.setLayoutParams(generateContentLayoutParams());
        mGuideRight.setLayoutParams(generateGuideLayoutParams());
        setGravity(getContentGravity());
    }

    private LayoutParams generateGuideLayoutParams() {
        // Each child gets a base width of 2 px plus a weighted share of the remaining space.
        return new LayoutParams(2, LayoutParams.WRAP_CONTENT, getGuideWeight());
    }

    private LayoutParams generateContentLayoutParams() {
        return new LayoutParams(2, LayoutParams.WRAP_CONTENT, getContentWeight());
    }

    private float getGuideWeight() {
        // The spacers split the rest equally: a landscape weight of 0.8 gives each 0.1, and a
        // portrait weight of 1 gives each 0, so the content fills the row.
        return ((1f - getContentWeight()) / 2f);
    }

    private float getContentWeight() {
        float weight;
        // Orientation is read from the context's resources each time this is called, not cached.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            weight = mContentParams.widthPercentLandscape;
        } else {
            weight = mContentParams.widthPercentPortrait;
        }
        return weight;
    }

    private int getContentGravity() {
        int gravity;
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gravity = mContentParams.gravityLandscape;
        } else {
            gravity = mContentParams.gravityPortrait;
        }
        return gravity;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied after super so the values for the new orientation take effect.
        updateLayout();
    }
}
