/*
 * A field holding a Snapshot of a transactional data source; setValue returns a new instance.
 */
package std.datasource.abstractions.dao;

/**
 * A snapshot (commit or tag) of a transactional data source.
 */
public class DTSnapshot extends ImmutableDataTransfer<Snapshot> implements Field<Snapshot> {

    public DTSnapshot(Snapshot value) {
        super(value);
    }

    @Override
    public DTSnapshot setValue(Snapshot value) {
        return new DTSnapshot(value);
    }
}
