/*
 * A String field holding an opaque revision; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Opaque revision; it changes whenever the content changes.
 */
public class DTRevision extends ImmutableDataTransfer<String> implements FieldString {

    public DTRevision(String value) {
        super(value);
    }

    @Override
    public DTRevision setValue(String value) {
        return new DTRevision(value);
    }
}
