/*
 * Alignment flags for placing content, plus two preset sets that each pair a vertical flag with a
 * horizontal one.
 */
package com.brilaro.wdg;

import java.util.EnumSet;
import java.util.Set;

public enum Gravity {
    NONE,
    LEFT,
    TOP,
    RIGHT,
    BOTTOM,
    CENTER_VERTICAL,
    CENTER_HORIZONTAL;

    private static final EnumSet<Gravity> CENTER = EnumSet.of(CENTER_VERTICAL, CENTER_HORIZONTAL);

    private static final EnumSet<Gravity> CENTER_BOTTOM = EnumSet.of(BOTTOM, CENTER_HORIZONTAL);

    /**
     * Each call returns the same stored set instance.
     */
    public static Set<Gravity> CENTER() {
        return CENTER;
    }

    public static Set<Gravity> CENTER_BOTTOM() {
        return CENTER_BOTTOM;
    }

}
