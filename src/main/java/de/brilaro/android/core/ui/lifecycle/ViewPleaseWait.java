package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;

/**
 * A simple ViewGroup which is helpful for long running ui tasks.
 *
 */
public class ViewPleaseWait extends RelativeLayout {
    private static final boolean ANDROID_CONFORM = true;

    //The Text View containing text or percentage
    TextView mDescriptionText = null;

    //the progress bar object containing the spinner
    ProgressBar mProgressBar = null;

    //A custom colour may be set
    Integer mCustomProgressbarColor = null;

    /**
     * Create an instance with the default LayoutParams:
     * W:         WRAP_CONTENT
     * H:         WRAP_CONTENT
     * Alignment: CENTER_IN_PARENT
     */
    public ViewPleaseWait(Context context) {
        super(context);
        init(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_IN_PARENT, null);
    }

    /**
     * Create an instance with custom parameters.
     *
     * @param context
     * @param width   As in a UI Property
     * @param height  As in UI Property
     * @param rule    See RelativeLayout.CENTER_IN_PARENT and stuff
     */
    public ViewPleaseWait(Context context, int width, int height, int rule) {
        super(context);
        init(width, height, rule, null);
    }

    /**
     * Create an instance with the default LayoutParams:
     * W:         WRAP_CONTENT
     * H:         WRAP_CONTENT
     * Alignment: CENTER_IN_PARENT
     *
     * @param context
     * @param progressBarColor Null to use the default color
     */
    public ViewPleaseWait(Context context, Integer progressBarColor) {
        super(context);
        init(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_IN_PARENT, progressBarColor);
    }


    private void init(int w, int h, int rule, Integer color) {
        mProgressBar = new ProgressBar(getContext());
        // A fixed id is needed because the description label is laid out BELOW this view by id. It
        // only has to be unique among this layout's children.
        mProgressBar.setId(123);
        LayoutParams params = new LayoutParams(w, h);
        // The rule applies to the spinner alone. The label then follows it through its BELOW rule.
        params.addRule(rule);
        addView(mProgressBar, params);

        mCustomProgressbarColor = color;
        if (mCustomProgressbarColor != null) {
            final int c = mCustomProgressbarColor;
            // SRC_IN tints the spinner's drawable with the given color while keeping its shape.
            mProgressBar.getIndeterminateDrawable().setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * @param text Text for the label.
     */
    public void setText(final CharSequence text) {
        // Views may only be touched on the main thread, so callers can use this from any thread.
        main.runNow(() -> {
            createTextFieldIfNeeded();
            mDescriptionText.setText(text);
            invalidate();
        });

    }

    /**
     * Set progress as a fraction between 0 and 1, shown as percentage. Setting a negative value removes the label.
     *
     * @param progress
     */
    public void setProgress(final float progress) {
        main.runNow(() -> {
            // The label is created first even for a negative value. That way the removal below
            // always has a view to remove.
            createTextFieldIfNeeded();
            if (progress >= 0) {
                // The value is truncated, not rounded. For example, 0.999 shows as "99%" and 1.5
                // shows as "150%".
                mDescriptionText.setText((int) (progress * 100f) + "%");
            } else {
                removeView(mDescriptionText);
                // Reset to null so that a later setText or setProgress builds a new label.
                mDescriptionText = null;
            }
            invalidate();
        });

    }

    /**
     * Utility method to easily set the color of the text field.
     *
     * @param color as 0xAARRGGBB
     */
    public void setTextColor(final int color) {
        // The label is not created here. Calling this before setText or a non-negative
        // setProgress, or after a negative progress, finds no label and has no effect.
        main.runNow(() -> {
            if (mDescriptionText != null) {
                mDescriptionText.setTextColor(color);
            }
        });
    }



    private void createTextFieldIfNeeded() {
        if (mDescriptionText == null) {
            mDescriptionText = new TextView(this.getContext());
            if (null != mCustomProgressbarColor) {
                // The label text uses the same custom color as the spinner, when one was given.
                mDescriptionText.setTextColor(mCustomProgressbarColor);
            }
            mDescriptionText.setPadding(UIProperties.GetPadding(), UIProperties.dipToPix(10), UIProperties.GetPadding(), UIProperties.GetPadding());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, UIProperties.GetMargin(), 0, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Places the label under the spinner, with the margin above adding space between them.
            params.addRule(RelativeLayout.BELOW, this.mProgressBar.getId());
            addView(mDescriptionText, params);
        }
    }
}
