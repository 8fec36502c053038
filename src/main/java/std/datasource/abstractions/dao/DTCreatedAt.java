/*
 * A Long field holding the creation time in epoch milliseconds; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Creation time in milliseconds since the epoch.
 */
public class DTCreatedAt extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTCreatedAt(Long value) {
        super(value);
    }

    @Override
    public DTCreatedAt setValue(Long value) {
        return new DTCreatedAt(value);
    }
}
