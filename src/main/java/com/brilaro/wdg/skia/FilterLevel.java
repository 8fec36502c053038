/*
 * Each level carries a fixed int id, 0 for none up to 3 for high, returned by getId.
 */
package com.brilaro.wdg.skia;

/**
 * The quality of bitmap filtering when scaling, with Skia's values.
 */
public enum FilterLevel {
    NONE(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3);

    private final int mId;

    FilterLevel(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
