/*
 * A Long field holding an entry's version number; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Version number of an entry.
 */
public class DTVersion extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTVersion(Long value) {
        super(value);
    }

    @Override
    public DTVersion setValue(Long value) {
        return new DTVersion(value);
    }
}
