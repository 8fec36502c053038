/*
 * Mutable float point with public x and y. set changes it in place, so every holder of a shared
 * instance sees the change.
 */
package de.brilaro.wacom.model;

/**
 * A point with float coordinates, used by the stroke model independent of the UI toolkit.
 */
public class PointF {
    public float x;
    public float y;

    public PointF() {
    }

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "PointF(" + x + ", " + y + ")";
    }
}
