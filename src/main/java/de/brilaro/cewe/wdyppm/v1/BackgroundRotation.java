/*
 * Lists background rotations in quarter turns. A rotation can be looked up by its stored degree or
 * by its constant name.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.HashMap;
import java.util.Map;

public enum BackgroundRotation {
    R0(0),
    R90(90),
    R180(180),
    /**
     * R270 stores -90, not 270. Both getDegree and getByRotation use this stored value.
     */
    R270(-90);

    private static final Map<String, BackgroundRotation> stringToEnum = new HashMap<>();
    static {
        for (BackgroundRotation value : values()) {
            stringToEnum.put(value.toString(), value);
        }
    }

    private final int degree;

    BackgroundRotation(int degree) {
        this.degree = degree;
    }

    public int getDegree() {
        return degree;
    }

    /**
     * The comparison uses the stored degree, so getByRotation(-90) returns R270 while
     * getByRotation(270) returns null. A null argument also gives null.
     */
    public static BackgroundRotation getByRotation(Integer degree) {
        if (degree == null) {
            return null;
        }

        for (BackgroundRotation c : BackgroundRotation.values()) {
            if (c.getDegree() == degree) {
                return c;
            }
        }

        return null;
    }

    public static BackgroundRotation fromString(String string) {
        return stringToEnum.get(string);
    }
}
