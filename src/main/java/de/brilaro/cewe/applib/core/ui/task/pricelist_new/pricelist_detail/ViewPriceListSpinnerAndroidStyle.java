/*
 * Builds a vertical stack of rows, each pairing an optional text label with an Android Spinner
 * bound to one AdapterArray, and forwards every spinner selection to one listener.
 * setMultipleAdapters has to run first: it tags each row and its spinner with the adapter's class,
 * and the adapter-based lookups find spinners by matching that tag, while setBackgroundForSpinner
 * and getSpinner address rows by child position, which follows the order of the adapter array.
 * When the caller asks for it, a row stays hidden while its adapter has one item or fewer, and
 * this is checked again on each data change.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.views.MVW_Wheelspinner;
import de.brilaro.cewe.applib.core.R;

public class ViewPriceListSpinnerAndroidStyle extends LinearLayout {
    /**
     * Horizontal padding for the labels: 10 dip converted to pixels once, in the constructor.
     */
    int mPadding;
    /**
     * Gets the row's adapter, the new position and true for each selection; while it is null,
     * selections are dropped.
     */
    MVW_Wheelspinner.OnItemChangedListener mListener;
    /**
     * Overwritten for each row that is built, so it ends up holding the background of the last
     * spinner created.
     */
    Drawable mStandardBackground;
    Context mContext;

    public ViewPriceListSpinnerAndroidStyle(Context context) {
        super(context);
        setOrientation(VERTICAL);
        final float dip = 10f;
        mPadding = UIProperties.dipToPix(dip);
        mContext = context;
    }

    public void setMultipleAdapters(final AdapterArray[] adapters, final String[] labels, final boolean mKeepHiddenAdapterHasToChangeGreaterThatOne) {

        for (int i = 0; i < adapters.length; i++) {
            final AdapterArray adapter = adapters[i];

            final LinearLayout textAndSpinnerLayout = new LinearLayout(getContext());
            textAndSpinnerLayout.setOrientation(HORIZONTAL);
            // The row and its spinner both carry the adapter's class as their tag, and the lookups
            // compare it with equals.
            textAndSpinnerLayout.setTag(adapter.getClass());
            final Spinner spinner = new Spinner(mContext);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long l) {
                    if (mListener != null) {
                        mListener.onItemChanged(adapter, position, true);
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> adapterView) {

                }
            });

            spinner.setAdapter(adapter);
            spinner.setTag(adapter.getClass());

            // hide the row while there is nothing to choose from
            if (mKeepHiddenAdapterHasToChangeGreaterThatOne) {
                // A visibility threshold of two items: an adapter with 1 item hides the row, and
                // one with 2 items shows it.
                if (adapter.getCount() <= 1) {
                    textAndSpinnerLayout.setVisibility(GONE);
                } else {
                    textAndSpinnerLayout.setVisibility(VISIBLE);
                }
                // Applies the same threshold again on onChanged and onInvalidated. The observer is
                // only registered when the flag is set, so without the flag a row stays visible
                // whatever its count.
                spinner.getAdapter().registerDataSetObserver(new DataSetObserver() {
                    void refresh() {
                        if (adapter.getCount() > 1) {
                            textAndSpinnerLayout.setVisibility(VISIBLE);
                        } else {
                            textAndSpinnerLayout.setVisibility(GONE);
                        }
                    }

                    @Override
                    public void onInvalidated() {
                        super.onInvalidated();
                        refresh();
                    }

                    @Override
                    public void onChanged() {
                        super.onChanged();
                        refresh();
                    }
                });
            }
            // Read before setBackgroundForSpinner can replace the spinner's background with a
            // plain colour.
            mStandardBackground = spinner.getBackground();
            // A label is added only for a non-null entry at this index, so a null or shorter
            // labels array leaves those rows with a spinner alone. The label is added before the
            // spinner, which puts it on the left.
            if (labels != null && i < labels.length && labels[i] != null) {
                final TextView labelText = new TextView(getContext());
                labelText.setText(labels[i]);
                labelText.setPadding(mPadding, 0, mPadding, 0);
                // A minimum width of 100 dip keeps short labels from pulling the spinners of
                // different rows out of line.
                labelText.setMinWidth(UIProperties.dipToPix(100f));
                labelText.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
                labelText.setTextSize(ViewPriceListDetails.PRICE_LIST_TEXT_SIZE_SMALL);
                textAndSpinnerLayout.addView(labelText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            textAndSpinnerLayout.addView(spinner, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(textAndSpinnerLayout);
        }

    }

    public Drawable getStandardBackground() {

        // Stays null until setMultipleAdapters has created at least one spinner.
        if (mStandardBackground == null) return null;

        // A new Drawable built from the constant state lets the caller use it without sharing
        // state with the drawable attached to the spinner.
        return mStandardBackground.getConstantState().newDrawable();
    }

    public void setOnItemChangedListener(final MVW_Wheelspinner.OnItemChangedListener listener) {
        mListener = listener;
    }

    /**
     * Searches in two steps: first for the row with the matching tag, then for the spinner inside
     * it, since the label carries no tag. It returns the first match, or 0 when nothing matches,
     * and that 0 looks the same as a real selection of the first item.
     */
    public int getSelectedPositionByAdapter(final AdapterArray adapter) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getTag() != null && getChildAt(i).getTag().equals(adapter.getClass())) {
                final ViewGroup lay = (ViewGroup) getChildAt(i);
                for (int j = 0; j < lay.getChildCount(); j++) {
                    if (lay.getChildAt(j).getTag() != null && lay.getChildAt(j).getTag().equals(adapter.getClass())) {
                        return ((Spinner) lay.getChildAt(j)).getSelectedItemPosition();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Sets the position on every spinner whose tag matches. When nothing matches, nothing happens.
     */
    public void selectChildBy(final AdapterArray adapter, final int position) {

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getTag() != null && getChildAt(i).getTag().equals(adapter.getClass())) {
                final ViewGroup lay = (ViewGroup) getChildAt(i);
                for (int j = 0; j < lay.getChildCount(); j++) {
                    if (lay.getChildAt(j).getTag() != null && lay.getChildAt(j).getTag().equals(adapter.getClass())) {
                        ((Spinner) lay.getChildAt(j)).setSelection(position);
                    }
                }
            }
        }
    }


    /**
     * spinnerIndex is a child position in this layout, so it counts rows. The row and its spinner
     * are coloured together. If the index is out of range, getChildAt returns null and the cast or
     * the call fails.
     */
    public void setBackgroundForSpinner(final int spinnerIndex, final int col) {
        getChildAt(spinnerIndex).setBackgroundColor(col);
        final ViewGroup g = (ViewGroup) getChildAt(spinnerIndex);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof Spinner) {
                g.getChildAt(i).setBackgroundColor(col);
            }
        }
    }

    /**
     * Returns the first Spinner in the row at that position, or null if the row holds none.
     */
    public Spinner getSpinner(final int index) {
        final ViewGroup g = (ViewGroup) getChildAt(index);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof Spinner) {
                return (Spinner) g.getChildAt(i);
            }
        }
        return null;
    }
}
