/*
 * Recognizes and builds queries that select one entry by id, and reads the id back out of a
 * matched query.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.QueryAccess;

/**
 * The entry with the given id: "DTId is X", unsorted.
 */
public class QueryByFilterId extends AbsBasicQuery<QueryByFilterId.QueryByFilterIdAccess> {

    /**
     * The shape is a single Is comparison on DTId.
     */
    private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTId.class);

    /**
     * Package-private, so instances can only be made inside this package.
     */
    QueryByFilterId() {
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    public DSQuery.Query create(DSQuery.Projection projection, Id id) {
        // Uses a single filter directive and no sorting, which is exactly the shape mFilter
        // describes.
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTId.class).is(id).finish(), DSQuery.SortingBuilder.none());
    }

    @Override
    protected QueryByFilterIdAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterIdAccess(query);
    }

    public static class QueryByFilterIdAccess extends QueryAccess {
        QueryByFilterIdAccess(DSQuery.Query query) {
            super(query);
        }

        public Id getId() {
            // Assumes the query matched this master, so the id is the value of the first
            // directive; create(p, x) gives back x here.
            return (Id) getQuery().getFilter().getDirectives().get(0).getValue();
        }
    }
}
