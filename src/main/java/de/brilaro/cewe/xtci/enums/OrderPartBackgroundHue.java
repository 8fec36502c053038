/*
 * Twelve hue steps 30 degrees apart, from 0 to 330; each constant name repeats its degree, and
 * there is no lookup from degrees.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Hue shift of a production background in degrees.
 */
public enum OrderPartBackgroundHue {
    H0(0),
    H30(30),
    H60(60),
    H90(90),
    H120(120),
    H150(150),
    H180(180),
    H210(210),
    H240(240),
    H270(270),
    H300(300),
    H330(330);

    private final int degree;

    OrderPartBackgroundHue(int degree) {
        this.degree = degree;
    }

    public int getDegree() {
        return degree;
    }
}
