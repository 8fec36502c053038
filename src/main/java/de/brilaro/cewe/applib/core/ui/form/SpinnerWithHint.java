/*
 * Form field that puts a hint label, a Spinner and an initially hidden error label in one vertical
 * column. Adapter, selection and item-selected listener calls go straight to the inner Spinner,
 * and setError switches the error label on and off in the same way as EditTextWithHint.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.brilaro.cewe.applib.core.R;

public class SpinnerWithHint extends LinearLayout implements IErrorSettable {


    /**
     * Assigned only in the constructor, so every delegating method acts on the Spinner that is
     * displayed.
     */
    private Spinner mSpinner;
    private TextView mHintText;
    private TextView mErrorText;


    public SpinnerWithHint(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);


        mHintText = new TextView(context);
        mHintText.setTextColor(context.getResources().getColor(R.color.text_color_standard_hint));
        mHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        mSpinner = new Spinner(context);

        mErrorText = new TextView(context);
        mErrorText.setTextColor(ContextCompat.getColor(getContext(), R.color.error_text));
        mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mErrorText.setVisibility(View.GONE);


        this.addView(mHintText);
        this.addView(mSpinner);
        this.addView(mErrorText);
    }


    /**
     * Unlike EditTextWithHint, the label shows the hint at once, whatever the selection.
     */
    public void setHint(final CharSequence s) {
        mHintText.setText(s);
    }


    public void setHint(final int pResId) {
        mHintText.setText(pResId);
    }


    public SpinnerAdapter getAdapter() {
        return mSpinner.getAdapter();
    }


    public void setSelection(int pPosition) {
        mSpinner.setSelection(pPosition);
    }


    public void setAdapter(SpinnerAdapter adapter) {
        mSpinner.setAdapter(adapter);
    }


    /**
     * The listener receives the inner Spinner as its AdapterView, not this layout.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener pHookFromField) {
        mSpinner.setOnItemSelectedListener(pHookFromField);
    }


    /**
     * With no adapter or no items, Spinner reports AdapterView.INVALID_POSITION here and
     * getSelectedItem returns null.
     */
    public int getSelectedItemPosition() {
        return mSpinner.getSelectedItemPosition();
    }


    public Object getSelectedItem() {
        return mSpinner.getSelectedItem();
    }


    /**
     * null hides the error label and clears it; any non-null text, even an empty one, makes it
     * visible.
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
}
