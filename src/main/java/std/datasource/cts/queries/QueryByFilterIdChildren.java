/*
 * Describes, builds and reads queries that list a folder's children by parent id. The filter and
 * sorting shapes are fixed at construction. create produces queries of exactly that shape, and the
 * access class finds the parent id in a matched query.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;
import std.datasource.cts.QueryAccess;

/**
 * The children of a folder given by id: "DTParentId is X", unsorted. The sorted and filtered
 * variants extend this master and give the same access.
 */
public class QueryByFilterIdChildren extends AbsBasicQuery<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> {

    private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTParentId.class);
    /**
     * Calls createSorting while this class is initializing, so an override in a subclass runs
     * before that subclass's own fields are set and must not use them.
     */
    private final PrototypeSortingTerm mSorting = PrototypeSortingTerm.fromExpression(createSorting());

    QueryByFilterIdChildren() {
    }

    /**
     * The sorting of this query kind; none here.
     */
    DSQuery.Sorting createSorting() {
        return DSQuery.SortingBuilder.none();
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    @Override
    protected PrototypeSortingTerm getSorting() {
        return mSorting;
    }

    public DSQuery.Query create(DSQuery.Projection projection, Id parentId) {
        // Uses createSorting, so a subclass that changes the sorting also builds its queries with
        // that sorting.
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTParentId.class).is(parentId).finish(), createSorting());
    }

    @Override
    protected QueryByFilterIdChildrenAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterIdChildrenAccess(query);
    }

    public static class QueryByFilterIdChildrenAccess extends QueryAccess {
        QueryByFilterIdChildrenAccess(DSQuery.Query query) {
            super(query);
        }

        public Id getParentId() {
            // Searches by field type rather than by position, so it also works for subclass
            // queries with more directives, such as parent id followed by entry type.
            for (DSQuery.FilterDirective<?> d : getQuery().getFilter().getDirectives()) {
                if (d.getType() == DTParentId.class) {
                    return (Id) d.getValue();
                }
            }
            // A query without a DTParentId directive lies outside this master's shape.
            throw new IllegalStateException("no parent id in " + getQuery());
        }
    }
}
