/*
 * A Long field holding the capture time in epoch milliseconds; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Time the photo or video was taken, in milliseconds since the epoch.
 */
public class DTTakenAt extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTTakenAt(Long value) {
        super(value);
    }

    @Override
    public DTTakenAt setValue(Long value) {
        return new DTTakenAt(value);
    }
}
