/*
 * A String field holding an entry's category; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Category of an entry.
 */
public class DTCategory extends ImmutableDataTransfer<String> implements FieldString {

    public DTCategory(String value) {
        super(value);
    }

    @Override
    public DTCategory setValue(String value) {
        return new DTCategory(value);
    }
}
