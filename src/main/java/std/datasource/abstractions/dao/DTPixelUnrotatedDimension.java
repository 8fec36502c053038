/*
 * A field holding an image's stored width and height, before its orientation is applied.
 */
package std.datasource.abstractions.dao;

/**
 * Pixel size of an image as stored, i.e. before applying its orientation.
 */
public class DTPixelUnrotatedDimension extends ImmutableDataTransfer<DTPixelRotatedDimension.Dimension> implements Field<DTPixelRotatedDimension.Dimension> {

    /**
     * It shares the Dimension type with the rotated field, but equality checks the class, so a
     * rotated and an unrotated field are never equal.
     */
    public DTPixelUnrotatedDimension(DTPixelRotatedDimension.Dimension value) {
        super(value);
    }

    @Override
    public DTPixelUnrotatedDimension setValue(DTPixelRotatedDimension.Dimension value) {
        return new DTPixelUnrotatedDimension(value);
    }
}
