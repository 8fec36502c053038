/*
 * Serializer-mapped surrounding with a display name and a file string, both written as XML
 * attributes and neither checked.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A surrounding (frame/passepartout) image offered for a product.
 */
@Root(name = "surrounding")
public class Surrounding implements Serializable {
    @Attribute
    private String name;

    @Attribute
    private String file;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

}
