/*
 * Declares a query for the children of a folder by id with one mime type; it differs from
 * QueryByFilterIdChildrenMimeType only in the sorting that createSorting builds, here DTLastMod
 * ascending.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The children of a folder given by id with the given mime type, oldest first.
 */
public class QueryByFilterIdChildrenMimeTypeSortLastModAsc extends QueryByFilterIdChildrenMimeType {

    QueryByFilterIdChildrenMimeTypeSortLastModAsc() {
    }

    @Override
    DSQuery.Sorting createSorting() {
        return DSQuery.SortingBuilder.declare().sortBy(DTLastMod.class, DSQuery.SortingDirection.Ascending).finish();
    }
}
