/*
 * A Long field holding a year, used for example in time groupings; setValue returns a new
 * instance.
 */
package std.datasource.abstractions.dao;

/**
 * Year of an entry, e.g. of a time grouping.
 */
public class DTYear extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTYear(Long value) {
        super(value);
    }

    @Override
    public DTYear setValue(Long value) {
        return new DTYear(value);
    }
}
