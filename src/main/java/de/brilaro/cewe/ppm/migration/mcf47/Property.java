/*
 * Serializer-mapped property element whose key and value are XML attributes; either may be null,
 * and toString joins both with '=', so a null value shows as key=null.
 */
package de.brilaro.cewe.ppm.migration.mcf47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * One key/value property of a legacy (MCF 4.7) project.
 */
@Root(name = "property")
public class Property {

    @Attribute
    private String key;

    @Attribute
    private String value;

    public Property() {
        // for the serializer
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
