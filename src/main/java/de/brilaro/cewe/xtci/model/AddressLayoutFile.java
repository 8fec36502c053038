/*
 * Holds a java.io.File given to the constructor. The field has no serializer annotation.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "address_layout_file")
public class AddressLayoutFile implements java.io.Serializable {

    /**
     * No setter exists, so the file can be set only through the constructor. After the no-argument
     * constructor it stays null.
     */
    private java.io.File file;

    public AddressLayoutFile() {
    }

    public AddressLayoutFile(java.io.File file) {
        this.file = file;
    }

    public java.io.File getFile() {
        return file;
    }

}
