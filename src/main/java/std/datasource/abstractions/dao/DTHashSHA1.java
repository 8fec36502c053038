/*
 * A String field holding the hex-encoded SHA-1 of the content; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * SHA-1 of the content, hex encoded.
 */
public class DTHashSHA1 extends ImmutableDataTransfer<String> implements FieldString {

    public DTHashSHA1(String value) {
        super(value);
    }

    @Override
    public DTHashSHA1 setValue(String value) {
        return new DTHashSHA1(value);
    }
}
