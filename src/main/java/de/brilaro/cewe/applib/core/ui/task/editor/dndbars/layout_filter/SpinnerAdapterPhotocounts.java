/*
 * Turns a list of integer image counts into spinner rows, each showing a localized label in a
 * ViewDesignStylePhotocountDropdownItem. getItem maps a count to its text, getDropDownView puts
 * that text into a new or reused row, and getView shows the same row for the closed spinner.
 * Counts of zero or more get a plural-formatted number, -2 and -1 get fixed labels, and any other
 * negative value throws. The list is read directly on every call.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import de.brilaro.cewe.applib.core.R;

import java.util.List;

public class SpinnerAdapterPhotocounts implements SpinnerAdapter {

    /**
     * Used only to look up the strings and plurals for each label.
     */
    Context mContext;
    List<Integer> mCounts;

    public SpinnerAdapterPhotocounts(Context context, List<Integer> list) {

        super();
        mCounts = list;
        mContext = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // The cast relies on convertView being a row made by this adapter, which holds because
        // there is a single view type.
        ViewDesignStylePhotocountDropdownItem view = (ViewDesignStylePhotocountDropdownItem) convertView;

        if (view == null) {
            view = new ViewDesignStylePhotocountDropdownItem(parent.getContext());
        }

        String photocount = getItem(position);

        view.setText("" + photocount);

        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {

        return mCounts.size();
    }

    @Override
    public String getItem(int position) {

        // Auto-unboxing, so a null element in the list throws a NullPointerException here.
        int photocount = mCounts.get(position);

        if (photocount >= 0) {
            // For a count of 3 the plural form for quantity 3 is chosen, and String.format puts 3
            // into it.
            return String.format(mContext.getResources().getQuantityString(R.plurals.layout_filter_image_count_x, photocount), photocount);
        } else {

            // -2: any image count
            if (photocount == -2) {
                return mContext.getResources().getString(R.string.layout_filter_any_image_count);
            }

            // -1: image count matching the page
            if (photocount == -1) {
                return mContext.getResources().getString(R.string.editor_layout_imagecount_matching);
            }

        }

        // Reached only for negative counts other than -1 and -2, such as -3.
        throw new IllegalStateException("negative count");
    }

    @Override
    public long getItemId(int position) {

        // The id is simply the position, which is why ids count as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {

        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View dv = getDropDownView(position, convertView, parent);
        // The closed spinner shows the same row as the dropdown, but with any minimum height
        // removed.
        dv.setMinimumHeight(0);
        return dv;
    }

    @Override
    public int getItemViewType(int position) {

        return 0;
    }

    @Override
    public int getViewTypeCount() {

        return 1;
    }

    @Override
    public boolean isEmpty() {

        return mCounts.size() == 0;
    }

    public List<Integer> getCounts() {

        return mCounts;
    }
}
