/*
 * Parses its text as HTML off the main thread and also manages an enabled/disabled pair of text
 * colors. setText clears the view, runs WDYHtml.fromHtml with a CustomTagHandler on a worker
 * thread in this view's own ThreadGroup, then hands the Spanned to the main thread through the
 * overridden post. There it is set with the mMeasuring flag raised. That flag, along with edit
 * mode, makes setText apply text directly instead of starting another parse. setEnabled swaps
 * between the remembered int colors unless a ColorStateList was set last.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.core.concurrent.ThreadUtils;

public class HtmlTextView extends AppCompatTextView {

    protected ThreadGroup mThreads;

    /**
     * Holds the thread returned by ThreadUtils.switchThread and is passed back to it on the next
     * setText call.
     */
    protected Thread mThread;

    protected Integer mEnabledTextColor;
    protected Integer mDisabledTextColor;

    /**
     * Set by setTextColor(ColorStateList) and cleared by setTextColor(int). While true, setEnabled
     * leaves the colors alone.
     */
    boolean mUsingColorStateList;
    boolean mMeasuring = false;

    public HtmlTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), "HtmlTextView");

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HtmlTextView, defStyleAttr, 0);
        try {
            if(a.hasValue(R.styleable.HtmlTextView_disabledTextColor)) {
                // Only set when the attribute is present, so null means that no disabled color is
                // applied.
                mDisabledTextColor = a.getColor(R.styleable.HtmlTextView_disabledTextColor,0);
            }
        }
        finally {
            a.recycle();
        }

    }

    public HtmlTextView(Context context) {
        this(context,null);
    }

    public HtmlTextView(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text that TextView sets while measuring is applied directly, because the flag sends
        // setText down the synchronous path.
        mMeasuring = true;
        try {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        } finally {
            mMeasuring = false;
        }
    }

    @Override
    public synchronized void setText(CharSequence rawText, BufferType type) {
        // In edit mode the raw text is shown unparsed.
        if (mMeasuring || isInEditMode()) {
            super.setText(rawText, type);
            return;
        }

        // The view shows empty text until the background parse delivers its result.
        super.setText("", type);

        // parse the HTML in the background and apply the result on the main thread
        mThread = ThreadUtils.switchThread(mThreads, mThread, () -> {

            final Spanned spanned;

            // A null text gives a null Spanned, which is then set like any other result.
            if(rawText != null) {
                spanned = WDYHtml.fromHtml(rawText.toString(), 63,
                        null, new CustomTagHandler());
            }
            else {
                    spanned = null;
            }
            
            post(() -> {
                // The flag makes any setText re-entered during this update apply directly rather
                // than start a new parse.
                mMeasuring = true;
                try {
                    super.setText(spanned, BufferType.SPANNABLE);
                    // A layout pass is requested because the parsed spans can change the text's
                    // size.
                    requestLayout();
                } finally {
                    mMeasuring = false;
                }
            });

        });
    }

    @Override
    public boolean post(Runnable r) {
        // Runs the runnable through main.runLater whether or not the view is attached, and always
        // reports success.
        main.runLater(r);
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // When a ColorStateList is active, enabled-state colors come from it and these int colors
        // are ignored.
        if(!mUsingColorStateList) {
            if (enabled && mEnabledTextColor != null) {
                super.setTextColor(mEnabledTextColor);
            }

            if (!enabled && mDisabledTextColor != null) {
                super.setTextColor(mDisabledTextColor);
            }
        }
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
        mUsingColorStateList = true;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // The int color is remembered as the enabled color, so setEnabled(true) can restore it
        // after a disabled color was shown.
        mEnabledTextColor = color;
        mUsingColorStateList = false;
    }

    public Integer getDisabledTextColor() {
        return mDisabledTextColor;
    }

    /**
     * The new color is not applied right away. It takes effect on the next setEnabled(false).
     */
    public void setDisabledTextColor(Integer disabledTextColor) {
        mDisabledTextColor = disabledTextColor;
    }
}
