/*
 * Maps the integer booleans of the order server to Java booleans and back through getId.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * A boolean as the order server sends it: 1 is true, anything else false.
 */
public enum Bool {
    TRUE(1, true),
    FALSE(0, false);

    private final int id;
    private final boolean value;

    Bool(int id, boolean value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public boolean getValue() {
        return value;
    }

    /**
     * Only 1 maps to TRUE; 0, 2 or -1 all give FALSE, so this method never returns null.
     */
    public static Bool getBooleanOf(int id) {
        return id == TRUE.id ? TRUE : FALSE;
    }
}
