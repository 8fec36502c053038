package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address;

import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.model.Address;

import java.io.IOException;

/**
 * This class allows to merge the separate pieces of a layoutable address into a flat address.
 * The whole process is driven by layouts, provided at runtime.
 */
public class UtilAddress {

    public static String makeFlatAddress(final AddressLayoutProvider addressLayoutProvider,
                                         final Address address,
                                         final AddressType addressType,
                                         final int keyaccount) throws IOException, InterruptedException {

        // The layout is chosen by address type, the address's ISO country and the key account, so
        // one address can flatten differently per type.
        Layout layout = addressLayoutProvider.getAddressLayout(addressType.getId(), address.getIsoCountry(),
                keyaccount);

        StringBuilder sb = new StringBuilder();
        AddressFieldMappings mappings = AddressFieldMappings.get();

        // Rows are joined with newlines and fields within a row with one space; e.g. rows [A B]
        // and [C] give "A B\nC".
        for (Layout.Row row : layout.getRows()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            Character separator = null;
            for (Field field : row.getFields()) {
                if (separator != null) {
                    sb.append(separator);
                }
                // Set after the first field so the separator only goes between fields, never
                // before the first one.
                separator = ' ';

                AddressFieldMappings.Mapping mappedField = mappings.getMappingByLayoutField(field.getName());
                // The separator has already been appended, so an unmapped field still leaves a
                // space; two unmapped neighbours produce double spaces.
                if (mappedField.xtciAccessor == null) {
                    //TODO missing mapping to xtci address
                    // ignore the field completely
                } else {
                    try {
                        // Reads the mapped field reflectively; a null value appends nothing.
                        String value = (String) mappedField.xtciAccessor.get(address);
                        if (value != null) {
                            sb.append(value);
                        }
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return sb.toString();
    }

}
