package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

import java.util.List;

/**
 * <p>
 * This {@link ArrayAdapter} sets the height of the items in the {@link Spinner} to {@link UIProperties#GetMinSize()}
 * and a small padding to the left.
 * </p>
 * <p>
 * You have to derive from this class and implement {@link #getStringForItem(Object)}.
 * </p>
 * <p>
 * Set this adapter to your {@link Spinner} like this:
 * </p>
 * <pre>
 * <code>
 * mMySpinner = (Spinner) findViewById(R.id.my_spinner);
 * mMySpinner.setAdapter(new DefaultSpinnerStyleArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, mMyStringsFor(Spinner)) {
 *
 *                  @Override
 *                  protected String getStringForItem(String item) {
 *                          return item;
 *                  }
 *              });
 *          }
 * </code>
 * </pre>
 */
public abstract class DefaultSpinnerStyleArrayAdapter<T> extends ArrayAdapter {

    @SuppressWarnings("unchecked")
    public DefaultSpinnerStyleArrayAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @SuppressWarnings("unchecked")
    public DefaultSpinnerStyleArrayAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getTextView(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = getTextView(position, convertView);
        // Only drop-down rows get the minimum height and vertical centering; the closed spinner
        // view keeps the plain TextView size.
        textView.setMinimumHeight(UIProperties.GetMinSize());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    public T getItem(int position) {
        // Unchecked cast; a list holding objects that are not T fails only where the result is
        // used as T.
        return (T) super.getItem(position);
    }

    /**
     * Reuses convertView when given, so padding and text color are set only on newly created
     * views; a recycled view must already be a TextView or the cast fails.
     */
    private TextView getTextView(int position, View convertView) {
        TextView textView;
        if (convertView == null) {
            textView = new TextView(getContext());
            textView.setPadding(UIProperties.GetPadding(), 0, 0, 0);
            textView.setTextColor(getContext().getResources().getColor(R.color.textBlack));
        } else {
            textView = (TextView) convertView;
        }
        // getStringForItem receives whatever getItem returns, which is nullable, so
        // implementations must handle a null item.
        textView.setText(getStringForItem(getItem(position)));
        return textView;
    }

    protected abstract String getStringForItem(T item);
}
