/*
 * A variant of QueryByFilterIdChildren whose single override, createSorting, sorts by
 * DTDisplayName descending; everything else comes from the parent unchanged.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The children of a folder given by id, by name Z to A.
 */
public class QueryByFilterIdChildrenSortDisplayNameDsc extends QueryByFilterIdChildren {

    QueryByFilterIdChildrenSortDisplayNameDsc() {
    }

    @Override
    DSQuery.Sorting createSorting() {
        return DSQuery.SortingBuilder.declare().sortBy(DTDisplayName.class, DSQuery.SortingDirection.Descending).finish();
    }
}
