/*
 * Wraps one boolean as element text, with value-based equality so that wrappers can be compared or
 * used as keys.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "inner_element_boolean")
public class InnerElementBoolean implements java.io.Serializable {

    @Text
    protected boolean value;

    public InnerElementBoolean() {
    }

    public InnerElementBoolean(boolean value) {
        this.value = value;
    }

    /**
     * Any InnerElementBoolean, or an instance of a subclass, with the same value counts as equal;
     * hashCode gives 1 for true and 0 for false, which agrees with this.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof InnerElementBoolean && value == ((InnerElementBoolean) o).value;
    }

    @Override
    public int hashCode() {
        return value ? 1 : 0;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

}
