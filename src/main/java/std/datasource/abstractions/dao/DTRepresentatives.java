/*
 * A list field holding the ids of entries that represent a folder or album; setValue returns a new
 * instance.
 */
package std.datasource.abstractions.dao;

/**
 * Ids of entries representing a folder or album (e.g. cover photos).
 */
public class DTRepresentatives extends ImmutableDataTransfer<java.util.List<Id>> implements FieldList<Id> {

    public DTRepresentatives(java.util.List<Id> value) {
        super(value);
    }

    @Override
    public DTRepresentatives setValue(java.util.List<Id> value) {
        return new DTRepresentatives(value);
    }
}
