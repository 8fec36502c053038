package de.brilaro.awt;

/**
 * An opaque sRGB color (the subset of java.awt.Color the SVG code uses).
 */
public class Color {

    public static final Color BLACK = new Color(0, 0, 0);

    private final int mRgb;

    public Color(int r, int g, int b) {
        if ((r | g | b) < 0 || r > 255 || g > 255 || b > 255) {
            throw new IllegalArgumentException("color channel out of range: " + r + "," + g + "," + b);
        }
        mRgb = 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Parses a number in the forms of {@link Integer#decode(String)} ("#RRGGBB", "0xRRGGBB", decimal) as RGB.
     */
    public static Color decode(String nm) throws NumberFormatException {
        int i = Integer.decode(nm);
        return new Color((i >> 16) & 0xFF, (i >> 8) & 0xFF, i & 0xFF);
    }

    public int getRed() {
        return (mRgb >> 16) & 0xFF;
    }

    public int getGreen() {
        return (mRgb >> 8) & 0xFF;
    }

    public int getBlue() {
        return mRgb & 0xFF;
    }

    public int getRGB() {
        return mRgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).mRgb == mRgb;
    }

    @Override
    public int hashCode() {
        return mRgb;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[r=" + getRed() + ",g=" + getGreen() + ",b=" + getBlue() + "]";
    }
}
