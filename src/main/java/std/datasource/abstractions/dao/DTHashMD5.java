/*
 * A String field holding the hex-encoded MD5 of the content; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * MD5 of the content, hex encoded.
 */
public class DTHashMD5 extends ImmutableDataTransfer<String> implements FieldString {

    public DTHashMD5(String value) {
        super(value);
    }

    @Override
    public DTHashMD5 setValue(String value) {
        return new DTHashMD5(value);
    }
}
