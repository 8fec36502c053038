/*
 * Renders an accordion header from an inflated layout holding an icon, a headline and top and
 * bottom separators, and switches its look when the accordion reports a selection change. The
 * selected state uses one text color and icon, and the deselected state another; callers supply
 * the icons and the headline through setters. Until selectionStateChanged is first called, the
 * header shows the deselected text color together with the icon given to setSelectedIcon.
 */
package de.brilaro.cewe.applib.print.view.accordion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.cewe.applib.print.R;

public class ViewDFMChoiceHeader extends FrameLayout implements ViewAccordion.Selectable {
    private AppCompatImageView mIcon;
    private TextView mHeadline;

    private int mSelectedColor;
    private int mDeselectedColor;

    private int mSelectedIconRes;
    private int mDeselectedIconRes;

    private View mTopSeperator;
    private View mBottomSeperator;

    public ViewDFMChoiceHeader(@NonNull Context context) {
        super(context);
        init();
    }

    public ViewDFMChoiceHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewDFMChoiceHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor: it reads both colors, inflates the layout without a parent and
     * adds it as a child, so the views found below belong to this header.
     */
    public void init() {
        mSelectedColor = getContext().getResources().getColor(R.color.black_90percent_opaque);
        mDeselectedColor = getContext().getResources().getColor(R.color.href);
        View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.dfm_assistant_header, null);

        mIcon = inflatedView.findViewById(R.id.icon);
        mHeadline = inflatedView.findViewById(R.id.headline);

        mTopSeperator = inflatedView.findViewById(R.id.top_seperator);
        mBottomSeperator = inflatedView.findViewById(R.id.bottom_seperator);

        addView(inflatedView);

        // The headline starts in the deselected color, and the icon is left as the layout or
        // setSelectedIcon sets it.
        mHeadline.setTextColor(mDeselectedColor);
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    public void setTopSeperatorVisibility(int visibilty) {
        mTopSeperator.setVisibility(visibilty);
    }

    public void setBottomSeperatorVisibility(int visibilty) {
        mBottomSeperator.setVisibility(visibilty);
    }

    /**
     * Also shows this icon right away, unlike setDeselectedIconRes, which only stores its value.
     */
    public void setSelectedIcon(int iconRes) {
        mSelectedIconRes = iconRes;
        mIcon.setImageResource(iconRes);
    }

    public void setDeselectedIconRes(int deselectedIconRes) {
        mDeselectedIconRes = deselectedIconRes;
    }

    public void setHeadline(int headlineRes) {
        mHeadline.setText(headlineRes);
    }

    @Override
    public void selectionStateChanged(boolean isSelected) {
        // Both icon ids stay 0 until their setters run, so the setters should be called before the
        // first selection change.
        int iconColor = isSelected ? mSelectedColor : mDeselectedColor;
        int iconRes = isSelected ? mSelectedIconRes : mDeselectedIconRes;
        mHeadline.setTextColor(iconColor);
        mIcon.setImageResource(iconRes);
    }
}
