/*
 * Four quarter-turn rotations from 0 to 270 degrees, read through getDegree; there is no lookup
 * from degrees.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Rotation of a production background in degrees.
 */
public enum OrderPartBackgroundRotation {
    R0(0),
    R90(90),
    R180(180),
    R270(270);

    private final int degree;

    OrderPartBackgroundRotation(int degree) {
        this.degree = degree;
    }

    public int getDegree() {
        return degree;
    }
}
