/*
 * Four alignments with ids 0 to 3, found from an id by a linear scan.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Alignment of a production background; the id is the leading digit of the compound background id.
 */
public enum OrderPartBackgroundAlignment {
    CENTER(0),
    CENTER2(1),
    LEFT(2),
    RIGHT(3);

    private final int id;

    OrderPartBackgroundAlignment(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null.
     */
    public static OrderPartBackgroundAlignment fromId(int id) {
        // The two centre constants have distinct ids, 0 and 1; any id below 0 or above 3 gives
        // null.
        for (OrderPartBackgroundAlignment v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }
}
