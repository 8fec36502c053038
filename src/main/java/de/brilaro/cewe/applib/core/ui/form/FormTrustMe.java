/*
 * Wraps the form_trustme layout in a vertical LinearLayout and exposes only its cb_trustme check
 * box, whose checked state is read by isTrusted and written by setCheckedTrustme.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;

public class FormTrustMe extends LinearLayout {

    private CheckBox mCbTrustme;
    private View mTrustmeData;


    public FormTrustMe(final Context pContext) {
        super(pContext);

        removeAllViews();
        setOrientation(LinearLayout.VERTICAL);

        // Inflated without a parent, so layout attributes on the inflated root are not applied.
        mTrustmeData = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.form_trustme, null);

        mCbTrustme = (CheckBox) mTrustmeData.findViewById(R.id.cb_trustme);

        addView(mTrustmeData);
    }


    public boolean isTrusted() {
        return mCbTrustme.isChecked();
    }


    public void setCheckedTrustme(boolean pSelected) {
        mCbTrustme.setChecked(pSelected);
    }
}
