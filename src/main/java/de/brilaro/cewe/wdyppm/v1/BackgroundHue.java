/*
 * Lists background hue shifts in 30-degree steps from 0 to 330. A hue can be looked up by its
 * degree value or by its constant name.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.HashMap;
import java.util.Map;

public enum BackgroundHue {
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
    private static final Map<String, BackgroundHue> stringToEnum = new HashMap<>();
    static {
        for (BackgroundHue value : values()) {
            stringToEnum.put(value.toString(), value);
        }
    }

    BackgroundHue(int degree) {
        this.degree = degree;
    }

    public int getDegree() {
        return degree;
    }

    /**
     * Only exact multiples of 30 from 0 to 330 match, and no wrapping is done. So 90 gives H90,
     * while 360, -30, 45 or a null argument each give null.
     */
    public static BackgroundHue getByHue(Integer degree) {
        if (degree == null) {
            return null;
        }

        for (BackgroundHue c : BackgroundHue.values()) {
            if (c.getDegree() == degree) {
                return c;
            }
        }

        return null;
    }

    public static BackgroundHue fromString(String string) {
        return stringToEnum.get(string);
    }
}
