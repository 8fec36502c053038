/*
 * Builds one padded row of the checkout overview. A vertical column holds a label in link colour,
 * then an optional title, then optional secondary text, and an optional faded icon can be pinned
 * to the top-right corner. The title is always inserted right after the label and secondary text
 * is appended at the end, so replacing either later keeps that order. After each change,
 * setTypeMargin recomputes the label's bottom gap so it only separates the label from visible text
 * below it.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewEntry extends RelativeLayout {
    protected View mType;
    protected ViewGroup mContent;
    private TextView mTitle;
    private TextView  mSubText;

    public ViewEntry(Context context, boolean modifyable, int editId, String type, String title, String subText){
        this(context, modifyable, editId, type, title, subText, false, false);
    }

    public ViewEntry(Context context, boolean modifyable, int editId, String type, String title, String subText, boolean subgray, boolean subgreenCheckmark) {
        super(context);

        setBackgroundColor(context.getResources().getColor(R.color.light_background));
        int defaultMarging = UIProperties.GetMargin();
        int horizontalMargin;


        // Tablets get twice the horizontal padding; the vertical padding stays at one margin.
        if (UIProperties.IsScreenTablet()) {
            horizontalMargin = UIProperties.GetMargin() * 2;
        } else {
            horizontalMargin = UIProperties.GetMargin();
        }

        setPadding(horizontalMargin, defaultMarging, horizontalMargin, defaultMarging);

        // The flag adds an edit icon at 45% opacity, aligned top-right in this RelativeLayout and
        // outside the content column. The max size caps it at 24dp only because adjustViewBounds
        // is enabled, which also keeps its aspect ratio.
        if(subgreenCheckmark){
            ImageView greenCheckmark = new ImageView(context);
            greenCheckmark.setId(24125);
            greenCheckmark.setMaxHeight(UIProperties.dipToPix(24));
            greenCheckmark.setMaxWidth(UIProperties.dipToPix(24));
            greenCheckmark.setAlpha(0.45f);
            greenCheckmark.setImageDrawable(getContext().getResources().getDrawable( R.drawable.ico_common_edit));
            greenCheckmark.setAdjustViewBounds(true);
            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams4.addRule(ALIGN_PARENT_RIGHT);
            layoutParams4.addRule(ALIGN_PARENT_TOP);

            addView(greenCheckmark, layoutParams4);
        }

        mContent = new LinearLayout(getContext());
        ((LinearLayout) mContent).setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParamsContent = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsContent.addRule(ALIGN_PARENT_LEFT);

        addView(mContent, layoutParamsContent);

        mType = new TextView(getContext());
        ((TextView) mType).setText(type);
        ((TextView) mType).setTextColor(getContext().getResources().getColor(R.color.href));
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // setTypeMargin overwrites this at the end of the constructor and sets zero when no title
        // or secondary text follows.
        layoutParams1.bottomMargin = UIProperties.GetMargin();
        mContent.addView(mType, layoutParams1);

        if (title != null) {
            createTitle(title);
        }

        if (subText != null) {
            mSubText = createSubText(subText, subgray);
        }

        setTypeMargin();
    }


    /**
     * A title or secondary text that exists and is not GONE gets one margin below the label.
     * Otherwise the gap is zero, so the row does not end in empty space.
     */
    protected void setTypeMargin(){
        MarginLayoutParams layoutParams = (MarginLayoutParams) mType.getLayoutParams();
        if (mTitle != null && mTitle.getVisibility() != GONE) {
            layoutParams.bottomMargin = UIProperties.GetMargin();
        } else if (mSubText != null && mSubText.getVisibility() != GONE) {
            layoutParams.bottomMargin = UIProperties.GetMargin();
        } else {
            layoutParams.bottomMargin = 0;
        }
        mType.setLayoutParams(layoutParams);
    }

    /**
     * Replaces any existing title with a new view at index 1, directly under the label and above
     * any secondary text. A null title yields a hidden view, so setTypeMargin then drops the gap
     * unless secondary text is visible.
     */
    protected TextView createTitle(String title){
        if (mTitle != null) {
            mContent.removeView(mTitle);
        }
        mTitle = new TextView(getContext());
        mTitle.setText(title);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.bottomMargin = UIProperties.GetMarginMin();
        mContent.addView(mTitle, 1, layoutParams3);
        if (title == null) {
            mTitle.setVisibility(GONE);
        }
        setTypeMargin();
        return mTitle;
    }

    public void setTitle(String title){
        if (mTitle != null) {
            mContent.removeView(mTitle);
        }
        mTitle = createTitle(title);
    }

    /**
     * Appends the secondary text as the last child, in opaque light gray when requested. A null
     * text yields a hidden view that setTypeMargin ignores.
     */
    protected TextView createSubText(String subText, boolean gray){
        TextView textViewSub = new TextView(getContext());
        textViewSub.setText(subText);
        if(gray){
            textViewSub.setTextColor(0xffafafaf);
        }
        mContent.addView(textViewSub);

        if (subText == null) {
            textViewSub.setVisibility(GONE);
        }

        setTypeMargin();
        return textViewSub;
    }

    /**
     * Removes the current secondary text first, because createSubText always appends and would
     * otherwise leave two.
     */
    public void setSubText(String subText, boolean gray){
        if (mSubText != null) {
            mContent.removeView(mSubText);
        }
        mSubText = createSubText(subText, gray);
    }

}
