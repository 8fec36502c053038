/*
 * Form field that stacks a small hint label, an edit text and a hidden error label, all full
 * width. The edit text has no key listener, so it accepts no typing and works as a tappable
 * display field. setOnClickListener sends both taps and focus gain to the same listener. The label
 * above shows the stored hint only after setText(String) has put non-empty text in the field.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class EditTextWithHint extends LinearLayout implements IErrorSettable {

    protected AppCompatEditText mMainEditText;
    protected AppCompatTextView mHintText;
    private AppCompatTextView mErrorText;
    /**
     * Holds the hint until setText(String) receives non-empty text; setHint(CharSequence) alone
     * does not display it.
     */
    private CharSequence mHintString = "";


    public EditTextWithHint(final Context pContext) {
        super(pContext);
        setOrientation(LinearLayout.VERTICAL);

        int pixSmallPadding = UIProperties.dipToPix(3);
        int pixLargePadding = UIProperties.dipToPix(12);

        mHintText = new AppCompatTextView(pContext);
        mHintText.setTextColor(pContext.getResources().getColor(R.color.text_color_standard_hint));
        mHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mHintText.setPadding(pixSmallPadding, 0, 0, 0);

        mMainEditText = new AppCompatEditText(pContext);
        mMainEditText.setTextColor(pContext.getResources().getColor(R.color.textBlack));
        mMainEditText.setPadding(pixSmallPadding, pixSmallPadding, pixSmallPadding, pixLargePadding);
        mMainEditText.setKeyListener(null);

        mErrorText = new AppCompatTextView(pContext);
        mErrorText.setTextColor(0xfff4511e);
        mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mErrorText.setVisibility(View.GONE);
        mErrorText.setPadding(pixSmallPadding, 0, 0, 0);


        addView(mHintText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mMainEditText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mErrorText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }


    /**
     * The listener is also set on the edit text, which would otherwise take the taps itself.
     * Gaining focus counts as a click too, so reaching the field by focus navigation also fires
     * the listener. With null, both the tap and the focus paths do nothing.
     */
    @Override
    public void setOnClickListener(@Nullable final OnClickListener pOnClickListener) {
        super.setOnClickListener(pOnClickListener);

        mMainEditText.setOnClickListener(pOnClickListener);
        mMainEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && pOnClickListener != null) {
                pOnClickListener.onClick(mMainEditText);
            }
        });
    }


    public void setHint(final CharSequence s) {
        mHintString = s;
    }


    /**
     * Sets the edit text's own hint, which appears inside the empty field, unlike setHint, which
     * targets the label above.
     */
    protected void setSecondaryHint(final int pResID) {
        mMainEditText.setHint(pResID);
    }


    /**
     * Unlike setHint(CharSequence), this writes to the label at once and leaves mHintString
     * unchanged, so a later setText(String) replaces it with the stored string or with "".
     */
    public void setHint(final int pResId) {
        mHintText.setText(pResId);
    }


    public void setTextColor(final int pColor) {
        mMainEditText.setTextColor(pColor);
    }


    /**
     * For example, after setHint("Street"), setText("Main St") shows "Street" above the field, and
     * setText(null) or setText("") clears the label.
     */
    public void setText(final String pText) {
        if (pText == null || pText.isEmpty()) {
            mHintText.setText("");
        } else {
            mHintText.setText(mHintString);
        }

        mMainEditText.setText(pText);
    }


    public void setMinEms(final int pMinEms) {
        mMainEditText.setMinEms(pMinEms);
    }


    public void setMaxEms(final int pMaxEms) {
        mMainEditText.setMaxEms(pMaxEms);
    }


    /**
     * These overloads leave the hint label as it is.
     */
    public void setText(final int pResId) {
        mMainEditText.setText(pResId);
    }


    public void setText(final Spanned pTextToBeSet) {
        mMainEditText.setText(pTextToBeSet);
    }


    public void setTextSize(final int pTextSize) {
        mMainEditText.setTextSize(pTextSize);
    }


    /**
     * null hides the error label and clears its text; any non-null value, even an empty one, makes
     * it visible.
     */
    @Override
    public void setError(final CharSequence pError) {
        if (pError != null) {
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setText(pError);
        } else {
            mErrorText.setVisibility(View.GONE);
            mErrorText.setText(null);
        }
    }


    /**
     * Returns plain text and drops any spans set through setText(Spanned).
     */
    public String getText() {
        return mMainEditText.getText().toString();
    }
}
