/*
 * Wrapper that holds the list of parts of an order position, each entry written under part;
 * OrderPosition.initParts sets it up with an empty ArrayList.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "order_position_parts")
public class OrderPositionParts implements java.io.Serializable {

    @ElementList(entry = "part", order = 1)
    protected List<OrderPositionPart> parts;


    public List<OrderPositionPart> getParts() {
        return parts;
    }

    public void setParts(List<OrderPositionPart> parts) {
        this.parts = parts;
    }

}
