/*
 * A variant of QueryByFilterIdChildren that only overrides createSorting to sort by DTDisplayName
 * ascending; the filter on the parent id and the access type are inherited.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The children of a folder given by id, by name A to Z.
 */
public class QueryByFilterIdChildrenSortDisplayNameAsc extends QueryByFilterIdChildren {

    QueryByFilterIdChildrenSortDisplayNameAsc() {
    }

    @Override
    DSQuery.Sorting createSorting() {
        return DSQuery.SortingBuilder.declare().sortBy(DTDisplayName.class, DSQuery.SortingDirection.Ascending).finish();
    }
}
