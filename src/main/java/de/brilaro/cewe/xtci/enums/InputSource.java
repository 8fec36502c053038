/*
 * Order channels with integer ids 1 and 2 and a lookup from id.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Where an order is placed: online or at an in-store kiosk.
 */
public enum InputSource {
    INTERNET(1),
    KIOSK(2);

    private final int id;

    InputSource(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null.
     */
    public static InputSource fromId(int id) {
        // Any id other than 1 or 2, for example 0, returns null.
        for (InputSource v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }
}
