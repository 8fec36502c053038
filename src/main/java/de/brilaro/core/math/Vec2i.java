/*
 * A plain pair of ints with public, mutable fields. The width and height getters read x and y.
 */
package de.brilaro.core.math;

/**
 * Two integers, e.g. a size (x = width, y = height).
 */
public class Vec2i {

    public int x;
    public int y;

    public Vec2i() {
    }

    public Vec2i(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return x;
    }

    public int getHeight() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec2i && ((Vec2i) o).x == x && ((Vec2i) o).y == y;
    }

    @Override
    public int hashCode() {
        // The hash is derived from the mutable fields. Changing x or y while the object is in a
        // hash set or map breaks lookups.
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
