/*
 * Two-component float vector used for point and direction math. add, sub, mul, normalize and the
 * static helpers return new instances, while xy, set and normalizeEqual change this one in place.
 * dist and norm build on dot and return doubles.
 */
package de.brilaro.core.math;

public final class Vec2f {
    public float x = 0.f;
    public float y = 0.f;

    public Vec2f() {
    }

    public Vec2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2f mul(float s) {
        return new Vec2f(x * s, y * s);
    }

    public Vec2f add(Vec2f v) {
        return new Vec2f(x + v.x, y + v.y);
    }

    public Vec2f sub(Vec2f v) {
        return new Vec2f(x - v.x, y - v.y);
    }

    /**
     * Static form of sub: returns v minus w as a new vector, the same result as v.sub(w).
     */
    public static Vec2f sub(Vec2f v, Vec2f w) {
        return new Vec2f(v.x - w.x, v.y - w.y);
    }

    public static double norm(Vec2f vec) {
        return Math.sqrt(dot(vec, vec));
    }

    public static double dist(Vec2f p1, Vec2f p2) {
        Vec2f diff = p1.sub(p2);
        return norm(diff);
    }

    public static float dot(Vec2f v, Vec2f w) {
        return v.x * w.x + v.y * w.y;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public Vec2f clone() {
        Vec2f ret = new Vec2f();
        ret.x = x;
        ret.y = y;
        return ret;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public final void xy(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void xy(Vec2f o) {
        this.x = o.x;
        this.y = o.y;
    }

    public final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Divides by the current length, so a zero vector ends up with NaN in both components.
     */
    public final void normalizeEqual() {
        float l = length();
        x /= l;
        y /= l;
    }

    /**
     * Works on a clone, so this vector keeps its value.
     */
    public Vec2f normalize() {
        Vec2f v = clone();
        v.normalizeEqual();
        return v;
    }
}
