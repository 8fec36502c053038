/*
 * Serializer-mapped barcode placement made of a type string and a rectangle, all written as XML
 * attributes.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Placement of the production barcode on the cover (mm).
 */
@Root(name = "barcodes")
public class Barcodes implements Serializable {
    /**
     * Kept as a free-form string; nothing here checks its content.
     */
    @Attribute
    private String type;

    /**
     * Boxed coordinates may be null, so check them before unboxing.
     */
    @Attribute
    private Float left;

    @Attribute
    private Float top;

    @Attribute
    private Float width;

    @Attribute
    private Float height;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Float getLeft() {
        return left;
    }

    public void setLeft(Float left) {
        this.left = left;
    }

    public Float getTop() {
        return top;
    }

    public void setTop(Float top) {
        this.top = top;
    }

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
