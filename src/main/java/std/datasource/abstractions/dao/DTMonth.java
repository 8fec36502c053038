/*
 * An enum field holding a month, used for example in time groupings; setValue returns a new
 * instance.
 */
package std.datasource.abstractions.dao;

/**
 * Month of an entry, e.g. of a time grouping.
 */
public class DTMonth extends ImmutableDataTransfer<DTMonth.Month> implements FieldEnum<DTMonth.Month> {

    public DTMonth(Month value) {
        super(value);
    }

    @Override
    public DTMonth setValue(Month value) {
        return new DTMonth(value);
    }

    /**
     * Declared in calendar order, so ordinal() gives 0 for January and 11 for December.
     */
    public enum Month {
        January, February, March, April, May, June, July, August, September, October, November, December
    }
}
