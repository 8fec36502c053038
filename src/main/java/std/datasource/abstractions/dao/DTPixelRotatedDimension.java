/*
 * A field holding an image's displayed width and height, with its own immutable Dimension value
 * type.
 */
package std.datasource.abstractions.dao;

/**
 * Pixel size of an image as displayed, i.e. after applying its orientation.
 */
public class DTPixelRotatedDimension extends ImmutableDataTransfer<DTPixelRotatedDimension.Dimension> implements Field<DTPixelRotatedDimension.Dimension> {

    public DTPixelRotatedDimension(Dimension value) {
        super(value);
    }

    @Override
    public DTPixelRotatedDimension setValue(Dimension value) {
        return new DTPixelRotatedDimension(value);
    }

    /**
     * An immutable width and height pair that compares by value, so two fields with equal
     * dimensions are equal.
     */
    public static final class Dimension {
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

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Dimension)) return false;
            Dimension d = (Dimension) o;
            return mWidth == d.mWidth && mHeight == d.mHeight;
        }

        @Override
        public int hashCode() {
            // For example, 4000 by 3000 hashes to 31 * 4000 + 3000 = 127000, and equal pairs
            // always give equal hashes.
            return 31 * mWidth + mHeight;
        }

        @Override
        public String toString() {
            // Gives "4000x3000" for a width of 4000 and a height of 3000.
            return mWidth + "x" + mHeight;
        }
    }
}
