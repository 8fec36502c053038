/*
 * Lists the form field identifiers known to the form model, each bound to the string name used in
 * layout definitions. A map built once at class loading resolves those strings back to constants.
 */
package de.brilaro.cewe.applib.core.ui.form.model;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public enum FieldName {
    UNKNOWN(""),
    SALUTATION("salutation"),
    FIRSTNAME("firstname"),
    MIDDLENAME("middle_name"),
    LASTNAME("lastname"),
    COMPANY("company"),
    STREET("street"),
    CITY_PART("city_part"),
    ZIP("zip"),
    CITY("city"),
    COUNTRY("country"),
    PACKSTATION("packstation"),
    POSTNUMBER("postnumber"),
    HNO_ADDITIONAL("house_no_additional"),
    PHONE_NUMBER("phone_number"),
    MOBILE_PHONE("mobile_phone"),
    COMPANY_TAX_NO("company_tax_no"),
    COMPANY_REGISTER_NO("company_register_no"),
    HOUSE_NO("house_no"),
    STATE_PROVINCE("state_province"),
    PRIVATE_TAX_NO("private_tax_no"),
    AREA("area"),
    NEWSLETTER("newsletter"),
    LOGIN("login"),
    PASSWORD("password"),
    CONFIRM_PASSWORD("password1"),
    BIRTHDATE("birthdate"),
    STORE_PICKER("last_location_id"),
    AGE_CHECK("age_check"),
    DATA_PROTECTION("data_protection"),
    COUPON_CODE("coupon_code");

    public final String uniqueName;

    FieldName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    @Override
    public String toString() {
        // The static map uses this value as its key, so changing a uniqueName changes which
        // strings of() accepts.
        return this.uniqueName;
    }

    /**
     * Declared above the static block because static initializers run in text order, and the block
     * expects the map to exist.
     */
    private static final Map<String, FieldName> stringToEnum = new HashMap<>();
    static {
        for(FieldName f : values())
            stringToEnum.put(f.toString(), f);
    }

    @NonNull
    public static FieldName of(String s) {
        // Any string with no match, including null, yields UNKNOWN, so callers never receive null.
        FieldName f = stringToEnum.get(s);
        return f == null ? UNKNOWN : f;
    }
}
