/*
 * Wrapper for a list of properties, each entry written under property. OrderPosition and
 * OrderPositionPart both use it, and a new instance has a null list until setProperties is called.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "order_position_properties")
public class OrderPositionProperties implements java.io.Serializable {

    @ElementList(entry = "property", order = 1)
    protected List<OrderPositionProperty> properties;


    public List<OrderPositionProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<OrderPositionProperty> properties) {
        this.properties = properties;
    }

}
