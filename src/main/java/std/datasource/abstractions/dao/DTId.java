/*
 * An Id field holding an entry's own id; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Id of an entry.
 */
public class DTId extends ImmutableDataTransfer<Id> implements FieldId {

    public DTId(Id value) {
        super(value);
    }

    @Override
    public DTId setValue(Id value) {
        return new DTId(value);
    }
}
