package de.brilaro.cewe.applib.core.ui.form;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Path;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilSpanned;

/**
 * Checkbox beside a text whose hint is turned into clickable link text. Tapping a link runs the
 * link action, and tapping other parts of the text toggles the checkbox. Each check change runs
 * the checked-change action and clears the error background. shake moves the inner layout sideways
 * three times along a path. Padding set on this view is applied to the inner layout.
 */
public class CheckBoxWithLinkText extends FrameLayout implements IErrorSettable, ICheckBox
{
    private CheckBox mCheckBox;
    private TextView mTextView;
    private LinearLayout mLayout;
    private Runnable mCheckedChangedAction;
    private Runnable mLinkClickedAction;

    /**
     * Built on the first shake call and reused afterwards, so its path keeps the layout position
     * captured at that first call.
     */
    private ObjectAnimator shakeAnimator;

    public CheckBoxWithLinkText(Context context)
    {
        this(context, null);
    }

    public CheckBoxWithLinkText(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CheckBoxWithLinkText(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        mLayout = new LinearLayout(context);

        mCheckBox = new AppCompatCheckBox(context);
        mCheckBox.setChecked(false);
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Runs for user taps, text taps and setChecked alike, since all of them change the
            // checkbox state.
            if (mCheckedChangedAction != null) mCheckedChangedAction.run();
            setError(null);
        });
        mLayout.addView(mCheckBox);

        mTextView = new AppCompatTextView(context);
        // Link spans use the checkbox's current text color, so links look like the rest of the
        // row.
        mTextView.setLinkTextColor(mCheckBox.getCurrentTextColor());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        mLayout.addView(mTextView, params);
        addView(mLayout);
    }

    public void setHint(CharSequence hint)
    {
        // The two method references are the callbacks for link taps and for taps on plain text.
        Spanned spanned = UtilSpanned.asClickableLinkText(hint, this::onClickedLink, this::onClickedText);
        mTextView.setText(spanned);
        // Without a LinkMovementMethod, clickable spans in a TextView do not receive taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void onClickedLink()
    {
        if (mLinkClickedAction != null)
        {
            mLinkClickedAction.run();
        }
    }

    protected void onClickedText()
    {
        // Toggling fires the checkbox listener, so a text tap also runs the checked-change action
        // and clears the error.
        mCheckBox.setChecked(!mCheckBox.isChecked());
    }

    @Override
    public void setError(CharSequence errorReference)
    {
        // A null reference resets the inner layout's background to transparent; a non-null
        // reference leaves the background as it is.
        if (errorReference == null)
        {
            mLayout.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        // Redirects padding to the inner layout, so the shake animation moves the padded content;
        // this call does not change the frame's own padding.
        mLayout.setPadding(left, top, right, bottom);
    }

    public void shake()
    {
        shake(0);
    }

    public void shake(int startDelay)
    {
        if (shakeAnimator == null)
        {
            // Example: with the layout at x = 0 the path goes 0, 50, -50, 50, -50, 50, -50, 0
            // pixels at a constant y, over 500 ms.
            float fromLeft = mLayout.getX();
            float shiftDistance = 50;
            Path path = new Path();
            path.moveTo(fromLeft, mLayout.getY());
            for (int i = 0; i < 3; i++)
            {
                path.lineTo(fromLeft + shiftDistance, mLayout.getY());
                path.lineTo(fromLeft - shiftDistance, mLayout.getY());
            }
            path.lineTo(fromLeft, mLayout.getY());
            // Animates X and Y together along the path; Y stays constant, so the motion is
            // horizontal only.
            shakeAnimator = ObjectAnimator.ofFloat(mLayout, View.X, View.Y, path);
            shakeAnimator.setDuration(500);
        }
        // The delay is applied on every call, and start() restarts the animation even if it is
        // running.
        shakeAnimator.setStartDelay(startDelay);
        shakeAnimator.start();
    }


    @Override
    public boolean isChecked()
    {
        return mCheckBox.isChecked();
    }

    @Override
    public void setChecked(boolean isChecked)
    {
        mCheckBox.setChecked(isChecked);
    }

    public void setCheckedChangedAction(@Nullable Runnable checkedChangedAction)
    {
        mCheckedChangedAction = checkedChangedAction;
    }

    public void setLinkClickedAction(@Nullable Runnable linkClickedAction)
    {
        mLinkClickedAction = linkClickedAction;
    }
}
