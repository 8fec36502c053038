/*
 * A Long field holding a blob's size in bytes; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Size of a blob in bytes.
 */
public class DTBlobSize extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTBlobSize(Long value) {
        super(value);
    }

    @Override
    public DTBlobSize setValue(Long value) {
        return new DTBlobSize(value);
    }
}
