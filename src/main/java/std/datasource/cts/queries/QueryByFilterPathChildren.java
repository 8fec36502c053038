/*
 * Describes the query for the direct children of a folder given by path: one Is directive on
 * DTParentPath, plus a sorting that subclasses pick by overriding createSorting. The prototype
 * terms that getFilter and getSorting return to AbsBasicQuery and the queries built by create all
 * use the same createSorting, so one override changes both at once. createAccess wraps a query so
 * getParentPath can read the parent back out of the first directive.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;
import std.datasource.cts.QueryAccess;

/**
 * The children of a folder given by path: "DTParentPath is X", unsorted.
 */
public class QueryByFilterPathChildren extends AbsBasicQuery<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> {

    private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTParentPath.class);
    /**
     * createSorting is called while this field is initialized, during construction, so a subclass
     * override runs before that subclass's own fields are set and must not read them.
     */
    private final PrototypeSortingTerm mSorting = PrototypeSortingTerm.fromExpression(createSorting());

    QueryByFilterPathChildren() {
    }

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

    public DSQuery.Query create(DSQuery.Projection projection, Path parentPath) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(parentPath).finish(), createSorting());
    }

    @Override
    protected QueryByFilterPathChildrenAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterPathChildrenAccess(query);
    }

    public static class QueryByFilterPathChildrenAccess extends QueryAccess {
        QueryByFilterPathChildrenAccess(DSQuery.Query query) {
            super(query);
        }

        public Path getParentPath() {
            return (Path) getQuery().getFilter().getDirectives().get(0).getValue();
        }
    }
}
