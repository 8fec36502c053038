/*
 * Model adapter over a list of countries: a row's caption is the country name, and the selected
 * entry is kept as an index into the list.
 */
package de.brilaro.cewe.applib.core.ui.views.wheelspinner;

import de.brilaro.cewe.applib.core.ui.views.wheelspinner.ViewWheelspinnerPicker.IModelAdapter;
import de.brilaro.cewe.xtci.model.Country;

import java.util.List;

public class ModelAdapterCountries implements IModelAdapter<Country> {

    private List<Country> mCountries;
    private int mSelectedPosition;

    public ModelAdapterCountries(int selectedPosition, List<Country> countries) {
        mCountries = countries;
        mSelectedPosition = selectedPosition;
    }

    @Override
    public Country getItem(int position) {
        return mCountries.get(position);
    }

    @Override
    public int getCount() {
        return mCountries.size();
    }

    @Override
    public Country getSelectedItem() {
        // The index from the constructor is not checked, so an out-of-range start position makes
        // this throw until a valid selection is set.
        return mCountries.get(mSelectedPosition);
    }

    @Override
    public String getModelCaption(Country item) {
        return item.getName();
    }

    @Override
    public int setSelectedItem(Country item) {
        int indexOf = mCountries.indexOf(item);
        // A country not in the list leaves the old selection in place, while the -1 still goes
        // back to the caller.
        if (indexOf != -1) {
            mSelectedPosition = indexOf;
        }
        return indexOf;
    }

    public Country getCountryByISO(String id) {
        // Linear scan comparing ids with equals; returns the first match, or null when no id
        // matches.
        for (int i = 0; i < mCountries.size(); i++) {
            boolean equals = mCountries.get(i).getId().equals(id);
            if (equals) {
                return mCountries.get(i);
            }
        }
        return null;
    }

}
