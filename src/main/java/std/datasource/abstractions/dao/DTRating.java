/*
 * A Long field holding the rating of an entry; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Rating of an entry.
 */
public class DTRating extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTRating(Long value) {
        super(value);
    }

    @Override
    public DTRating setValue(Long value) {
        return new DTRating(value);
    }
}
