/*
 * Holds a dialog whose only content is a wheel spinner, and keeps the adapter given to the spinner
 * so that preselection can look items up in it. Callers set an adapter and a listener, then use
 * getDialog to show or dismiss it. Preselection is posted to the spinner, so it runs after the
 * current code finishes, against whatever adapter is set by then.
 */
package de.brilaro.cewe.applib.core.ui.views.wheelspinner;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.views.MVW_Wheelspinner;
import de.brilaro.android.views.MVW_Wheelspinner.OnItemClickedListener;
import de.brilaro.cewe.applib.core.R;

public class DialogWheelSpinner<T> {

    private DialogContent mDialog;
    private MVW_Wheelspinner mWheelSpinner;
    private Adapter mAdapter;

    public DialogWheelSpinner(Context ctx) {
        mWheelSpinner = new MVW_Wheelspinner(ctx);
        mDialog = Dlg.buildContent(ctx)
                .setTitle(TextRes.from(R.string.message_title_hint))
                .setContent(mWheelSpinner)
                .create();

    }

    public DialogContent getDialog() {
        return mDialog;
    }

    public void setAdapter(AdapterArray<T> adapter) {
        mAdapter = adapter;
        mWheelSpinner.setAdapter(mAdapter);
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mWheelSpinner.setAdapter(adapter);
    }

    public void setListenerWheelspinner(OnItemClickedListener listener) {
        mWheelSpinner.setOnItemClickedListener(listener);
    }

    public void setPreSelected(final T object) {
        mWheelSpinner.post(new Runnable() {
            @Override
            public void run() {
                // The lookup happens inside the posted runnable, so an adapter set right after
                // setPreSelected is still the one searched.
                mWheelSpinner.selectChildBy(mAdapter, indexOf(object));
            }
        });
    }

    private int indexOf(T object) {
        // Linear search using each item's equals; the first match wins, and -1 comes back when
        // nothing matches.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).equals(object)) {
                return i;
            }
        }
        return -1;
    }

    public void setPreSelected(final int position) {
        mWheelSpinner.post(new Runnable() {
            @Override
            public void run() {
                mWheelSpinner.selectChildBy(mAdapter, position);
            }
        });
    }

    public MVW_Wheelspinner getWheelspinner() {
        return mWheelSpinner;
    }
}
