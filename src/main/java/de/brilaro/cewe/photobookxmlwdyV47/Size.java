/*
 * Serializer-mapped width and height attributes; as boxed Floats, either can be null until set.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Usable size of an album page in mm.
 */
@Root(name = "usablesize")
public class Size implements Serializable {
    @Attribute
    private Float width;

    @Attribute
    private Float height;

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

}
