/*
 * Holds one rectangular area of a layout as read from XML attributes: edges, center, size,
 * rotation, an ordering sequence, a type string and a shrink-to-fit flag. Width and height fall
 * back to edge differences when not stored, and equals and hashCode cover every field, so Layout
 * can compare its area lists by value.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The root name matches the imagearea entries in Layout, but Layout also maps its free text, text
 * and clipart elements onto this same class.
 */
@Root(name = "imagearea")
public class Area implements Serializable {

    @Attribute
    private Integer bottom;

    @Attribute
    private Integer top;

    @Attribute
    private Integer left;

    @Attribute
    private Integer right;

    @Attribute
    private Integer centerX;

    @Attribute
    private Integer centerY;

    @Attribute
    private Integer height;

    @Attribute
    private Integer width;

    /**
     * Primitive, so an absent attribute leaves rotation at 0 rather than null; equals and hashCode
     * compare it directly.
     */
    @Attribute
    private int rotation;

    /**
     * Ordering key read by Layout.getAreasZSorted; Layout.unmarshal assigns one when the attribute
     * is missing.
     */
    @Attribute
    private Long sequence;

    @Attribute
    private String type;

    /**
     * Starts as false but can become null through the setter; getShrinkToFit reads null as false.
     */
    @Attribute
    private Boolean shrinkToFit = false;

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public Integer getBottom() {
        return bottom;
    }

    public void setBottom(final Integer bottom) {
        this.bottom = bottom;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(final Integer top) {
        this.top = top;
    }

    public Integer getLeft() {
        return left;
    }

    public void setLeft(final Integer left) {
        this.left = left;
    }

    public Integer getRight() {
        return right;
    }

    public void setRight(final Integer right) {
        this.right = right;
    }

    public Integer getCenterX() {
        return centerX;
    }

    public void setCenterX(final Integer centerX) {
        this.centerX = centerX;
    }

    public Integer getCenterY() {
        return centerY;
    }

    public void setCenterY(final Integer centerY) {
        this.centerY = centerY;
    }

    /**
     * Without a stored width the result is right minus left, so both edges must be set in that
     * case; left 10 and right 110 give 100. A stored width wins even if it disagrees with the
     * edges.
     */
    public Integer getWidth() {
        if (width == null) {
            return right - left;
        }
        return width;
    }

    public void setWidth(final Integer width) {
        this.width = width;
    }

    /**
     * Same fallback as getWidth: with no stored height, top 20 and bottom 80 give 60, and both
     * edges must be set.
     */
    public Integer getHeight() {
        if (height == null) {
            return bottom - top;
        }
        return height;
    }

    public boolean getShrinkToFit() {
        if (shrinkToFit != null) {
            return shrinkToFit;
        }
        return false;
    }

    public void setShrinkToFit(Boolean shrinkToFit) {
        this.shrinkToFit = shrinkToFit;
    }
    public void setHeight(final Integer height) {
        this.height = height;
    }

    public Integer getRotation() {
        return rotation;
    }

    public void setRotation(final Integer rotation) {
        this.rotation = rotation;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(final Long sequence) {
        this.sequence = sequence;
    }

    /**
     * Compares stored fields only, not the derived size, so an area with width 100 differs from
     * one with edges 10 and 110 and no width.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Area area = (Area) o;

        if (bottom != null ? !bottom.equals(area.bottom) : area.bottom != null) return false;
        if (top != null ? !top.equals(area.top) : area.top != null) return false;
        if (left != null ? !left.equals(area.left) : area.left != null) return false;
        if (right != null ? !right.equals(area.right) : area.right != null) return false;
        if (centerX != null ? !centerX.equals(area.centerX) : area.centerX != null) return false;
        if (centerY != null ? !centerY.equals(area.centerY) : area.centerY != null) return false;
        if (width != null ? !width.equals(area.width) : area.width != null) return false;
        if (height != null ? !height.equals(area.height) : area.height != null) return false;
        if (rotation != area.rotation) return false;
        if (sequence != null ? !sequence.equals(area.sequence) : area.sequence != null)
            return false;
        if (shrinkToFit != null ? !shrinkToFit.equals(area.shrinkToFit): area.shrinkToFit != null) return false;
        return type != null ? type.equals(area.type) : area.type == null;

    }

    @Override
    public int hashCode() {
        int result = bottom != null ? bottom.hashCode() : 0;
        result = 31 * result + (top != null ? top.hashCode() : 0);
        result = 31 * result + (left != null ? left.hashCode() : 0);
        result = 31 * result + (right != null ? right.hashCode() : 0);
        result = 31 * result + (centerX != null ? centerX.hashCode() : 0);
        result = 31 * result + (centerY != null ? centerY.hashCode() : 0);
        result = 31 * result + (width != null ? width.hashCode() : 0);
        result = 31 * result + (height != null ? height.hashCode() : 0);
        result = 31 * result + rotation;
        result = 31 * result + (sequence != null ? sequence.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        // True maps to 1, and false and null both map to 2, so areas that equals tells apart by
        // false versus null still share a hash.
        result = 31 * result + (shrinkToFit != null ? shrinkToFit.equals(true) ? 1:2 : 2);
        return result;
    }
}
