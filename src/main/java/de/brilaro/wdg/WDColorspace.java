/*
 * Pixel layouts paired with stable numeric ids; getId and fromId convert in both directions.
 */
package de.brilaro.wdg;

/**
 * The pixel layouts of the legacy drawing API, with their numeric ids.
 */
public enum WDColorspace {
    PRE_RGBA_8888(0),
    ALPHA_8(1);

    private final int mId;

    WDColorspace(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * The colour space of an id; null for unknown ids.
     */
    public static WDColorspace fromId(int id) {
        // Linear scan comparing mId. For example, fromId(1) gives ALPHA_8 and fromId(2) gives
        // null.
        for (WDColorspace cs : values()) {
            if (cs.mId == id) {
                return cs;
            }
        }
        return null;
    }
}
