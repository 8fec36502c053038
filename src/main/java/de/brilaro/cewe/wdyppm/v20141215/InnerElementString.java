/*
 * Wraps one string as the text of a value element for the reflective XML serializer. Equality and
 * hash follow the wrapped string, and a null string is handled too.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.Text;

/**
 * An element holding one text value.
 */
@Root(name = "value")
public class InnerElementString {
    @Text
    private String value;

    public InnerElementString() {
    }

    public InnerElementString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InnerElementString && java.util.Objects.equals(value, ((InnerElementString) o).value);
    }

    @Override
    public int hashCode() {
        // Null hashes to 0, like Objects.hashCode, so two wrappers of null are equal and hash
        // alike; toString returns the raw value, which may be null.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
