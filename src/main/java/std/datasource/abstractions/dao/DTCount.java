/*
 * A Long field holding an entry count; setValue returns a new instance and leaves this one
 * unchanged.
 */
package std.datasource.abstractions.dao;

/**
 * Number of entries, e.g. of a folder or album.
 */
public class DTCount extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTCount(Long value) {
        super(value);
    }

    @Override
    public DTCount setValue(Long value) {
        return new DTCount(value);
    }
}
