/*
 * Declares an HTML area that also holds an address and a placeholder flag for it, and a callback
 * type that turns such an area into a markup string when an address is set.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.OperationNotSupportedException;

/**
 * Variant of AreaHtml which has an address field.
 */
public interface AreaHtmlWithAddress extends AreaHtml {
    Address getAddress();

    boolean isPlaceholderAddress();

    void setAddress(Address address, AddressMarkupGenerator dynMarkupGenerator);

    @Override
    void setMarkup(String s) throws OperationNotSupportedException;

    void setPlaceholderAddress(boolean b);

    public interface AddressMarkupGenerator {
        String createMarkup(AreaHtmlWithAddress area);
    }

}
