/*
 * Serializer-mapped key/value pair; both parts are plain strings, so any typing of the value is
 * left to the reader.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A default value of a product setting.
 */
@Root(name = "default")
public class ProductDefault implements Serializable {
    @Attribute
    private String key;

    @Attribute
    private String value;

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

}
