/*
 * Checkbox with an optional info icon at the right edge, vertically aligned with the checkbox.
 * Passing a listener to setInfoButtonListener shows the icon and places the checkbox to its left;
 * passing null hides the icon and clears those layout rules. Each check change runs the
 * checked-change action and clears the error; setError paints the whole row red or transparent.
 * setEnabled only affects the checkbox.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import de.brilaro.android.views.RippleUtil;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;

public class CheckboxWithInfoButton extends RelativeLayout implements ICheckBox, IErrorSettable
{

    private Runnable mCheckedChangedAction;
    private CheckBox mCheckBox;
    private AppCompatImageView mInfoButton;

    public CheckboxWithInfoButton(Context context)
    {
        this(context, null);
    }

    public CheckboxWithInfoButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CheckboxWithInfoButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        // Generated IDs are needed because RelativeLayout rules refer to sibling views by ID.
        int checkBoxId = Compat.generateViewId();
        int infoButtonId = Compat.generateViewId();
        mCheckBox = new AppCompatCheckBox(context);
        mCheckBox.setId(checkBoxId);
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mCheckedChangedAction != null) mCheckedChangedAction.run();
            setError(null);
        });
        // Starts with no layout rules, because the info button is hidden until a listener is set.
        addView(mCheckBox, generateCheckboxParams(0));

        mInfoButton = new AppCompatImageView(context);

        ImageViewCompat.setImageTintList(mInfoButton, getResources().getColorStateList(R.color.black_90percent_opaque));

        int minClickSize = (int) context.getResources().getDimension(R.dimen.minClickSize);
        //ensure to content a bit smaller than our minimum size for clickable items
        int maxContentSize = minClickSize - (int) context.getResources().getDimension(R.dimen.defaultPadding);
        // Keeps the icon smaller than the click area. Example: minClickSize 48 and defaultPadding
        // 16 give 32, and min(32, 32) = 32; defaultPadding 8 gives 40, capped at 48 * 2 / 3 = 32.
        maxContentSize = Math.min(maxContentSize, minClickSize * 2 / 3);
        mInfoButton.setImageDrawable(UtilDrawable.getSizedDrawable(getContext(), R.drawable.ico_info, maxContentSize));

        // Centers the icon in a square of at least minClickSize; with 48 and 32 the padding is (48
        // - 32) / 2 = 8 on each side.
        int minPadding = (minClickSize - maxContentSize) / 2;
        mInfoButton.setPadding(minPadding, minPadding, minPadding, minPadding);
        mInfoButton.setScaleType(ImageView.ScaleType.CENTER);
        mInfoButton.setBackgroundDrawable(RippleUtil.getAdaptiveRippleDrawable(context, context.getResources().getColor(R.color.black_90percent_opaque)));
        mInfoButton.setAdjustViewBounds(true);
        mInfoButton.setId(infoButtonId);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Aligning top and bottom to the checkbox gives the button the checkbox's row height, and
        // the CENTER scale type centers the icon within it.
        params.addRule(RelativeLayout.ALIGN_TOP, checkBoxId);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, checkBoxId);
        addView(mInfoButton, params);
        mInfoButton.setVisibility(GONE);
    }

    /**
     * super.setEnabled is not called, so the container and the info button keep their enabled
     * state.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        mCheckBox.setEnabled(enabled);
    }

    public void setCheckedChangedAction(Runnable checkedChangedAction)
    {
        mCheckedChangedAction = checkedChangedAction;
    }

    public void setHint(CharSequence hint)
    {
        mCheckBox.setHint(hint);

    }

    private LayoutParams generateCheckboxParams(int infoButtonId)
    {

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // An ID of 0 means there is no info button: no rules are added and the checkbox keeps
        // RelativeLayout's default placement.
        if (infoButtonId != 0)
        {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.LEFT_OF, infoButtonId);
        }
        return params;
    }

    public void setInfoButtonListener(OnClickListener listener)
    {
        mInfoButton.setOnClickListener(listener);
        mInfoButton.setVisibility(listener != null ? VISIBLE : GONE);
        // New parameters replace the old ones on each call, so removing the listener also removes
        // the LEFT_OF rule.
        mCheckBox.setLayoutParams(generateCheckboxParams(listener != null ? mInfoButton.getId() : 0));
    }

    @Override
    public void setError(CharSequence errorReference)
    {
        if (errorReference != null)
        {
            // Semi-transparent red, alpha 150 of 255, over the whole row including the info
            // button.
            setBackgroundColor(Color.argb(150, 255, 51, 51));
        }
        else
        {
            setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        }
    }

    @Override
    public void setChecked(boolean isChecked)
    {
        mCheckBox.setChecked(isChecked);
    }

    @Override
    public boolean isChecked()
    {
        return mCheckBox.isChecked();
    }
}
