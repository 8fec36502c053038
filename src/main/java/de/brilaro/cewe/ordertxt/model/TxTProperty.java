/*
 * Order-text property with an immutable group and name and a replaceable value, converted
 * one-to-one into an OrderPositionProperty.
 */
package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionProperty;

/**
 * A property of the order text (a group, name and value); no group is group 0.
 */
public class TxTProperty {
    private final Integer propertyGroup;
    private final String name;
    /**
     * The only mutable field; group and name are fixed at construction.
     */
    private String value;

    public TxTProperty(Integer propertyGroup, String name, String value) {
        this.propertyGroup = propertyGroup;
        this.name = name;
        this.value = value;
    }

    public Integer getPropertyGroup() {
        return propertyGroup;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public OrderPositionProperty asOrderPositionProperty() {
        // A null group is sent as 0; for example, (null, "x", "y") becomes group 0 with name "x"
        // and value "y".
        return new OrderPositionProperty(propertyGroup == null ? 0 : propertyGroup, name, value);
    }
}
