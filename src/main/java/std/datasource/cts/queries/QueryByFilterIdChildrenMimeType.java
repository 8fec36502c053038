/*
 * Narrows queries for a folder's children, given by parent id, to one mime type, reusing the
 * parent class's sorting and access.
 */
package std.datasource.cts.queries;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFiltering;
import std.datasource.cts.PrototypeFilteringTerm;

/**
 * The children of a folder given by id with the given mime type (folders are kept by emulations).
 */
public class QueryByFilterIdChildrenMimeType extends QueryByFilterIdChildren {

    /**
     * Separate from the parent class's private filter; getFilter below returns this one instead.
     */
    private final PrototypeFilteringTerm mFilter;

    QueryByFilterIdChildrenMimeType() {
        List<PrototypeFiltering<?>> terms = new ArrayList<>(2);
        // Order matters: parent id comes first, joined by And, and mime type comes last, closed by
        // Finish, which is the same order create uses.
        terms.add(new PrototypeFiltering<>(DSQuery.FilterComparator.Is, DTParentId.class, DSQuery.FilterConnector.And));
        terms.add(new PrototypeFiltering<>(DSQuery.FilterComparator.Is, DTMimeType.class, DSQuery.FilterConnector.Finish));
        mFilter = PrototypeFilteringTerm.fromTerm(terms);
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    public DSQuery.Query create(DSQuery.Projection projection, Id parentId, DTMimeType.MimeType value) {
        // Parent P and mime type M give "DTParentId is P and DTMimeType is M", sorted by whatever
        // createSorting returns.
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTParentId.class).is(parentId)
                .and().where(DTMimeType.class).is(value).finish(), createSorting());
    }
}
