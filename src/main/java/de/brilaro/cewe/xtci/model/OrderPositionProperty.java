/*
 * One group, name and value triple attached to an order position or a part. The no-argument
 * constructor leaves group at 0 and name and value null, while the three-argument constructor sets
 * all three. Nothing checks for empty or repeated names.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_position_property")
public class OrderPositionProperty implements java.io.Serializable {

    @Attribute(name = "group")
    protected int group;

    @Attribute(name = "name")
    protected String name;

    @Attribute(name = "value")
    protected String value;

    public OrderPositionProperty() {
    }

    public OrderPositionProperty(int group, String name, String value) {
        this.group = group;
        this.name = name;
        this.value = value;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
