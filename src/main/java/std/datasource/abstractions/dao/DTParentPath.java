/*
 * A Path field holding the path of an entry's parent; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Path of the entry's parent.
 */
public class DTParentPath extends ImmutableDataTransfer<Path> implements FieldPath {

    public DTParentPath(Path value) {
        super(value);
    }

    @Override
    public DTParentPath setValue(Path value) {
        return new DTParentPath(value);
    }
}
