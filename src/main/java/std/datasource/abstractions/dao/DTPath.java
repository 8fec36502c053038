/*
 * A Path field holding an entry's own path; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Path of an entry within its data source.
 */
public class DTPath extends ImmutableDataTransfer<Path> implements FieldPath {

    public DTPath(Path value) {
        super(value);
    }

    @Override
    public DTPath setValue(Path value) {
        return new DTPath(value);
    }
}
