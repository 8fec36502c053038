package de.brilaro.cewe.applib.core.ui;

/**
 * Footnote marker levels appended to prices; LEVEL_NONE adds no marker.
 */
public enum Asterisks {
    LEVEL_NONE,
    LEVEL_ONE,
    LEVEL_TWO,
    LEVEL_THREE,
    LEVEL_FOUR;
}
