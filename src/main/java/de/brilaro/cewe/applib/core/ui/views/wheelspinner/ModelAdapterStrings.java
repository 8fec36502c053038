/*
 * Model adapter over strings that serve as their own captions, with the selection kept as an
 * index. Callers can pass a list or varargs, and can pick the starting entry either by index or by
 * value.
 */
package de.brilaro.cewe.applib.core.ui.views.wheelspinner;

import de.brilaro.cewe.applib.core.ui.views.wheelspinner.ViewWheelspinnerPicker.IModelAdapter;

import java.util.ArrayList;
import java.util.List;

public class ModelAdapterStrings implements IModelAdapter<String> {

    private List<String> mStrings;
    private int mSelectedPosition;

    public ModelAdapterStrings(int selectedPosition, List<String> strings) {
        mStrings = strings;
        mSelectedPosition = selectedPosition;
    }

    /**
     * Copies the varargs into a new list and selects the first entry equal to selected: for "b"
     * with strings "a","b","c" the index is 1, while an absent value falls back to 0.
     */
    public ModelAdapterStrings(String selected, String... strings) {

        mStrings = new ArrayList<String>(strings.length);
        for (String string : strings) {
            mStrings.add(string);
        }

        int indexOf = mStrings.indexOf(selected);
        if (indexOf >= 0) {
            mSelectedPosition = indexOf;
        } else {
            mSelectedPosition = 0;
        }
    }

    /**
     * The index is stored as given; getSelectedItem throws if it lies outside the strings, for
     * example with no strings at all.
     */
    public ModelAdapterStrings(int selectedPosition, String... strings) {

        mStrings = new ArrayList<String>(strings.length);
        for (String string : strings) {
            mStrings.add(string);
        }

        mSelectedPosition = selectedPosition;
    }

    @Override
    public String getItem(int position) {
        return mStrings.get(position);
    }

    @Override
    public int getCount() {
        return mStrings.size();
    }

    @Override
    public String getSelectedItem() {
        return mStrings.get(mSelectedPosition);
    }

    @Override
    public int setSelectedItem(String item) {
        int indexOf = mStrings.indexOf(item);
        // Duplicates resolve to their first occurrence; an unknown string keeps the current
        // selection and returns -1.
        if (indexOf != -1) {
            mSelectedPosition = indexOf;
        }
        return indexOf;
    }

    @Override
    public String getModelCaption(String item) {
        return item;
    }
}
