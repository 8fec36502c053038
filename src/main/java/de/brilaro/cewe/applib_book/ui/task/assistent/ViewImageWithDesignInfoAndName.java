/*
 * Adds a centred name label to the design-info image view and fades the whole view in. The view
 * starts fully transparent, and any state callback starts an alpha animation to full opacity over
 * three times the app's animation duration. onMeasure lets the parent measure first, then gives
 * the label the full width spec and a fixed height of two text lines; onLayout places it at the
 * bottom-right corner after the parent has laid out its children. setName decides whether the
 * label takes part in display at all.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;

/**
 * This class is the extension of a viewImageWithDesignInfo.
 * In addition it shows a name on the content.
 */
public class ViewImageWithDesignInfoAndName extends ViewImageWithDesignInfo {

    private TextView mNameField;


    public ViewImageWithDesignInfoAndName(Context context,
                                          IFeatureDescriptionProvider featureDescProvider) {
        super(context, featureDescProvider);

        mNameField = new TextView(context);
        mNameField.setTextColor(getContext().getResources().getColor(R.color.fg_80));
        mNameField.setGravity(android.view.Gravity.CENTER);
        // Hidden until setName receives a non-empty text.
        mNameField.setVisibility(GONE);

        LinearLayout.LayoutParams layoutParamsName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                .WRAP_CONTENT);
        addView(mNameField, layoutParamsName);

        // Invisible until onStateSet starts the fade-in.
        setAlpha(0f);
    }

    @Override
    protected void onStateSet(ViewImage2.State s) {
        // The state value is not inspected; every state callback starts the fade to full opacity.
        animate().alpha(1f).setDuration(3L * UIProperties.GetAnimationDuration()).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //measure the textView height
        int heightTextView = (int) (mNameField.getPaint().getFontMetrics().bottom - mNameField
                .getPaint().getFontMetrics().top);
        // room for two lines of text
        heightTextView *= 2;

        // The height is fixed from font metrics; e.g. bottom minus top of 30 px gives exactly 60
        // px for two lines.
        mNameField.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec
                (heightTextView, View.MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Anchors the label to the bottom-right corner, using this view's measured size rather
        // than the layout arguments.
        mNameField.layout(getMeasuredWidth() - mNameField.getMeasuredWidth(), getMeasuredHeight
                () - mNameField.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * set the name at the contentView
     *
     * @param name text
     */
    public void setName(String name) {
        // Null and empty names both hide the label; the text is still set in either case.
        if (name != null && !name.isEmpty()) {
            mNameField.setVisibility(VISIBLE);
        } else {
            mNameField.setVisibility(GONE);
        }
        mNameField.setText(name);
    }
}
