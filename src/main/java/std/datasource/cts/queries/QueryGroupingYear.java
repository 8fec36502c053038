/*
 * Describes a query over all entries grouped by DTYear, with no filter and no sorting. The
 * grouping is built once into the mGrouping prototype that getGrouping reports. The create method
 * builds its query from the same createGrouping, so the two stay in step. The access type adds
 * nothing to QueryAccess.
 */
package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.dao.DTYear;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeGroupingTerm;
import std.datasource.cts.QueryAccess;

/**
 * All entries grouped by year (one entry per year, with DTYear and DTCount).
 */
public class QueryGroupingYear extends AbsBasicQuery<QueryGroupingYear.QueryGroupingYearAccess> {

    private final PrototypeGroupingTerm mGrouping = PrototypeGroupingTerm.fromExpression(createGrouping());

    QueryGroupingYear() {
    }

    private static DSQuery.Grouping createGrouping() {
        return DSQuery.GroupingBuilder.groupBy(DTYear.class);
    }

    @Override
    protected PrototypeGroupingTerm getGrouping() {
        return mGrouping;
    }

    public DSQuery.Query create(DSQuery.Projection projection) {
        // Both trailing Optional<Long> arguments are left empty.
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), createGrouping(),
                Optional.<Long>none(), Optional.<Long>none());
    }

    @Override
    protected QueryGroupingYearAccess createAccess(DSQuery.Query query) {
        return new QueryGroupingYearAccess(query);
    }

    public static class QueryGroupingYearAccess extends QueryAccess {
        QueryGroupingYearAccess(DSQuery.Query query) {
            super(query);
        }
    }
}
