/*
 * An Id field holding the id of an entry's parent; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Id of the entry's parent.
 */
public class DTParentId extends ImmutableDataTransfer<Id> implements FieldId {

    public DTParentId(Id value) {
        super(value);
    }

    @Override
    public DTParentId setValue(Id value) {
        return new DTParentId(value);
    }
}
