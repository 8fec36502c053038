/*
 * Wraps the shipment_methods element as a list of ShipmentMethod entries, one per shipment_method
 * child, keeping their list order.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "shipment_methods")
public class ShipmentMethods implements java.io.Serializable {

    @ElementList(entry = "shipment_method", order = 1)
    protected List<ShipmentMethod> methods;


    public List<ShipmentMethod> getMethods() {
        return methods;
    }

    public void setMethods(List<ShipmentMethod> methods) {
        this.methods = methods;
    }

}
