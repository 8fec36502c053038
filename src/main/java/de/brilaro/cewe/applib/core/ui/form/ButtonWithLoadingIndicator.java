/*
 * Row made of a loading indicator to the left of a raised button inflated from a layout.
 * setViewState maps each of three states to an enabled flag and indicator visibility. Disabling
 * swaps in a dimmed copy of the button's own background. Text and click listeners are forwarded to
 * the inner button, not handled by the container.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.R;

public class ButtonWithLoadingIndicator extends LinearLayout
{
    Button mButton;
    ViewPleaseWait mLoadingIndicator;
    Drawable mDefaultBackground;
    Drawable mDisabledBackground;

    public ButtonWithLoadingIndicator(Context context)
    {
        super(context);
        init(context);
    }

    public ButtonWithLoadingIndicator(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ButtonWithLoadingIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        setOrientation(HORIZONTAL);

        int dp2 = UIProperties.dipToPix(2);
        // A 40 dp by 40 dp indicator that stays hidden until the DISABLED_LOADING state is set.
        mLoadingIndicator = new ViewPleaseWait(context, UIProperties.dipToPix(40), UIProperties.dipToPix(40),
                13);
        mLoadingIndicator.setVisibility(GONE);
        mLoadingIndicator.setPadding(dp2, dp2, dp2, dp2);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = UIProperties.GetMargin();
        addView(mLoadingIndicator, params);

        // Inflated with this as parent but not attached, so the layout parameters from the XML are
        // built for this LinearLayout before addView adds it.
        mButton = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, this, false);
        addView(mButton);


        mDefaultBackground = mButton.getBackground();
        // newDrawable().mutate() makes an independent copy, so the color filter below does not
        // also tint the default background, which shares the same constant state.
        mDisabledBackground = mDefaultBackground.getConstantState().newDrawable().mutate();
        // MULTIPLY darkens the background by the disabled text color, giving the greyed look used
        // in the disabled states.
        mDisabledBackground.setColorFilter(getContext().getResources().getColor(R.color.text_color_disabled), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // super.setEnabled affects only the container, so the button, its background and the
        // indicator are updated explicitly.
        super.setEnabled(enabled);
        if (enabled)
        {
            mButton.setBackground(mDefaultBackground);
        }
        else
        {
            mButton.setBackground(mDisabledBackground);
        }
        mButton.setEnabled(enabled);
        mLoadingIndicator.setEnabled(enabled);
    }

    public void setText(String text)
    {
        mButton.setText(text);
    }

    public void setText(int id)
    {
        mButton.setText(id);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener)
    {
        // Clicks land on the inner button, so the listener goes there; the container itself never
        // receives one.
        mButton.setOnClickListener(listener);
    }

    public void setViewState(ViewState state)
    {
        // state must not be null, since a switch on a null enum throws NullPointerException.
        switch (state)
        {
            case ENABLED:
                setEnabled(true);
                mLoadingIndicator.setVisibility(GONE);
                break;
            case DISABLED_LOADING:
                setEnabled(false);
                mLoadingIndicator.setVisibility(VISIBLE);
                break;
            case DISABLED:
                setEnabled(false);
                mLoadingIndicator.setVisibility(GONE);
                break;
        }
    }

    public enum ViewState
    {
        ENABLED, DISABLED_LOADING, DISABLED
    }
}
