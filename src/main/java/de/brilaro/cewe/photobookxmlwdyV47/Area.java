/*
 * Serializer-mapped rectangle of a layout area, with position, size and rotation as XML
 * attributes.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * An area of a layout (mm, rotation in degrees).
 */
@Root(name = "area")
public class Area implements Serializable {
    /**
     * The boxed Float fields hold null until they are set or deserialized, so callers must check
     * for null before unboxing.
     */
    @Attribute
    private Float left;

    @Attribute
    private Float top;

    @Attribute
    private Float width;

    @Attribute
    private Float height;

    /**
     * An Integer, so rotation can hold whole degrees only.
     */
    @Attribute
    private Integer rotation;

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

    public Integer getRotation() {
        return rotation;
    }

    public void setRotation(Integer rotation) {
        this.rotation = rotation;
    }

}
