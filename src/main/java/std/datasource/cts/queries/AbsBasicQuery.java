/*
 * Decides whether a query fits a fixed shape and, if it does, wraps it in a typed access object.
 * apply rejects any query whose version is not API_VERSION_1, or whose sorting, grouping or filter
 * does not pass isPrototypeOf against the terms from the overridable getters. Subclasses narrow
 * the accepted shape by overriding those getters and build the wrapper in createAccess.
 */
package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeGroupingTerm;
import std.datasource.cts.PrototypeSortingTerm;
import std.datasource.cts.QueryAccess;
import std.datasource.cts.QueryMaster;

public abstract class AbsBasicQuery<T extends QueryAccess> implements QueryMaster {

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    AbsBasicQuery() {

    }

    protected PrototypeFilteringTerm getFilter() {
        return PrototypeFilteringTerm.none();
    }

    protected PrototypeSortingTerm getSorting() {
        return PrototypeSortingTerm.none();
    }

    protected PrototypeGroupingTerm getGrouping() {
        return PrototypeGroupingTerm.none();
    }

    @Override
    public final Optional<T> apply(DSQuery.Query query) {
        if (query.getVersion() != DSQuery.Query.API_VERSION_1) {
            return Optional.none();
        }
        if (!getSorting().isPrototypeOf(query.getSorting())) {
            return Optional.none();
        }
        if (!getGrouping().isPrototypeOf(query.getGrouping())) {
            return Optional.none();
        }
        if (!getFilter().isPrototypeOf(query.getFilter())) {
            return Optional.none();
        }
        return Optional.some(createAccess(query));
    }

    protected abstract T createAccess(DSQuery.Query query);
}
