/*
 * Wraps one string as element text and is the base of Doi; many response fields in this package
 * hold their text through it.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "inner_element_string")
public class InnerElementString implements java.io.Serializable {

    @Text
    protected String value;

    public InnerElementString() {
    }

    public InnerElementString(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets two null values match, and hashCode gives 0 for null so that it
        // agrees with this.
        return o instanceof InnerElementString && java.util.Objects.equals(value, ((InnerElementString) o).value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * Returns the raw value, so it yields null, not the text "null", when the value is unset.
     */
    @Override
    public String toString() {
        return value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
