/*
 * An immutable pixel size with value equality, a 64-bit pixel count and a rotated variant.
 */
package com.brilaro.wdg;

import java.io.Serializable;

/**
 * An immutable size in pixels.
 */
public final class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int mWidth;
    private final int mHeight;

    public Dimension(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * The number of pixels.
     */
    public long getPixels() {
        // The long multiplication keeps, for example, 50000 x 50000 = 2.5e9 from overflowing an
        // int.
        return (long) mWidth * mHeight;
    }

    /**
     * This size rotated by the given degrees: width and height are swapped for 90 and 270 degrees.
     */
    public Dimension getRotImageSize(int degree) {
        // Negative angles are normalised too, so −90 becomes 270 and swaps the sides. Other
        // angles, such as 45, return this same instance.
        int d = ((degree % 360) + 360) % 360;
        if (d == 90 || d == 270) {
            return new Dimension(mHeight, mWidth);
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dimension)) {
            return false;
        }
        Dimension d = (Dimension) o;
        return mWidth == d.mWidth && mHeight == d.mHeight;
    }

    @Override
    public int hashCode() {
        return 31 * mWidth + mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
