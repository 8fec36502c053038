/*
 * Shader contract owned by an IGraphics, with the tile modes for filling outside a shader's
 * bounds.
 */
package com.brilaro.wdg;

/**
 * A shader (gradient or bitmap) which paints the pixels of a drawing operation.
 */
public interface IShader extends IWDGObject {

    /**
     * How a shader fills outside its bounds, with Skia's numeric values.
     */
    enum TileMode {
        CLAMP(0),
        REPEAT(1),
        MIRROR(2);

        /**
         * The values match the declaration order, so getValue equals ordinal().
         */
        private final int mValue;

        TileMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
