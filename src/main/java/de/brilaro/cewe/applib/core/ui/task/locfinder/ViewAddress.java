/*
 * List tile that shows a store's name, flattened address and distance, and keeps its checked state
 * in a ViewAddressModel rather than in the view. setModel fills the texts and applies the model's
 * selection. setChecked, isChecked and toggle read or write the model, so setModel must run before
 * any of them.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.Locale;

public class ViewAddress extends LinearLayout implements Checkable {
    /**
     * Padding on every side, in dip, converted to pixels in the constructor.
     */
    private static final int DIP_PADDING = 8;
    private TextView mName;
    private TextView mAddress;
    private TextView mDistance;

    private ViewAddressModel mModel;

    /**
     * Pairs a store with its selection flag, so the selection stays with the data when the view is
     * given a different model.
     */
    public static final class ViewAddressModel {
        private StoreLocation mStoreLocation;

        private boolean mSelected;

        public ViewAddressModel(StoreLocation storeLocation) {
            mStoreLocation = storeLocation;
        }

        public StoreLocation getStoreLocation() {
            return mStoreLocation;
        }

        /**
         * @return {@code true} if the {@link StoreLocation} is currently selected
         */
        public boolean isSelected() {
            return mSelected;
        }

        /**
         * Mark the {@link StoreLocation} as selected or not
         *
         * @param selected {@code true} if the {@link StoreLocation} has been selected
         */
        public void setSelected(boolean selected) {
            mSelected = selected;
        }
    }

    public ViewAddress(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = UIProperties.dipToPix(DIP_PADDING);
        setPadding(padding, padding, padding, padding);

        // Name and address are stacked in an inner vertical layout, and the distance line is added
        // below it.
        LinearLayout layout = new LinearLayout(context);
        layout.setId(Compat.generateViewId());
        layout.setOrientation(VERTICAL);
        mName = new TextView(context);
        mName.setTextSize(12);
        mName.setTypeface(null, Typeface.BOLD);
        layout.addView(mName);

        mAddress = new TextView(context);
        mAddress.setTextSize(12);
        layout.addView(mAddress);
        addView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        mDistance = new TextView(getContext());
        mDistance.setTextSize(12);
        // The distance is right-aligned under the address block.
        mDistance.setGravity(Gravity.RIGHT);
        addView(mDistance, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        setBackgroundResource(R.drawable.maps_location_tile);
    }

    public void setModel(final ViewAddressModel model) {
        mModel = model;
        mName.setText(model.getStoreLocation().getName().getValue());

        // FLATTEN ADDRESS
        StringBuilder sb = new StringBuilder();
        // Builds the same text as UtilStoreLocation.getFlatAddressFromStore: street, zip on a new
        // line, city after the zip or on a new line, phone last.
        String street = model.getStoreLocation().getStreet().getValue();
        if (street != null) {
            sb.append(street);
        }

        String zip = model.getStoreLocation().getZip().getValue();
        if (zip != null) {
            sb.append("\n");
            sb.append(zip);
        }

        String city = model.getStoreLocation().getCity().getValue();
        if (city != null) {
            if (zip != null) {
                sb.append(" ");
            } else {
                sb.append("\n");
            }
            sb.append(city);
        }

        if (model.getStoreLocation().getPhone() != null && model.getStoreLocation().getPhone().getValue() != null) {
            sb.append("\n");
            sb.append(model.getStoreLocation().getPhone().getValue());
        }

        mAddress.setText(sb);
        // Shows one decimal in the default locale, then " km": a distance of 3.14 becomes "3.1
        // km", or "3,1 km" under a locale with a decimal comma.
        mDistance.setText(String.format("%s km", String.format(Locale.getDefault(), "%.1f", model.getStoreLocation().getDistance().getValue())));
        // Applying the model's flag last keeps the view's selected state in step with the model.
        setChecked(model.isSelected());
    }

    @Override
    public void setChecked(boolean checked) {
        // Writes the model first, then the view's selected state, which isChecked does not read.
        mModel.setSelected(checked);
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return mModel.isSelected();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
