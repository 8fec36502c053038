/*
 * Lists transfer modes with fixed ids. Xfermode passes a mode's nativeInt to
 * WDGFactory.nativeCreateXfermodeDelegate.
 */
package de.brilaro.wdg;

/**
 * The Porter-Duff transfer modes of the legacy drawing API, with their numeric ids.
 */
public class PorterDuff {

    public enum Mode {
        CLEAR(0),
        SRC(1),
        DST(2),
        SRC_OVER(3),
        DST_OVER(4),
        SRC_IN(5),
        DST_IN(6),
        SRC_OUT(7),
        DST_OUT(8),
        SRC_ATOP(9),
        DST_ATOP(10),
        XOR(11),
        DARKEN(12),
        LIGHTEN(13),
        MULTIPLY(14),
        SCREEN(15),
        ADD(16),
        OVERLAY(17);

        /**
         * Fixed per constant rather than taken from the ordinal, so reordering the constants keeps
         * the ids stable.
         */
        public final int nativeInt;

        Mode(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }
}
