/*
 * Carries a scale mode and its two parameters. The mode can be given as an enum or as its number,
 * and an out-of-range number falls back to no scaling.
 */
package de.brilaro.core.graphics;

/**
 * How an image size is scaled: a mode and its parameters x and y (see {@link Dimension#calculateSize}).
 */
public class ScaleOptions {

    public enum Scale {
        SCALE_NONE,
        SCALE_CUSTOM,
        SCALE_CROP_INSIDE,
        SCALE_BYTES_8888,
        SCALE_PIXEL,
        SCALE_SHORT_EDGE,
        SCALE_LONG_EDGE,
        SCALE_MAXQUADRATIC,
        SCALE_STRETCH,
        SCALE_FIT_INSIDE,
        SCALE_FIT_INSIDE_ROTATE;

        /**
         * The mode of the number ({@link #ordinal()}); negative or unknown numbers mean {@link #SCALE_NONE}.
         */
        public static Scale fromMode(int mode) {
            Scale[] v = values();
            // The number is the constant's position: 3 gives SCALE_BYTES_8888, while 11 or -1 give
            // SCALE_NONE. Reordering or inserting constants changes what stored numbers mean.
            return mode < 0 || mode >= v.length ? SCALE_NONE : v[mode];
        }
    }

    private final Scale mScale;
    public double x;
    public double y;
    /**
     * x, y and enlargementAllowed are public fields that callers may change after construction;
     * only the mode is fixed.
     */
    public boolean enlargementAllowed = true;

    public ScaleOptions(int scaleMode, double x, double y) {
        this(Scale.fromMode(scaleMode), x, y);
    }

    public ScaleOptions(Scale scale, double x, double y) {
        mScale = scale;
        this.x = x;
        this.y = y;
    }

    public Scale getScale() {
        return mScale;
    }

    /**
     * The mode as a number ({@link Scale#ordinal()}).
     */
    public int getScaleMode() {
        return mScale.ordinal();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
