/*
 * Base for typed access: it keeps the matched query, and subclasses read values out of its filter.
 */
package std.datasource.cts;

import std.datasource.abstractions.ds.DSQuery;

/**
 * Typed view on a query that matched a QueryMaster.
 */
public abstract class QueryAccess {
    private final DSQuery.Query mQuery;

    protected QueryAccess(DSQuery.Query query) {
        mQuery = query;
    }

    public DSQuery.Query getQuery() {
        return mQuery;
    }
}
