/*
 * Holds the addresses sent back in a user update response: one Addresses object read from the
 * addresses element, null when not set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "user_update_response_content")
public class UserUpdateResponseContent implements java.io.Serializable {

    @Element(name = "addresses", order = 1)
    protected Addresses addresses;


    public Addresses getAddresses() {
        return addresses;
    }

    public void setAddresses(Addresses addresses) {
        this.addresses = addresses;
    }

}
