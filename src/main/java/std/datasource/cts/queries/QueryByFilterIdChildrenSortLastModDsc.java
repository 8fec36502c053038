/*
 * A variant of QueryByFilterIdChildren that changes only createSorting, to DTLastMod descending;
 * the parent-id filter and access are inherited.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The children of a folder given by id, newest first.
 */
public class QueryByFilterIdChildrenSortLastModDsc extends QueryByFilterIdChildren {

    QueryByFilterIdChildrenSortLastModDsc() {
    }

    @Override
    DSQuery.Sorting createSorting() {
        return DSQuery.SortingBuilder.declare().sortBy(DTLastMod.class, DSQuery.SortingDirection.Descending).finish();
    }
}
