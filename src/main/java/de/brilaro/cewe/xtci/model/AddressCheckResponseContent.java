/*
 * A wrapper that holds a single Addresses element, which is null until it is set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "address_check_response_content")
public class AddressCheckResponseContent implements java.io.Serializable {

    @Element(name = "addresses", order = 1)
    protected Addresses addresses;


    public Addresses getAddresses() {
        return addresses;
    }

    public void setAddresses(Addresses addresses) {
        this.addresses = addresses;
    }

}
