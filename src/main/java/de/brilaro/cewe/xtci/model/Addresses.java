/*
 * A list of Address entries, plus three linear lookups. Each lookup returns the first match in
 * list order, and returns null when the list is null or nothing matches.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "addresses")
public class Addresses implements java.io.Serializable {

    @ElementList(entry = "address", order = 1)
    protected List<Address> addresses;

    /**
     * The address with the given number, or null.
     */
    public Address getById(Long id) {
        // A null list or a null id goes straight to the null result.
        if (addresses != null && id != null) {
            for (Address a : addresses) {
                // Compares with Long.equals, so the id 5L matches an address whose id is 5L, while
                // an address with a null id never matches.
                if (id.equals(a.getId())) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * The first address of the type, or null.
     *
     * @param typeId the id of an {@link de.brilaro.cewe.xtci.enums.AddressEnums.Type} ("billing", "shipping")
     */
    public Address getByType(String typeId) {
        // Finds the first address whose resolved type id equals typeId. With "shipping" and a list
        // of a billing address then a shipping address, it returns the second.
        if (addresses != null && typeId != null) {
            for (Address a : addresses) {
                // Calls getAddressType twice per address, and skips any address whose type text
                // does not resolve.
                if (a.getAddressType() != null && typeId.equals(a.getAddressType().getId())) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * `no` is a primitive int that defaults to 0, so getByNo(0) also matches an address that never
     * had a number set.
     */
    public Address getByNo(int no) {
        if (addresses != null) {
            for (Address a : addresses) {
                if (a.getNo() == no) {
                    return a;
                }
            }
        }
        return null;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

}
