/*
 * A String field holding the display name of an entry; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Human readable name of an entry.
 */
public class DTDisplayName extends ImmutableDataTransfer<String> implements FieldString {

    public DTDisplayName(String value) {
        super(value);
    }

    @Override
    public DTDisplayName setValue(String value) {
        return new DTDisplayName(value);
    }
}
