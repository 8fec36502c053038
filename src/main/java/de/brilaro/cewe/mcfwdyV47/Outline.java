/*
 * Serializer-mapped text outline with a boxed width and a color string, both written as XML
 * attributes.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The text outline of an MCF text: width and color (#AARRGGBB).
 */
@Root(name = "outline")
public class Outline implements Serializable {

    @Attribute
    private Float width;

    @Attribute
    private String color;

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Builds a new instance and copies both fields; Float and String are immutable, so sharing
     * them is enough.
     */
    @Override
    public Outline clone() {
        Outline o = new Outline();
        o.width = width;
        o.color = color;
        return o;
    }
}
