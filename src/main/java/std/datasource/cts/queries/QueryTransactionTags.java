/*
 * Describes a query over all entries grouped by DTSnapshot, with neither filter nor sorting.
 * createGrouping feeds both the prototype kept in mGrouping, which getGrouping reports, and each
 * query that create builds, which keeps the two identical. QueryTransactionTagsAccess only wraps
 * the query as a plain QueryAccess.
 */
package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeGroupingTerm;
import std.datasource.cts.QueryAccess;

/**
 * The tags (snapshots) of a transactional data source: all entries grouped by snapshot.
 */
public class QueryTransactionTags extends AbsBasicQuery<QueryTransactionTags.QueryTransactionTagsAccess> {

    private final PrototypeGroupingTerm mGrouping = PrototypeGroupingTerm.fromExpression(createGrouping());

    QueryTransactionTags() {
    }

    private static DSQuery.Grouping createGrouping() {
        return DSQuery.GroupingBuilder.groupBy(DTSnapshot.class);
    }

    @Override
    protected PrototypeGroupingTerm getGrouping() {
        return mGrouping;
    }

    public DSQuery.Query create(DSQuery.Projection projection) {
        // The two Optional<Long> arguments after the grouping stay empty, as in QueryGroupingYear.
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), createGrouping(),
                Optional.<Long>none(), Optional.<Long>none());
    }

    @Override
    protected QueryTransactionTagsAccess createAccess(DSQuery.Query query) {
        return new QueryTransactionTagsAccess(query);
    }

    public static class QueryTransactionTagsAccess extends QueryAccess {
        QueryTransactionTagsAccess(DSQuery.Query query) {
            super(query);
        }
    }
}
