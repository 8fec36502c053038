/*
 * Describes a query filtered to a TakenAt interval. The constructor builds the prototype filter
 * that apply in the base class matches against. create builds a concrete query of that shape from
 * two bounds, and the access class reads the bounds back out of an accepted query. Sorting and
 * grouping keep the base class defaults.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.QueryAccess;

public class QueryByFilterTimeIntervalSortTakenAt extends AbsBasicQuery<QueryByFilterTimeIntervalSortTakenAt.QueryByFilterTimeIntervalSortTakenAtAccess> {

    private PrototypeFilteringTerm mFilter;

    QueryByFilterTimeIntervalSortTakenAt() {
        DSQuery.FilterBuilder.IsClause filterPrototypeClause = DSQuery.FilterBuilder.declare()
                .where(DTTakenAt.class);
        // The casts make the literal values long, matching the long bounds that create passes.
        mFilter = PrototypeFilteringTerm.fromExpression(filterPrototypeClause
                .isLargerThan((long) 0)
                .and()
                .where(DTTakenAt.class)
                .isSmallerThan((long) 0)
                .finish());
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    /**
     * The bounds go in as larger-than start and then smaller-than stop, and the access getters
     * depend on that order.
     */
    public DSQuery.Query create(DSQuery.Projection projection, long intervalStart, long intervalStop) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare()
                .where(DTTakenAt.class).isLargerThan(intervalStart)
                .and()
                .where(DTTakenAt.class).isSmallerThan(intervalStop)
                .finish(), DSQuery.SortingBuilder.none());
    }

    @Override
    protected QueryByFilterTimeIntervalSortTakenAtAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterTimeIntervalSortTakenAtAccess(query);
    }

    public static class QueryByFilterTimeIntervalSortTakenAtAccess extends QueryAccess {

        public QueryByFilterTimeIntervalSortTakenAtAccess(DSQuery.Query query) {
            super(query);
        }

        public long getIntervalStart() {
            // Reads the first directive, which is the larger-than clause from create, and unboxes
            // its value; the cast requires that value to be a Long.
            return (Long) ((DSQuery.FilterDirective) getQuery().getFilter().getDirectives().get(0)).getValue();
        }

        public long getIntervalStop() {
            return (Long) ((DSQuery.FilterDirective) getQuery().getFilter().getDirectives().get(1)).getValue();
        }
    }
}
