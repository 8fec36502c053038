package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A Spinner that shows a hint instead of the selected entry until the user can make a selection.
 * Use {@link #createArrayAdapter(List, String)} to build an adapter that displays the hint.
 */
public class HintSpinner<E> extends Spinner {

    /**
     * Until this is true the collapsed view shows only the hint, and selections are not forwarded.
     */
    private boolean mUserCanMakeSelection;


    public HintSpinner(final Context pContext) {
        super(pContext);
    }


    public void setUserCanMakeSelection(boolean pUserCanMakeSelection) {
        mUserCanMakeSelection = pUserCanMakeSelection;
    }


    public ArrayAdapter<String> createArrayAdapter(List<String> pSpinnerElements, final String pHint) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(),
                android.R.layout.simple_spinner_item,
                pSpinnerElements) {
            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // The hint is shown only in the collapsed view. Dropdown rows use getDropDownView
                // and keep their text.
                if (!mUserCanMakeSelection) {
                    ((TextView) v.findViewById(android.R.id.text1)).setText("");
                    ((TextView) v.findViewById(android.R.id.text1)).setHint(pHint);
                }

                return v;
            }

        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }


    /**
     * Wraps the given listener: selections are only forwarded once the user can make a selection.
     * Before that, a selection with a view while the spinner is enabled only enables user selection.
     */
    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener pListener) {
        // Null is passed straight through, so no wrapper is left behind calling into a missing
        // listener.
        if (pListener == null) {
            super.setOnItemSelectedListener(pListener);
        } else {
            super.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> pAdapterView, View pView, int pI, long pL) {
                    if (mUserCanMakeSelection) {
                        pListener.onItemSelected(pAdapterView, pView, pI, pL);
                    } else {
                        // This selection is not forwarded, it only enables later ones
                        if (pView != null && isEnabled()) {
                            mUserCanMakeSelection = true;
                        }
                    }
                }


                @Override
                public void onNothingSelected(AdapterView<?> pAdapterView) {
                    // Nothing-selected is always forwarded, even before user selection is enabled.
                    pListener.onNothingSelected(pAdapterView);
                }
            });
        }
    }


}
