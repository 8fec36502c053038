package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.OperationNotSupportedException;

/**
 * Markup for this area comes from the chosen address through an AddressMarkupGenerator. Direct
 * markup editing is meant to be rejected.
 */
public interface AreaHtmlWithAddress extends AreaHtml {

    /**
     * Returns the address selected for this field.
     *
     * @return
     */
    Address getAddress();

    /**
     * Returns true if invalid address check is suspended.
     *
     * @return
     */
    boolean isPlaceholderAddress();

    void setPlaceholderAddress(boolean val);

    /**
     * Sets the address for this address field, using the given generator to create the markup.
     *
     * @param address
     */
    void setAddress(Address address, AddressMarkupGenerator generator);

    /**
     * Overwritten, because no modifications may be allowed.
     *
     * @param html
     * @throws de.brilaro.core.lang.OperationNotSupportedException
     */
    void setMarkup(String html) throws OperationNotSupportedException;

    /**
     * Called back with the area being modified, so it can read that area's state and build the
     * matching markup.
     */
    interface AddressMarkupGenerator {
        /**
         * Creates the markup with a suitable address.
         *
         * @param areaToModify
         * @return
         */
        String createMarkup(AreaHtmlWithAddress areaToModify);
    }
}
