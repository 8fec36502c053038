/*
 * Transfer mode contract owned by an IGraphics, listing the compositing and blend modes a paint
 * can use.
 */
package com.brilaro.wdg;

/**
 * A transfer mode (Porter-Duff compositing) of a paint.
 */
public interface IXfermode extends IWDGObject {

    /**
     * The Porter-Duff modes, with Skia's numeric values (SkXfermode::Mode).
     */
    enum Mode {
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
        ADD(12),
        MULTIPLY(13),
        SCREEN(14),
        OVERLAY(15),
        DARKEN(16),
        LIGHTEN(17);

        /**
         * The values run from 0 to 17 in declaration order, so getValue equals ordinal(); new
         * constants must keep the two in step.
         */
        private final int mValue;

        Mode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
