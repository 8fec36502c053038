/*
 * Wraps one int as element text and is the base of DeliveryType and InputSource, which only add
 * their own element names.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "inner_element_int")
public class InnerElementInt implements java.io.Serializable {

    @Text
    protected int value;

    public InnerElementInt() {
    }

    public InnerElementInt(int value) {
        this.value = value;
    }

    /**
     * Equality uses instanceof, so a DeliveryType and an InputSource that both hold 5 are equal;
     * hashCode returns the value itself, here 5.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof InnerElementInt && value == ((InnerElementInt) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
