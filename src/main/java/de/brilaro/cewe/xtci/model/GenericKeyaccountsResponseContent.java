/*
 * Holds the keyaccount entries of a keyaccounts response as a list of Keyaccount; the getter
 * returns the stored list, which is null until setKeyaccounts runs.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "generic_keyaccounts_response_content")
public class GenericKeyaccountsResponseContent implements java.io.Serializable {

    @ElementList(entry = "keyaccount", order = 1)
    protected List<Keyaccount> keyaccounts;


    public List<Keyaccount> getKeyaccounts() {
        return keyaccounts;
    }

    public void setKeyaccounts(List<Keyaccount> keyaccounts) {
        this.keyaccounts = keyaccounts;
    }

}
