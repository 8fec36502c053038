/*
 * Wraps the list of add-ons under the entry name "addon". The getter hands out the stored list
 * itself, so changes to it show up here.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "add_ons")
public class AddOns implements java.io.Serializable {

    /**
     * Null until setAddOns runs. No empty list is created by default.
     */
    @ElementList(entry = "addon", order = 1)
    protected List<AddOn> addOns;


    public List<AddOn> getAddOns() {
        return addOns;
    }

    public void setAddOns(List<AddOn> addOns) {
        this.addOns = addOns;
    }

}
