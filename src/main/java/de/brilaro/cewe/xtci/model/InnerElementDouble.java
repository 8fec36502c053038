/*
 * Wraps one double as element text; unlike the int, boolean and string wrappers it keeps Object's
 * identity-based equals and hashCode.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "inner_element_double")
public class InnerElementDouble implements java.io.Serializable {

    @Text
    protected double value;

    public InnerElementDouble() {
    }

    public InnerElementDouble(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

}
