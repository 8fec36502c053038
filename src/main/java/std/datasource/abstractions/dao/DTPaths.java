/*
 * A list field holding several paths of one entry; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * Several paths of an entry.
 */
public class DTPaths extends ImmutableDataTransfer<java.util.List<Path>> implements FieldList<Path> {

    public DTPaths(java.util.List<Path> value) {
        super(value);
    }

    @Override
    public DTPaths setValue(java.util.List<Path> value) {
        return new DTPaths(value);
    }
}
