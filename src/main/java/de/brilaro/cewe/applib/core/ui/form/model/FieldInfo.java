/*
 * Wraps one field of an address layout with a name that is unique within that layout, and turns
 * the field's string attributes into typed form rules and display texts. The static factories
 * compute the unique name by counting earlier fields of the same name. FieldName.of then maps that
 * unique name to the constant that drives label formatting and error messages. Text lookups go
 * through the UIController's string resources and its Android context.
 */
package de.brilaro.cewe.applib.core.ui.form.model;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.TimedCacheTerms;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.collections.Collections;

import java.util.List;

import std.annotations.NotInMain;

public class FieldInfo {
    private UIController mController;
    private Field mField;
    private String mUniqueName;


    public static FieldInfo ofLayoutField(UIController mUIController, Layout l, Field field) {
        String uniqueName = determineUniqueNameInLayout(l, field);
        return new FieldInfo(mUIController, field, uniqueName);
    }

    public static List<FieldInfo> listFromLayoutRow(UIController mUIController, Layout.Row row, Layout l, boolean skipUnknown) {
        List<Field> fields = row.getFields();
        // Each field scans the layout again from the start, so a row of n fields in a layout of m
        // fields costs up to n times m comparisons.
        List<FieldInfo> ret = Collections.map(fields, (field) -> {
            String uniqueName = FieldInfo.determineUniqueNameInLayout(l, field);
            return new FieldInfo(mUIController, field, uniqueName);
        });
        if(skipUnknown){
            // Suffixed names such as "street1" also resolve to UNKNOWN, so repeated fields are
            // dropped here too.
            ret = Collections.filter(ret, (f)-> f.getFieldName() != FieldName.UNKNOWN);
        }
        return ret;
    }


    public FieldInfo(UIController mUIController, Field field, String uniqueName) {
        mController = mUIController;
        mField = field;
        mUniqueName = uniqueName;
    }

    @SuppressWarnings("NumberEquality")
    protected static String determineUniqueNameInLayout(Layout layout, Field field) {
        int occurrence = 0;

        //determine occurence of field in the layout
        outer:
        for (Layout.Row r : layout.getRows()) {
            for (Field f : r.getFields()) {
                if (f == field) { // check same instance
                    break outer;
                }
                if (f.getName().equals(field.getName())) { // check with same name
                    occurrence++;
                }
            }
        }


        return String.format("%s%s", field.getName(), occurrence == 0 ? "" : (occurrence + ""));
    }


    public float getWeight() {
        return mField.getWidthAsFloat();
    }


    public String getUniqueName() {
        return mUniqueName;
    }


    public FieldName getFieldName() {
        // Resolved again on each call from the unique name, so a suffixed name yields UNKNOWN.
        return FieldName.of(mUniqueName);
    }

    public Field getFieldDefinition() {
        return mField;
    }

    public String[] getFieldValues() {
        String s = mController.getStringResourceByName(getFieldDefinition().getValues());
        // Splits on a literal pipe, so "a|b|c" gives three entries. String.split drops trailing
        // empty entries.
        return s.split("\\|");
    }

    public int getMinVisibleLength() {
        // A missing attribute means 0. Text that is present but not numeric throws
        // NumberFormatException.
        if (mField.getMinVisibleLength() == null) {
            return 0;
        }
        return Integer.parseInt(mField.getMinVisibleLength().trim());
    }

    public int getMinLength() {
        if (mField.getMinLength() == null) {
            // -1 signals that the attribute is absent, and the same holds in getMaxLength.
            return -1;
        }
        return Integer.parseInt(mField.getMinLength().trim());
    }

    public int getMaxLength() {
        if (mField.getMaxLength() == null) {
            return -1;
        }
        return Integer.parseInt(mField.getMaxLength().trim());
    }

    public String getPattern() {
        if (mField.getPattern() == null) {
            return null;
        }
        return mField.getPattern().trim();
    }

    public boolean isMandatory() {
        if (mField.getMandatory() == null) {
            return false;
        }
        // Any text other than "true", in any letter case, yields false.
        return Boolean.parseBoolean(mField.getMandatory());
    }

    @NotInMain
    public String getLabel() {
        if (mField.getLabel_mps() == null) {
            return null;
        }

        String ret = mController.getStringResourceByName(mField.getLabel_mps());

        // Only the AGE_CHECK label is used as a format string. For example, a label "at least %d
        // years" with a minimum age of 18 becomes "at least 18 years".
        switch (FieldName.of(getUniqueName())) {
            case AGE_CHECK: {
                int age =TimedCacheTerms.getMinimumAge(mController, mController.getCEWE().getModule(CWMXTCIService.class).getXTCI());
                ret = String.format(ret, age);
                break;
            }
        }
        return ret;
    }

    @NotInMain
    public String getMandatoryErrorMessage() {
        Context ctx = mController.getContext();
        // Known fields get dedicated messages. Every other field gets a generic message built from
        // getLabel, which can be null when the field has no label resource.
        switch (FieldName.of(getUniqueName())) {
            case FIRSTNAME:
                return ctx.getString(R.string.form_address_enter_firstname);
            case LASTNAME:
                return ctx.getString(R.string.form_address_enter_lastname);
            case STREET:
                return ctx.getString(R.string.form_address_enter_street);
            case CITY_PART:
                return ctx.getString(R.string.form_address_enter_city_part);
            case ZIP:
                return ctx.getString(R.string.form_address_enter_postcode);
            case CITY:
                return ctx.getString(R.string.form_address_enter_city);
            case BIRTHDATE:
                return ctx.getString(R.string.form_address_enter_birthdate);
            case STORE_PICKER:
                return ctx.getString(R.string.form_register_pick_a_store);
            case AGE_CHECK: {
                int age = TimedCacheTerms.getMinimumAge(mController, mController.getCEWE().getModule(CWMXTCIService.class).getXTCI());
                return ctx.getString(R.string.error_min_age_not_accepted, age);
            }
            case DATA_PROTECTION: {
                return ctx.getString(R.string.error_privacy_policy_not_accepted);
            }
            default: {
                return ctx.getString(R.string.form_error_required_field, getLabel());
            }
        }
    }
}
