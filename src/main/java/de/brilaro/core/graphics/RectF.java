/*
 * Mutable float rectangle stored as its four edges, with helpers to move it, to put swapped edges
 * in order and to test for emptiness.
 */
package de.brilaro.core.graphics;

/**
 * A float rectangle given by its edges.
 */
public class RectF {

    public float left;
    public float top;
    public float right;
    public float bottom;

    public RectF() {
    }

    public RectF(float left, float top, float right, float bottom) {
        set(left, top, right, bottom);
    }

    public RectF(RectF r) {
        // A null source leaves all edges at zero instead of failing.
        if (r != null) {
            set(r.left, r.top, r.right, r.bottom);
        }
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void set(RectF r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public void setEmpty() {
        left = top = right = bottom = 0;
    }

    public boolean isEmpty() {
        // Empty when either side has no positive extent, so a zero-width or inverted rectangle
        // counts as empty. Call sort first when swapped edges are meant as a valid rectangle.
        return left >= right || top >= bottom;
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }

    public void offset(float dx, float dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /**
     * Swaps edges so that left &lt;= right and top &lt;= bottom.
     */
    public void sort() {
        // Example: RectF(5, 0, 1, 2) becomes RectF(1, 0, 5, 2). Afterwards width and height are
        // not negative.
        if (left > right) {
            float t = left;
            left = right;
            right = t;
        }
        if (top > bottom) {
            float t = top;
            top = bottom;
            bottom = t;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RectF)) {
            return false;
        }
        RectF r = (RectF) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        // Hashes the raw bit patterns of the edges, combined in the same order that equals
        // compares them.
        return ((Float.floatToIntBits(left) * 31 + Float.floatToIntBits(top)) * 31 + Float.floatToIntBits(right)) * 31
                + Float.floatToIntBits(bottom);
    }

    @Override
    public String toString() {
        return "RectF(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
