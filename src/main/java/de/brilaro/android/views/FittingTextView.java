package de.brilaro.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Android's TextView has no option for auto fitting the text to the view's size. This view adds this feature.
 */
public class FittingTextView extends AppCompatTextView {
    /**
     * Holds the font range and the space available to the fitter; its hashCode feeds the refit
     * check in onMeasure.
     */
    private UtilTextMeasure.TextFitParams mTextFitParams = new UtilTextMeasure.TextFitParams();
    private String mOrigText;
    /**
     * Combined hash of the fit parameters and the original text at the last fit, so the costly fit
     * only reruns when one of them changes.
     */
    private int mParamHash = 0;
    /**
     * Values of zero or below mean "take the bound from the MeasureSpec"; setMaxWidth and
     * setMaxHeight put a positive value here.
     */
    private float mUserMaxTextWidth = -1, mUserMaxTextHeight = -1;
    /**
     * mMeasuring tells setText and getText that a call comes from inside onMeasure, so the fitted
     * text does not replace mOrigText.
     */
    private boolean mMeasuring = false, mDoFitting = false, mIsSpannable = false;

    public FittingTextView(Context context) {
        this(context, null);
    }

    public FittingTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FittingTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.FittingTextView);
        // A default of -1 marks the attribute as absent; fitting turns on only if at least one
        // bound is positive.
        float minSize = arr.getDimension(R.styleable.FittingTextView_minSize, -1);
        float maxSize = arr.getDimension(R.styleable.FittingTextView_maxSize, -1);
        float defFontSize = super.getTextSize();
        mDoFitting = minSize > 0 || maxSize > 0;
        if (mDoFitting) {
            mTextFitParams.defFontSize = defFontSize;
            // The range is widened so it always holds the default size, e.g. minSize 20 with a
            // default of 14 gives a minimum of 14.
            mTextFitParams.minFontSize = Math.min(minSize, defFontSize);
            mTextFitParams.maxFontSize = Math.max(defFontSize, maxSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasuring = true;
        try {
            // Spannable text is never fitted, because fitText works on a plain String and would
            // drop the spans.
            if (!mIsSpannable && mDoFitting) {
                // measure and compute available space
                if (mUserMaxTextWidth > 0)
                    mTextFitParams.maxWidth = mUserMaxTextWidth;
                else {
                    int mode = MeasureSpec.getMode(widthMeasureSpec);
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    switch (mode) {
                        case MeasureSpec.EXACTLY:
                        case MeasureSpec.AT_MOST:
                            // Padding is taken off so the fitter only sees the room the text
                            // itself gets, e.g. 300 wide with 16 padding per side gives 268.
                            mTextFitParams.maxWidth = width - this.getPaddingLeft() - this.getPaddingRight();
                            break;
                        case MeasureSpec.UNSPECIFIED:
                            mTextFitParams.maxWidth = 9999f; // Unlimited (probably)
                            break;
                    }
                }
                if (mUserMaxTextHeight > 0)
                    mTextFitParams.maxHeight = mUserMaxTextHeight;
                else {
                    int mode = MeasureSpec.getMode(heightMeasureSpec);
                    int height = MeasureSpec.getSize(heightMeasureSpec);
                    switch (mode) {
                        case MeasureSpec.EXACTLY:
                        case MeasureSpec.AT_MOST:
                            mTextFitParams.maxHeight = height - this.getPaddingTop() - this.getPaddingBottom();
                            break;
                        case MeasureSpec.UNSPECIFIED:
                            mTextFitParams.maxHeight = 9999f; // Unlimited (probably)
                            break;
                    }
                }
                mTextFitParams.paint = this.getPaint();

                // only refit when the text or the fitting parameters changed
                if (mOrigText != null) {
                    // XOR of both hashes; an unequal pair of hashes always refits, while an equal
                    // pair skips the fit.
                    int paramHashCodeTotal = mTextFitParams.hashCode() ^ mOrigText.hashCode();
                    if (mParamHash != paramHashCodeTotal) {
                        UtilTextMeasure.TextFit fit = UtilTextMeasure.fitText(mOrigText.toString(), mTextFitParams);
                        // If there is no fit result, the view falls back to the default font size
                        // and the unchanged text.
                        float textSize = fit != null ? fit.textPaint.getTextSize() : mTextFitParams.defFontSize;
                        if (fit != null) {
                            super.setText(fit.text);
                            // The paint size is set first to a different value, so the setTextSize
                            // below does not see an equal size and skip the relayout.
                            this.getPaint().setTextSize(textSize + 10);
                            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        } else {
                            super.setText(mOrigText);
                            this.getPaint().setTextSize(textSize + 10);
                            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextFitParams.defFontSize);
                        }

                        mParamHash = paramHashCodeTotal;
                    }
                }
                // This runs after the text and size are set, so the measured size uses the fitted
                // values.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                if (!mDoFitting && !mIsSpannable) {

                    // Without fitting, the stored original text is put back each time the view is
                    // measured.
                    this.setText(mOrigText);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }
        } finally {
            mMeasuring = false;
        }
    }

    @Override
    public void setTextSize(float size) {
        // The default for fitting is stored in pixels, and the size is read as dip here.
        mTextFitParams.defFontSize = UIProperties.dipToPix(size);
        super.setTextSize(size);
    }

    /**
     * @see #setFontSize(float, float, float)
     */
    public void setTextSize(float minSize, float size, float maxSize) {
        setFontSize(minSize, size, maxSize);
    }

    /**
     * Makes the TextView "auto-fit" the text. Use this method to set
     * the range of font sizes, instead of setTextSize().
     *
     * @param minSize
     * @param size
     * @param maxSize
     */
    public void setFontSize(float minSize, float size, float maxSize) {
        mDoFitting = true;
        mTextFitParams.minFontSize = UIProperties.dipToPix(minSize);
        mTextFitParams.maxFontSize = UIProperties.dipToPix(maxSize);
        // Goes through setTextSize(float) so the default font size is stored in pixels as well.
        setTextSize(size);
    }

    /**
     * Manually specifies the view's maximal text width. Normally,
     * this view expects that it gets measured with at least one of the
     * MeasureSpecs EXACTLY or AT_MOST. A positive value replaces the
     * width taken from the MeasureSpec.
     * <p>
     * Default: <0 (the width is taken from the MeasureSpec)
     *
     * @param width
     */
    public void setMaxTextWidth(float width) {
        mUserMaxTextWidth = width;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // A Spannable is passed through without being stored in mOrigText, and it turns fitting
        // off until plain text is set again.
        if (text instanceof Spannable) {
            mIsSpannable = true;
            super.setText(text, type);
            return;
        }
        mIsSpannable = false;
        // Text set by onMeasure itself is the fitted version and must not overwrite the original.
        if (!mMeasuring) {
            // A null text is stored as an empty string, as TextView does.
            mOrigText = text != null ? text.toString() : "";
            this.requestLayout();
            this.invalidate();
        }
        super.setText(text, type);
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Only the fitter's truncation is changed; the TextView's own ellipsize setting stays as
        // it is.
        if (mTextFitParams != null)
            mTextFitParams.setTruncateAt(where);
    }

    @Override
    public void setMaxWidth(int maxPixels) {
        // Here the bound is only used for fitting and is not handed to TextView.setMaxWidth.
        mUserMaxTextWidth = maxPixels;
    }

    @Override
    public void setMaxHeight(int maxPixels) {
        mUserMaxTextHeight = maxPixels;
    }

    /**
     * Returns the original text which was set and not the text-view's own
     * (fitted) version, except while measuring.
     */
    @Override
    public CharSequence getText() {
        // Outside of measuring, callers get the text they set and not the shortened or resized
        // version.
        if (mDoFitting && !mIsSpannable) {
            if (!mMeasuring)
                return mOrigText;
            return super.getText();
        }
        return super.getText();
    }
}
