/*
 * Content view for the start dialog: a message line above one checkbox per data-source id that
 * resolves to a visible source, each checkbox remembering its id. getSelection and setSelection
 * translate between checked boxes and ids, so callers work only with id strings.
 */
package de.brilaro.android.sourcemanager.dslinker;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

class ViewStartScan extends LinearLayout {
    private final TextView mMessage;
    private final List<MyCheckbox> mCheckBoxes;

    public ViewStartScan(Context context, List<String> datasourceIds) {
        super(context);
        setOrientation(VERTICAL);


        mMessage = new TextView(getContext());
        addView(mMessage);

        // my sources all in one with checkbox
        mCheckBoxes = new ArrayList<>();
        for (String aDatasourceId : datasourceIds) {

            Optional<ISourceManager.ISource> sourceManagerDtos = SourceManager.get().guessSourceByDataSourceId(aDatasourceId);
            // Ids without a known source, or whose source is hidden, get no checkbox and so can
            // never be selected.
            if (!sourceManagerDtos.isPresent()) {
                continue;
            }

            if (!sourceManagerDtos.get().isVisible()) {
                continue;
            }

            MyCheckbox myCheckbox = new MyCheckbox(getContext(), aDatasourceId);
            myCheckbox.setText(sourceManagerDtos.get().getResIdName());

            mCheckBoxes.add(myCheckbox);
            addView(myCheckbox);

        }
    }

    public void setMessage(String msg) {
        mMessage.setText(msg);
    }

    /**
     * Returns the checked ids in display order, which follows the order of the ids passed to the
     * constructor.
     */
    public List<String> getSelection() {
        ArrayList<String> selected = new ArrayList<>();
        for (MyCheckbox a : mCheckBoxes) {
            if (a.isChecked()) {
                selected.add(a.getUID());
            }
        }
        return selected;
    }

    /**
     * Clears all boxes first, so the list fully replaces the earlier selection; ids with no
     * checkbox are ignored, and duplicates do no harm.
     */
    public void setSelection(final List<String> ids) {
        // first reset
        for (CheckBox a : mCheckBoxes) {
            a.setChecked(false);
        }

        for (String a : ids) {
            for (MyCheckbox myCheckbox : mCheckBoxes) {
                if (myCheckbox.getUID().equals(a)) {
                    myCheckbox.setChecked(true);
                }
            }
        }
    }

    /**
     * Checkbox that carries the data-source id it stands for.
     */
    private static class MyCheckbox extends CheckBox {
        private final String mUID;

        public MyCheckbox(Context context, String aDatasourceId) {
            super(context);
            mUID = aDatasourceId;
        }

        public String getUID() {
            return mUID;
        }
    }

}
