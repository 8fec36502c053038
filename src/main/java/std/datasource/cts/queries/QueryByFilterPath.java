/*
 * Describes the query that selects one entry by its path: a single Is directive on DTPath and no
 * sorting. The create method builds such a query for callers, and getFilter hands AbsBasicQuery
 * the prototype filter of the same shape. createAccess wraps a query so that getPath can read the
 * path back out.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.QueryAccess;

/**
 * The entry at the given path: "DTPath is X", unsorted.
 */
public class QueryByFilterPath extends AbsBasicQuery<QueryByFilterPath.QueryByFilterPathAccess> {

    private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTPath.class);

    QueryByFilterPath() {
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    public DSQuery.Query create(DSQuery.Projection projection, Path path) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none());
    }

    @Override
    protected QueryByFilterPathAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterPathAccess(query);
    }

    public static class QueryByFilterPathAccess extends QueryAccess {
        QueryByFilterPathAccess(DSQuery.Query query) {
            super(query);
        }

        public Path getPath() {
            // Reads the value of the first directive; this holds the path because create puts
            // exactly one directive, the DTPath comparison, into the filter.
            return (Path) getQuery().getFilter().getDirectives().get(0).getValue();
        }
    }
}
