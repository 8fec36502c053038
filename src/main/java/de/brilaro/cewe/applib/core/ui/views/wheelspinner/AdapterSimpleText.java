/*
 * Wraps an IModelAdapter as a list adapter so each model item shows as one text row: count and
 * items come straight from the model adapter, and getView asks it for the caption. Rows are plain
 * TextViews, created on demand and reused when the list hands one back.
 */
package de.brilaro.cewe.applib.core.ui.views.wheelspinner;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.views.wheelspinner.ViewWheelspinnerPicker.IModelAdapter;

public class AdapterSimpleText<Model> extends BaseAdapter {

    private IModelAdapter<Model> mModelAdapter;

    public AdapterSimpleText(
            IModelAdapter<Model> modelAdapter) {
        mModelAdapter = modelAdapter;

    }

    @Override
    public int getCount() {
        return mModelAdapter.getCount();
    }

    @Override
    public Model getItem(int position) {
        return mModelAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the model's order stays
        // the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView tv = null;

        // Size, gravity and padding are set only on new views; a recycled view already carries
        // them, so only its text is replaced below.
        if (convertView == null) {
            tv = new TextView(parent.getContext());
            tv.setTextSize(18);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            int padding = UIProperties.GetPadding();
            tv.setPadding(0, padding, 0, padding);
        } else {
            tv = (TextView) convertView;
        }

        Model item = getItem(position);
        tv.setText(mModelAdapter.getModelCaption(item));

        return tv;
    }
}
