/*
 * A list field holding an entry's tags as strings; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Tags of an entry.
 */
public class DTTags extends ImmutableDataTransfer<java.util.List<String>> implements FieldList<String> {

    public DTTags(java.util.List<String> value) {
        super(value);
    }

    @Override
    public DTTags setValue(java.util.List<String> value) {
        return new DTTags(value);
    }
}
