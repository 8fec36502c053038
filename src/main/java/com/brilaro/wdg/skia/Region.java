/*
 * Translates each IRegion.Op into the int code the native region operation expects, 0 to 4 in the
 * order listed.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IRegion;

/**
 * Maps region operations to Skia's SkRegion::Op codes.
 */
final class Region {

    private Region() {
    }

    static int getRegionOp(IRegion.Op op) {
        switch (op) {
            case DIFFERENCE:
                return 0;
            case INTERSECT:
                return 1;
            case UNION:
                return 2;
            case XOR:
                return 3;
            case REVERSE_DIFFERENCE:
                return 4;
            // Any other constant gets 5; a null op throws NullPointerException from the switch.
            default:
                return 5;
        }
    }
}
