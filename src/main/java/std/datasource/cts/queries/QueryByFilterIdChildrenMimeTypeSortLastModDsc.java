/*
 * A variant of QueryByFilterIdChildrenMimeType whose only change is createSorting, which sorts by
 * DTLastMod descending; the filter, the matching and the access type are inherited unchanged.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The children of a folder given by id with the given mime type, newest first.
 */
public class QueryByFilterIdChildrenMimeTypeSortLastModDsc extends QueryByFilterIdChildrenMimeType {

    QueryByFilterIdChildrenMimeTypeSortLastModDsc() {
    }

    @Override
    DSQuery.Sorting createSorting() {
        return DSQuery.SortingBuilder.declare().sortBy(DTLastMod.class, DSQuery.SortingDirection.Descending).finish();
    }
}
