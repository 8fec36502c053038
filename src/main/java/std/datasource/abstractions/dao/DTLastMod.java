/*
 * A Long field holding the last modification in epoch milliseconds; setValue returns a new
 * instance.
 */
package std.datasource.abstractions.dao;

/**
 * Last modification in milliseconds since the epoch.
 */
public class DTLastMod extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTLastMod(Long value) {
        super(value);
    }

    @Override
    public DTLastMod setValue(Long value) {
        return new DTLastMod(value);
    }
}
