/*
 * A field holding the local java.io.File with an entry's content; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * A local file holding the entry's content.
 */
public class DTLocalFile extends ImmutableDataTransfer<java.io.File> implements FieldFile {

    public DTLocalFile(java.io.File value) {
        super(value);
    }

    @Override
    public DTLocalFile setValue(java.io.File value) {
        return new DTLocalFile(value);
    }
}
