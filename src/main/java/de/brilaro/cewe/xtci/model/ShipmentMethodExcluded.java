/*
 * Maps one exclusion rule of a shipment method as a name attribute and an integer value attribute.
 * ShipmentMethod keeps a list of these, read from its excluded children.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "shipment_method_excluded")
public class ShipmentMethodExcluded implements java.io.Serializable {

    @Attribute(name = "name")
    protected String name;

    @Attribute(name = "value")
    protected int value;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
