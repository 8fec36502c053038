/*
 * Three fading levels whose ids equal their numbers, 0 to 2, with a lookup that returns null for
 * any other id, for example 3.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Fading level of a production background.
 */
public enum OrderPartBackgroundFading {
    F0(0),
    F1(1),
    F2(2);

    private final int id;

    OrderPartBackgroundFading(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null.
     */
    public static OrderPartBackgroundFading fromId(int id) {
        for (OrderPartBackgroundFading v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }
}
