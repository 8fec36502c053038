/*
 * Holds a float rectangle as four public edges that callers may read and write directly, and works
 * on it in place: the set, offset, inset, intersect, union, sort and scale methods all change this
 * instance, while contains and intersects only test. A rectangle counts as empty when left >=
 * right or top >= bottom, and contains, intersect and the rectangle form of union treat such
 * rectangles as having no area. round and roundOut convert to an integer Rect through that class's
 * set method.
 */
package com.brilaro.wdg;

import java.io.Serializable;

/**
 * A rectangle with float coordinates (left, top, right, bottom), compatible with android.graphics.RectF.
 */
public class RectF implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Nothing keeps left <= right or top <= bottom; a reversed pair gives a negative width or
     * height and an empty rectangle until sort is called.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;

    public RectF() {
    }

    public RectF(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * A null source leaves all four edges at 0, the same as the no-argument constructor.
     */
    public RectF(RectF r) {
        if (r != null) {
            set(r);
        }
    }

    public RectF(Rect r) {
        if (r != null) {
            set(r.left, r.top, r.right, r.bottom);
        }
    }

    public final boolean isEmpty() {
        // Zero area counts as empty: (0, 0, 0, 5) has left >= right and is empty.
        return left >= right || top >= bottom;
    }

    public final float width() {
        return right - left;
    }

    public final float height() {
        return bottom - top;
    }

    public final float centerX() {
        // The edge sum is halved, so left 2 and right 7 give 4.5.
        return (left + right) * 0.5f;
    }

    public final float centerY() {
        return (top + bottom) * 0.5f;
    }

    public void setEmpty() {
        left = right = top = bottom = 0;
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Unlike the copying constructors, a null src throws NullPointerException here when its fields
     * are read.
     */
    public void set(RectF src) {
        set(src.left, src.top, src.right, src.bottom);
    }

    public void set(Rect src) {
        set(src.left, src.top, src.right, src.bottom);
    }

    public void offset(float dx, float dy) {
        left += dx;
        top += dy;
        right += dx;
        bottom += dy;
    }

    public void offsetTo(float newLeft, float newTop) {
        // right and bottom are moved first because they need the old left and top: (10, 20, 30,
        // 50).offsetTo(0, 0) gives right 30 + (0 - 10) = 20 and bottom 50 + (0 - 20) = 30, so (0,
        // 0, 20, 30) keeps the size.
        right += newLeft - left;
        bottom += newTop - top;
        left = newLeft;
        top = newTop;
    }

    /**
     * Positive values shrink from both sides and negative ones grow: (0, 0, 10, 10).inset(2, 3)
     * gives (2, 3, 8, 7); an inset larger than half the size leaves a reversed, empty rectangle.
     */
    public void inset(float dx, float dy) {
        left += dx;
        top += dy;
        right -= dx;
        bottom -= dy;
    }

    public boolean contains(float x, float y) {
        // The test is half open: the left and top edges are inside, the right and bottom ones are
        // not, so (0, 0, 10, 10) contains (0, 0) but not (10, 5), and an empty rectangle contains
        // no point.
        return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom;
    }

    public boolean contains(float left, float top, float right, float bottom) {
        // Only this rectangle must be non-empty; the argument's emptiness is not checked, and
        // shared edges count as contained.
        return this.left < this.right && this.top < this.bottom
                && this.left <= left && this.top <= top && this.right >= right && this.bottom >= bottom;
    }

    public boolean contains(RectF r) {
        return contains(r.left, r.top, r.right, r.bottom);
    }

    public boolean intersects(float left, float top, float right, float bottom) {
        // Strict comparisons mean rectangles that only touch do not intersect: (0, 0, 10, 10) and
        // (10, 0, 20, 10) fail at 10 < 10.
        return this.left < right && left < this.right && this.top < bottom && top < this.bottom;
    }

    public static boolean intersects(RectF a, RectF b) {
        return a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom;
    }

    /**
     * Sets this to the intersection with the given rectangle, if they intersect.
     *
     * @return false (and this unchanged) if they don't intersect
     */
    public boolean intersect(float left, float top, float right, float bottom) {
        if (this.left < right && left < this.right && this.top < bottom && top < this.bottom) {
            // Each edge only moves inward: (0, 0, 10, 10) intersected with (5, 5, 20, 20) becomes
            // (5, 5, 10, 10).
            if (this.left < left) this.left = left;
            if (this.top < top) this.top = top;
            if (this.right > right) this.right = right;
            if (this.bottom > bottom) this.bottom = bottom;
            return true;
        }
        return false;
    }

    public boolean intersect(RectF r) {
        return intersect(r.left, r.top, r.right, r.bottom);
    }

    public boolean setIntersect(RectF a, RectF b) {
        // a and b are only read, so this may be one of them; without overlap this rectangle stays
        // unchanged.
        if (a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom) {
            left = Math.max(a.left, b.left);
            top = Math.max(a.top, b.top);
            right = Math.min(a.right, b.right);
            bottom = Math.min(a.bottom, b.bottom);
            return true;
        }
        return false;
    }

    public void union(float left, float top, float right, float bottom) {
        // An empty argument changes nothing; an empty this is replaced by the argument; otherwise
        // each edge grows outward, e.g. (0, 0, 5, 5) with (3, -2, 8, 4) gives (0, -2, 8, 5).
        if ((left < right) && (top < bottom)) {
            if ((this.left < this.right) && (this.top < this.bottom)) {
                if (this.left > left) this.left = left;
                if (this.top > top) this.top = top;
                if (this.right < right) this.right = right;
                if (this.bottom < bottom) this.bottom = bottom;
            } else {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }
        }
    }

    public void union(RectF r) {
        union(r.left, r.top, r.right, r.bottom);
    }

    public void union(float x, float y) {
        // At most one side per axis moves: a point left of left moves left, one right of right
        // moves right, and a point on or between the edges changes nothing.
        if (x < left) {
            left = x;
        } else if (x > right) {
            right = x;
        }
        if (y < top) {
            top = y;
        } else if (y > bottom) {
            bottom = y;
        }
    }

    /**
     * Swaps left/right and top/bottom where they are reversed.
     */
    public void sort() {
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

    public void scale(float scale) {
        // A factor of 1 skips the multiplications; a negative factor reverses the edges, which
        // sort can put back in order.
        if (scale != 1.0f) {
            left = (left * scale);
            top = (top * scale);
            right = (right * scale);
            bottom = (bottom * scale);
        }
    }

    /**
     * Rounds the coordinates to the nearest integers into dst.
     */
    public void round(Rect dst) {
        // Math.round rounds halves up, so -0.5 becomes 0 and 2.5 becomes 3.
        dst.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    /**
     * Sets dst to the smallest integer rectangle containing this one.
     */
    public void roundOut(Rect dst) {
        // Floor for left and top and ceil for right and bottom: (0.2, -0.5, 3.1, 4.0) gives (0,
        // -1, 4, 4).
        dst.set((int) Math.floor(left), (int) Math.floor(top), (int) Math.ceil(right), (int) Math.ceil(bottom));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RectF r = (RectF) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        // The raw bits of the four edges are folded with the multiplier 31 in left, top, right,
        // bottom order.
        int result = Float.floatToIntBits(left);
        result = 31 * result + Float.floatToIntBits(top);
        result = 31 * result + Float.floatToIntBits(right);
        result = 31 * result + Float.floatToIntBits(bottom);
        return result;
    }

    @Override
    public String toString() {
        return "RectF(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
