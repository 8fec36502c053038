/*
 * Holds the calendarium rectangle read from four float attributes, with value equality so that
 * equal rectangles compare equal.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * Where a calendar layout places the calendarium (the grid of days), in layout units.
 */
@Root(name = "calendarium")
public class Calendarium implements Serializable {
    @Attribute
    private float left;
    @Attribute
    private float top;
    @Attribute
    private float width;
    @Attribute
    private float height;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Calendarium)) {
            return false;
        }
        Calendarium c = (Calendarium) o;
        // Compares the four coordinates exactly, with no tolerance, over the same fields hashCode
        // uses.
        return left == c.left && top == c.top && width == c.width && height == c.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, top, width, height);
    }
}
