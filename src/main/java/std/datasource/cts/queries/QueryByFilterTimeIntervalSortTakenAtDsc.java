/*
 * A variant of QueryByFilterTimeIntervalSortTakenAt fixed to DTTakenAt descending. Its create
 * method keeps the projection and filter of the parent's query and swaps in this sorting, which
 * getSorting also reports as a prototype.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * Entries taken within an interval, newest first.
 */
public class QueryByFilterTimeIntervalSortTakenAtDsc extends QueryByFilterTimeIntervalSortTakenAt {

    private final PrototypeSortingTerm mSorting = PrototypeSortingTerm.fromExpression(createSorting());

    QueryByFilterTimeIntervalSortTakenAtDsc() {
    }

    /**
     * Being private and static, this does not override a parent method; mSorting and create each
     * call it for their own copy of the descending sorting.
     */
    private static DSQuery.Sorting createSorting() {
        return DSQuery.SortingBuilder.declare().sortBy(DTTakenAt.class, DSQuery.SortingDirection.Descending).finish();
    }

    @Override
    protected PrototypeSortingTerm getSorting() {
        return mSorting;
    }

    @Override
    public DSQuery.Query create(DSQuery.Projection projection, long intervalStart, long intervalStop) {
        DSQuery.Query q = super.create(projection, intervalStart, intervalStop);
        return DSQuery.Query.create(q.getProjection(), q.getFilter(), createSorting());
    }
}
