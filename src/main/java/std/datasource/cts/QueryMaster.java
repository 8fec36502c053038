/*
 * Returns an access object when a query has this kind's shape, and an empty Optional otherwise.
 */
package std.datasource.cts;

import std.Optional;
import std.datasource.abstractions.ds.DSQuery;

/**
 * A query kind: it recognizes queries of its shape and gives typed access to their values.
 */
public interface QueryMaster {
    Optional<? extends QueryAccess> apply(DSQuery.Query query);
}
