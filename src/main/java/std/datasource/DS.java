/*
 * Static helpers for data sources: resolving ids and parents, computing content hashes, mapping
 * throwables to DSErr, and building wrapper or in-memory data sources. Most helpers open a
 * transaction with DS.executeTransaction, ask it for an abstraction such as DSQuery, DSPathRead or
 * DSIdRead, and chain any failure through Result.flatMap, so a missing abstraction comes back as
 * an error value. asDataSource serves a copied DTO list through an in-memory DSQuery that runs
 * applyFilter and then applySorting. The deprecated pipe helpers subclass
 * DelegateDataSourceInternal, whose transactions rewrite queries on the way in and DTOs and
 * abstractions on the way out through overridable hooks.
 */
package std.datasource;

import io.IOErr;
import io.Streams;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Function;
import std.HashCalculator;
import std.None;
import std.Panic;
import std.Result;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;

public class DS extends DSStatic13Backoff {

    /**
     * Throwing here means no instance can be made, even through reflection; every member is
     * static.
     */
    private DS() {
        throw new InternalError();
    }

    /**
     * Wraps a data source in a proxy whose destroy call is ignored.
     *
     * @param ds   data source
     * @param <T>  type
     * @return     wrapped data source
     */
    public static <T extends DataSource & Destroyable> DataSource undestroyable(T ds) {
        return new UndestroyableDataSource<>(ds);
    }

    /**
     * The DTO lookup and the DTParentId extraction are chained, so an error from either step is
     * what gets returned.
     */
    public static Result<Id, DSErr> getParent(DataSourcePool dsp, Id id) {
        Result<DTO, DSErr> dto = get(dsp, id);
        return dto.flatMap(x -> x.get(DTParentId.class));
    }

    /**
     * Falls back in a fixed order: display name, then the last name of the path, then the last
     * segment of the id, which this code expects every DTO to carry.
     */
    public static String getReadableName(DTO dto) {
        String name = dto.get(DTDisplayName.class, null);
        if (name != null) return name;

        Path path = dto.get(DTPath.class, null);
        if (path != null) return path.getName();

        return dto.get(DTId.class).get().getLastSegment();
    }

    /**
     * When the transaction offers DSPathId, the id is built directly from the path and the given
     * data source id without any query; otherwise a query projecting only DTId is run for the
     * path.
     */
    public static Result<Id, DSErr> resolveId(String ds, DataSourceTransaction tx, Path path) {
        if (tx.getAbstraction(DSPathId.class).isOk()) {
            return Result.ok(path.toId(ds));
        }
        return get(tx, DSQuery.ProjectionBuilder.select(
                        DTId.class), path)
                .flatMap(x -> x.get(DTId.class));
    }

    /**
     * Same resolution as the transaction variant, but it opens its own transaction at Default
     * isolation and takes the data source id from ds.getId().
     */
    public static Result<Id, DSErr> resolveId(DataSource ds, Path path) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, (tx) -> {
            if (tx.getAbstraction(DSPathId.class).isOk()) {
                return Result.ok(path.toId(ds.getId()));
            }

            return get(
                    tx,
                    DSQuery.ProjectionBuilder.select(DTId.class), path)
                    .flatMap(x -> x.get(DTId.class));
        });
    }

    /**
     * Fails with the transaction's error when the source offers no DSQuery abstraction.
     */
    public static Result<Capabilities, DSErr> getCapabilities(DataSource ds) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, (tx) -> {
            return tx.getAbstraction(DSQuery.class).flatMap(q -> q.getCapabilities());
        });
    }

    @Deprecated
    public static DataSource newId(DataSource ds, String newId) {
        // Only getId is overridden; transactions still pass through
        // DelegateDataSourceTransactionInternal, whose hooks are identity here, so data is
        // unchanged.
        DelegateDataSourceInternal dds = new DelegateDataSourceInternal(ds) {
            @Override
            public String getId() {
                return newId;
            }
        };
        return dds;
    }

    /**
     * pipes field values (queried and resulting) to and from a field
     */
    @Deprecated
    public static <T, F extends Field<T>> DataSource pipeField(
            DataSource ds,
            Class<F> fieldType,
            Function<T, T> queryFunc,
            Function<T, T> resultFunc) {
        DelegateDataSourceInternal dds = new DelegateDataSourceInternal(ds) {
            @Override
            protected DSQuery.Filter pipeFilter(DSQuery.Filter filter) {
                // Every filter value on fieldType passes through queryFunc before the query
                // reaches the wrapped source, while resultFunc is applied to the same field on
                // each returned DTO.
                return filter.replaceAll(fieldType, queryFunc);
            }

            @Override
            protected DTO pipeDTO(DTO dto) {
                // The parent hook runs first, so any piping done by a superclass still applies
                // before resultFunc.
                DTO nmd = super.pipeDTO(dto).replaceFieldValue(getId(), fieldType, resultFunc);
                Path path = nmd.get(DTPath.class, null);
                // remove parent path and id for root path
                if (Path.getRoot().equals(path)) {
                    nmd = nmd.removeField(DTParentPath.class, DTParentId.class);
                }
                return nmd;
            }
        };
        return dds;
    }

    /**
     * pipes abstractions of the given type through a function
     */
    @Deprecated
    public static <T> DataSource pipeAbstraction(
            DataSource ds,
            Class<T> type,
            Function<T, T> pipe) {
        DelegateDataSourceInternal dds = new DelegateDataSourceInternal(ds) {
            @Override
            protected <X> X pipeNonDTO(Class<X> aClass, X val) {
                // Class objects are compared by identity, so only an exact match of the requested
                // abstraction type is piped; subtypes and supertypes reach the default hook
                // unchanged.
                if (aClass == (Class) type) {
                    return (X) pipe.apply((T) val);
                }
                return super.pipeNonDTO(aClass, val);
            }
        };
        return dds;
    }

    /**
     * List-backed iterator
     */

    public static <T> Iterator<T> iteratorFrom(List<T> list) {
        return new ListIterator<>(list);
    }

    public static DSErr mapDSErr(final Throwable throwable, final String message) {
        return mapDSErr(throwable, message, null, null);
    }

    /**
     * Three cases: a null throwable gives a ProtocolError carrying the message; a
     * FileNotFoundException goes to DSErr.auto and the message is not used; anything else becomes
     * a channel IO error wrapping IOErr.fromException. dsId and path are attached only when
     * non-null, so the two-argument overload leaves both unset.
     */
    public static DSErr mapDSErr(final Throwable throwable, final String message, String dsId, Path path) {

        if (throwable == null) {
            DSErr err = new DSErr(DSErr.DSErrType.ProtocolError, message);
            if (dsId != null) {
                err.setDataSourceId(dsId);
            }
            if (path != null) {
                err.setPath(path);
            }
            return err;
        }

        if (throwable instanceof FileNotFoundException) {
            DSErr err = DSErr.auto(throwable);
            if (dsId != null) {
                err.setDataSourceId(dsId);
            }
            if (path != null) {
                err.setPath(path);
            }
            return err;
        }
        DSErr err = DSErr.channelIoErr(message, IOErr.fromException(throwable));
        if (dsId != null) {
            err.setDataSourceId(dsId);
        }
        if (path != null) {
            err.setPath(path);
        }
        return err;
    }

    public static Result<None, DSErr> addRoot(
            DataSource ds,
            DataSource.IsolationLevel il,
            Path path) {
        // Fails with the transaction's error when the source offers no DSPathTransactionRoot
        // abstraction.
        return DS.executeTransaction(ds, il, (tx) -> {
            return tx.getAbstraction(DSPathTransactionRoot.class).flatMap(r -> r.addRoot(path));
        });
    }

    /**
     * The read callback streams the content into a hashing stream backed by a null output stream,
     * so bytes are digested and discarded rather than held in memory. finish runs before the hash
     * string is read, and the finally block closes the stream even when transfer throws.
     */
    public static Result<String, DSErr> getHash(DataSourceTransaction tx, Path path, HashCalculator.HashAlgorithm algorithm) {
        return tx.getAbstraction(DSPathRead.class).flatMap(r -> r.read(path, inn -> {
            final Streams.HashingOutputStream out = Streams.createHashingOutputStream(algorithm, new Streams.NullOutputStream());
            try {
                Streams.transfer(inn, out);
                out.finish();
                return Result.ok(out.getHashString());
            } finally {
                out.close();
            }
        }));
    }

    /**
     * Opens its own transaction at Default isolation and defers to the transaction variant.
     */
    public static Result<String, DSErr> getHash(DataSource ds, Path path, HashCalculator.HashAlgorithm algorithm) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, (tx) -> {
            return getHash(tx, path, algorithm);
        });
    }

    /**
     * Same hashing as the path variant, but the content is located through DSIdRead by id.
     */
    public static Result<String, DSErr> getHash(DataSourceTransaction tx, Id id, HashCalculator.HashAlgorithm algorithm) {
        return tx.getAbstraction(DSIdRead.class).flatMap(r -> r.read(id, inn -> {
            final Streams.HashingOutputStream out = Streams.createHashingOutputStream(algorithm, new Streams.NullOutputStream());
            try {
                Streams.transfer(inn, out);
                out.finish();
                return Result.ok(out.getHashString());
            } finally {
                out.close();
            }
        }));
    }

    public static Result<String, DSErr> getHash(DataSource ds, Id id, HashCalculator.HashAlgorithm algorithm) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, (tx) -> {
            return getHash(tx, id, algorithm);
        });
    }

    /**
     * Creates a StaticDataSource from a list of DTOs.
     * <p>
     * Only filtering and sorting are supported; grouped queries fail.
     *
     * @param dtos         list of dtos (copied on creation)
     * @return             data source
     */
    public static StaticDataSource asDataSource(String id, List<DTO> dtos) {

        // defensive copy of the list
        ArrayList<DTO> defensiveCopy = new ArrayList<>(dtos);

        // One MyTx instance backs every call: execute ignores the isolation level and hands that
        // same transaction to the callback, and the source's own getAbstraction forwards to it.
        return new StaticDataSource() {

            private final MyTx mTx = new MyTx();

            public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
                return mTx.getAbstraction(type);
            }

            public String getId() {
                return id;
            }

            public <T> Result<T, DSErr> execute(DataSource.IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transaction) {
                return transaction.apply(mTx);
            }

            class MyTx implements DataSourceTransaction {

                /**
                 * The query handler reads only the defensive copy, so later changes to the
                 * caller's list do not affect results.
                 */
                private final DSQuery mDSQuery = new DSQuery() {
                    @Override
                    public Result<Capabilities, DSErr> getCapabilities() {
                        return mCapabilities;
                    }

                    // applyFilter always returns a new list, even when there are no directives, so
                    // the in-place sort below never reorders the shared defensive copy; the filter
                    // must stay ahead of the sort for that reason.
                    @Override
                    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> iterator) {
                        // only reference
                        List<DTO> myDtos = defensiveCopy;

                        // filter
                        myDtos = applyFilter(myDtos, query.getFilter());

                        // Any grouping field makes the query fail with invalidQuery, after
                        // filtering but before sorting.
                        if (query.getGrouping().getGroupingFields().size() > 0) return Result.err(DSErr.invalidQuery(query));


                        // sort
                        applySorting(myDtos, query.getSorting());

                        return iterator.apply(DS.iteratorFrom(myDtos));
                    }
                };

                /**
                 * Declared after mDSQuery, but it is read only when getCapabilities is called, by
                 * which point all field initializers have run.
                 */
                private final Result<Capabilities, DSErr> mCapabilities = Result.ok(
                        Capabilities.CapabilitiesBuilder.declare()
                                .addQuery(Capabilities.Cap.guaranteed(
                                        Queries.getMaster(QueryByFilterId.class)))
                                .create());

                @Override
                public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
                    // Only DSQuery is offered; asking for any other type fails, so resolveId on
                    // such a source always falls back to a query and getHash fails.
                    if (type == DSQuery.class) return Result.ok((T) mDSQuery);
                    return Result.err(DSErr.invalidAbstraction(type));
                }
            }
        };
    }

    /**
     * The comparator walks the sorting directives in order, and the first non-zero result decides.
     * Descending swaps the operands, so it reverses the whole outcome, including where missing
     * values land. In ascending order a missing value sorts before a present one: a is missing and
     * b has 5, so the result is -1 and a comes first. Values that are not Comparable tie and pass
     * the decision to the next directive.
     */
    private static void applySorting(List<DTO> dtos, DSQuery.Sorting sorting) {
        Collections.sort(dtos, (a, b) -> {
            for (DSQuery.SortingDirective sorter : sorting.getSortings()) {
                Object ofieldA;
                Object ofieldB;

                switch (sorter.getDirection()) {
                    case Ascending:
                        ofieldA = a.get(sorter.getType(), null);
                        ofieldB = b.get(sorter.getType(), null);
                        break;
                    case Descending:
                        ofieldA = b.get(sorter.getType(), null);
                        ofieldB = a.get(sorter.getType(), null);
                        break;
                    default:
                        throw new Panic();

                }

                if (ofieldA == null && ofieldB == null) {
                    continue;
                } else if (ofieldA != null && ofieldB == null) {
                    return 1;
                } else if (ofieldA == null) {
                    return -1;
                }

                if (ofieldA instanceof Comparable && ofieldB instanceof Comparable) {
                    int res = ((Comparable) ofieldA).compareTo(ofieldB);
                    if (res != 0) return res;
                }
            }
            return 0;
        });
    }

    private static List<DTO> applyFilter(List<DTO> dtos, DSQuery.Filter filter) {
        ArrayList<DTO> output = new ArrayList<>();

        // One slot per directive holds the DTO when that directive matched the current entry and
        // null otherwise; it is cleared before each entry so results from the previous entry do
        // not carry over.
        DTO[] query = new DTO[filter.getDirectives().size()];

        outer:
        for (DTO dto : dtos) {

            java.util.Arrays.fill(query, null);

            DSQuery.FilterConnector lastConnector = null;
            // Each directive's connector links it to the next one. Checks are made pairwise
            // between neighbours, and every adjacent pair must pass for the entry to be kept. And
            // needs both to match, AndNot needs the previous to match and the current not to, and
            // Or needs either one. Example: A with Or, then B; A misses and B matches, so the
            // entry is kept, and if both miss it is dropped.
            for (int qi = 0; qi < filter.getDirectives().size(); qi++) {
                DSQuery.FilterDirective directive = filter.getDirectives().get(qi);

                Object value = dto.get(directive.getType(), null);
                // An entry lacking the field never matches the directive, not even IsNot.
                if (value != null) {
                    switch (directive.getComparator()) {
                        case Is: {
                            if (value.equals(directive.getValue())) {
                                query[qi] = dto;
                            }
                            break;
                        }
                        case IsNot: {
                            if (!value.equals(directive.getValue())) {
                                query[qi] = dto;
                            }
                            break;
                        }

                        case IsLargerThan: {
                            // A value that is not Comparable never satisfies IsLargerThan or
                            // IsSmallerThan.
                            if (value instanceof Comparable) {
                                if (((Comparable) value).compareTo(directive.getValue()) > 0) query[qi] = dto;
                            }
                            break;
                        }
                        case IsSmallerThan: {
                            if (value instanceof Comparable) {
                                if (((Comparable) value).compareTo(directive.getValue()) < 0) query[qi] = dto;
                            }
                            break;
                        }
                        default: {
                            throw new Panic("not implemented");
                        }
                    }
                }

                if (lastConnector != null) {
                    switch (lastConnector) {
                        case And:
                            if (query[qi] == null || query[qi - 1] == null) {
                                continue outer;
                            }
                            break;
                        case AndNot:
                            // inverted: a match excludes the entry
                            if (query[qi] != null) {
                                continue outer;
                            }
                            break;
                        case Or:
                            // decided by the check below
                            break;
                        default:
                            throw new Panic("logic failure");
                    }
                    // neither this nor the previous directive matched
                    if (query[qi] == null && query[qi - 1] == null) {
                        continue outer;
                    }
                } else {
                    // A miss on the first directive rejects the entry only when it is the sole
                    // directive; otherwise the decision waits for the connector to the next
                    // directive.
                    if (query[qi] == null) {
                        if (query.length <= qi + 1) {
                            // no match
                            continue outer;
                        }
                    }
                }

                lastConnector = directive.getConnector();

            } // end for every query value
            // Reached only when no check above skipped the entry.
            output.add(dto);
        }
        return output;
    }

    /**
     * Forwards execution, id and toString to the wrapped source, so logs show the wrapped source,
     * but destroy only logs at info level and never reaches the wrapped source.
     */
    private static class UndestroyableDataSource<T extends Destroyable & DataSource> implements DataSource, Destroyable {

        private final T mDelegate;

        public UndestroyableDataSource(T ds) {
            mDelegate = ds;
        }

        @Override
        public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
            // Runs through the shared executeTransaction helper with the wrapped source rather
            // than calling its execute method directly.
            return executeTransaction(mDelegate, isolationLevel, fn);
        }

        @Override
        public String getId() {
            return mDelegate.getId();
        }

        @Override
        public void destroy() {
            LoggerFactory.getLogger(getClass()).info("destruction of {} not allowed", mDelegate);
        }

        @Override
        public String toString() {
            return mDelegate.toString();
        }
    }

    /**
     * Forwards every call to the wrapped iterator; revalidate wraps the fresh iterator again, and
     * subclasses override it to keep their own behaviour after revalidation.
     */
    private static class DelegateIterator<T> implements Iterator<T> {

        private final Iterator<T> mDelegate;

        public DelegateIterator(Iterator<T> delegate) {
            mDelegate = delegate;
        }

        @Override
        public Result<T, DSErr> getCurrent() {
            return mDelegate.getCurrent();
        }

        @Override
        public Result<Long, DSErr> getSizeHint() {
            return mDelegate.getSizeHint();
        }

        @Override
        public Result<Long, DSErr> move(long i) {
            return mDelegate.move(i);
        }

        @Override
        public Result<Iterator<T>, DSErr> revalidate() {
            Result<Iterator<T>, DSErr> result = mDelegate.revalidate();
            if (result.hasErr()) {
                // The error is passed on as it is, with only its value type changed.
                return Result.castErr(result);
            }
            return Result.ok(new DelegateIterator(result.get()));
        }
    }

    @Deprecated
    static class DelegateDataSourceTransactionInternal implements DataSourceTransaction {

        private final DataSourceTransaction mTransaction;
        private final DelegateDataSourceInternal mParent;

        public DelegateDataSourceTransactionInternal(DelegateDataSourceInternal parent, DataSourceTransaction tx) {
            mTransaction = tx;
            mParent = parent;
        }

        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
            // DSQuery is treated specially: the query passes through the parent's pipeQuery before
            // forwarding, and each DTO read through getCurrent passes through pipeDTO; errors from
            // getCurrent are passed on unpiped. Capabilities are forwarded unchanged.
            if (type == DSQuery.class) {
                Result<DSQuery, DSErr> superResult = mTransaction.getAbstraction(DSQuery.class);
                if (superResult.hasErr()) {
                    return Result.castErr(superResult);
                }
                DSQuery superQuery = superResult.get();
                return Result.ok((T) new DSQuery() {
                    @Override
                    public Result<Capabilities, DSErr> getCapabilities() {
                        return superQuery.getCapabilities();
                    }

                    @Override
                    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> iterator) {
                        query = mParent.pipeQuery(query);
                        return superQuery.withEntries(query, (result) -> {
                            class MyPipingDelegateIterator extends DelegateIterator<DTO> {
                                public MyPipingDelegateIterator(Iterator<DTO> delegate) {
                                    super(delegate);
                                }

                                @Override
                                public Result<DTO, DSErr> getCurrent() {
                                    Result<DTO, DSErr> current = super.getCurrent();
                                    return current.isOk() ? Result.ok(mParent.pipeDTO(current.get())) : current;
                                }

                                @Override
                                public Result<Iterator<DTO>, DSErr> revalidate() {
                                    // Wraps the revalidated iterator in a new piping iterator so
                                    // DTOs read after revalidation are still piped.
                                    return super.revalidate().flatMap(n -> Result.ok(new MyPipingDelegateIterator(n)));
                                }
                            }
                            return iterator.apply(new MyPipingDelegateIterator(result));
                        });
                    }
                });
            }
            // Every abstraction other than DSQuery is taken from the wrapped transaction and
            // passed through the parent's pipeNonDTO hook.
            return mTransaction.getAbstraction(type).flatMap(a -> Result.ok(mParent.pipeNonDTO(type, a)));
        }
    }

    @Deprecated
    static class DelegateDataSourceInternal implements DataSource {

        private final DataSource mDelegate;

        public DelegateDataSourceInternal(DataSource ds) {
            mDelegate = ds;
        }

        @Override
        public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
            // Every transaction from the wrapped source is wrapped before the callback sees it,
            // which is how the pipe hooks take effect.
            return mDelegate.execute(isolationLevel, (tx) -> {
                return fn.apply(new DelegateDataSourceTransactionInternal(this, tx));
            });
        }

        protected DSQuery.Query pipeQuery(DSQuery.Query query) {
            // Rebuilt from the four overridable hooks; limit and page size are carried over
            // without change.
            return DSQuery.Query.create(
                    pipeProjection(query.getProjection()),
                    pipeFilter(query.getFilter()),
                    pipeSorting(query.getSorting()),
                    pipeGrouping(query.getGrouping()),
                    query.getLimit(),
                    query.getPageSize());
        }

        @Override
        public String getId() {
            return mDelegate.getId();
        }

        /**
         * The pipe hooks below default to identity, so subclasses override only the parts they
         * need to change.
         */
        protected <T> T pipeNonDTO(Class<T> aClass, T val) {
            return val;
        }

        protected DTO pipeDTO(DTO dto) {
            return dto;
        }

        protected DSQuery.Filter pipeFilter(DSQuery.Filter filter) {
            return filter;
        }

        protected DSQuery.Projection pipeProjection(DSQuery.Projection projection) {
            return projection;
        }

        protected DSQuery.Sorting pipeSorting(DSQuery.Sorting sorting) {
            return sorting;
        }

        protected DSQuery.Grouping pipeGrouping(DSQuery.Grouping grouping) {
            return grouping;
        }
    }

}
