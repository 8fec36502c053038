/*
 * Wraps a DataSource so that registered functions rewrite the data crossing it. In-pipes rewrite
 * field values inside query filters on the way to the delegate. Out-pipes rewrite field values of
 * each DTO read back, and abstraction pipes replace the abstraction objects a transaction hands
 * out. The builder collects the pipes in order, and create copies them into a wrapper that
 * forwards execute to the delegate and wraps every transaction it gets. Within each list the pipes
 * run in registration order, so two pipes on the same type compose.
 */
package std.datasource.implementations;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;

/**
 * This builder provides an easy way to create a simple "one-in one-out"
 * style DataSource implementation.
 */
public final class PipedDataSourceBuilder {

    /**
     * Stays null unless setId is called, in which case the created source reports the delegate's
     * id.
     */
    private String mId;
    private List<Pipe<?, ?>> mIn = new ArrayList<>();
    private List<Pipe<?, ?>> mOut = new ArrayList<>();
    private List<Pipe<?, ?>> mAbstractions = new ArrayList<>();
    private DataSource mDelegate;

    private PipedDataSourceBuilder(DataSource delegate) {
        mDelegate = delegate;
    }

    public static PipedDataSourceBuilder createPipe(DataSource delegate) {
        return new PipedDataSourceBuilder(delegate);
    }

    public PipedDataSourceBuilder setId(@Nullable String id) {
        mId = id;
        return this;
    }

    /**
     * Registered for query filters: every value of the field in a filter is replaced by the
     * function's result before the query reaches the delegate.
     */
    public <T, F extends Field<T>> PipedDataSourceBuilder pipeInField(Class<F> field, Function<T, T> function) {
        mIn.add(new Pipe<>(field, function));
        return this;
    }

    /**
     * Registered for results: the field's value in each DTO read through DSQuery is replaced by
     * the function's result.
     */
    public <T, F extends Field<T>> PipedDataSourceBuilder pipeOutField(Class<F> field, Function<T, T> function) {
        mOut.add(new Pipe<>(field, function));
        return this;
    }


    /**
     * The pipe applies only when getAbstraction is asked for exactly this class, since matching
     * uses class identity.
     */
    public <T> PipedDataSourceBuilder pipeAbstraction(Class<T> field, Function<T, T> function) {
        mAbstractions.add(new Pipe<>(field, function));
        return this;
    }

    /**
     * The lists are copied, so pipes added to this builder afterwards do not change sources
     * already created.
     */
    public DataSource create() {
        return new DelegateConfigurableDataSourceInternal(
                mId,
                new ArrayList<>(mIn),
                new ArrayList<>(mOut),
                new ArrayList<>(mAbstractions),
                mDelegate);
    }

    /**
     * Transaction wrapper that serves a piping DSQuery in place of the delegate's and forwards
     * every other abstraction request unchanged.
     */
    static class DelegateConfigurableDataSourceTransactionInternal implements DataSourceTransaction {
        private final DataSourceTransaction mTransaction;
        private final DelegateConfigurableDataSourceInternal mParent;

        public DelegateConfigurableDataSourceTransactionInternal(DelegateConfigurableDataSourceInternal parent, DataSourceTransaction delegate) {
            mTransaction = delegate;
            mParent = parent;
        }

        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
            if (abstraction == DSQuery.class) {
                Result<DSQuery, DSErr> supResult = mTransaction.getAbstraction(DSQuery.class);
                // A failure to get the delegate's DSQuery is returned as it is, retyped to the
                // requested abstraction.
                if (supResult.hasErr()) {
                    return Result.castErr(supResult);
                }
                DSQuery sup = supResult.get();
                return Result.ok(abstraction.cast(new DSQuery() {

                    @Override
                    public Result<Capabilities, DSErr> getCapabilities() {
                        return sup.getCapabilities();
                    }

                    @Override
                    public <T> Result<T, DSErr> withEntries(Query query, std.Function<Result<T, DSErr>, Iterator<DTO>> action) {
                        // The in-pipes rewrite the query before the delegate runs it, and the
                        // delegate's iterator is wrapped before the caller's action sees it.
                        return sup.withEntries(mParent.pipeQuery(query), iterator -> {
                            class MyPipingDelegateIterator extends DelegateConfigurableIterator<DTO> {

                                public MyPipingDelegateIterator(Iterator<DTO> iterator) {
                                    super(iterator);
                                }


                                /**
                                 * Only successful reads go through the out-pipes; an error result
                                 * passes through unchanged.
                                 */
                                @Override
                                public Result<DTO, DSErr> getCurrent() {
                                    Result<DTO, DSErr> current = super.getCurrent();
                                    if (current.isOk()) {
                                        return Result.ok(mParent.pipeDTO(current.get()));
                                    } else {
                                        return current;
                                    }
                                }

                                /**
                                 * Re-wraps the revalidated iterator in this class. The base class
                                 * would wrap it in a plain delegating iterator, and the out-pipes
                                 * would stop applying.
                                 */
                                @Override
                                public Result<Iterator<DTO>, DSErr> revalidate() {
                                    return super.revalidate().flatMap(it -> Result.ok(new MyPipingDelegateIterator(it)));
                                }
                            }
                            return action.apply(new MyPipingDelegateIterator(iterator));
                        });
                    }

                }));
            }
            return mTransaction.getAbstraction(abstraction);
        }

    }

    /**
     * The DataSource returned by create; it holds the pipe lists and applies them.
     */
    static class DelegateConfigurableDataSourceInternal implements DataSource {

        private final String mId;

        private final List<Pipe<?, ?>> mIn;
        private final List<Pipe<?, ?>> mOut;
        private final List<Pipe<?, ?>> mAbstractions;
        private final DataSource mDelegate;

        DelegateConfigurableDataSourceInternal(
                @Nullable String id,
                List<Pipe<?, ?>> in,
                List<Pipe<?, ?>> out,
                List<Pipe<?, ?>> abstractions,
                DataSource delegate
        ) {
            // A null id falls back to the delegate's id, read once here.
            mId = id == null ? delegate.getId() : id;
            mIn = in;
            mOut = out;
            mAbstractions = abstractions;
            mDelegate = delegate;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> action) {
            return mDelegate.execute(isolationLevel, delegateTransaction -> {
                return action.apply(new PipedDataSourceBuilder.DelegateConfigurableDataSourceTransactionInternal(this, delegateTransaction) {
                    // passes the delegate's abstractions through the registered abstraction pipes
                    @Override
                    public <A> Result<A, DSErr> getAbstraction(Class<A> abstraction) {
                        // super first swaps in the piping DSQuery, and the abstraction pipes then
                        // run on whatever it returns, so a pipe registered for DSQuery wraps the
                        // piping one.
                        Result<A, DSErr> result = super.getAbstraction(abstraction);
                        // Errors from the delegate skip the abstraction pipes.
                        if (result.hasErr()) {
                            return result;
                        }
                        return Result.ok(pipeNonDTO(abstraction, result.get()));
                    }
                });
            });
        }

        private DSQuery.Sorting pipeSorting(DSQuery.Sorting sorting) {
            return sorting;
        }

        private DSQuery.Grouping pipeGrouping(DSQuery.Grouping grouping) {
            return grouping;
        }

        /**
         * Each pipe rewrites the filter produced by the previous one. The raw casts drop generics
         * that cannot be checked across the mixed pipe list.
         */
        @SuppressWarnings("unchecked")
        private DSQuery.Filter pipeFilter(DSQuery.Filter filter) {
            DSQuery.Filter result = filter;
            for (Pipe<?, ?> pipe : mIn) {
                result = result.replaceAll((Class) pipe.type, (Function) pipe.function);

            }
            return result;
        }

        /**
         * Rebuilds the query with the piped filter. Projection, sorting, grouping, limit and page
         * size carry over unchanged, since their pipe methods return their input.
         */
        private DSQuery.Query pipeQuery(DSQuery.Query query) {
            return DSQuery.Query.create(
                    pipeProjection(query.getProjection()),
                    pipeFilter(query.getFilter()),
                    pipeSorting(query.getSorting()),
                    pipeGrouping(query.getGrouping()),
                    query.getLimit(),
                    query.getPageSize()
            );
        }

        private DSQuery.Projection pipeProjection(DSQuery.Projection projection) {
            return projection;
        }

        @SuppressWarnings("unchecked")
        private DTO pipeDTO(DTO dto) {
            DTO result = dto;
            for (Pipe<?, ?> pipe : mOut) {
                // Passes this source's id, which is the delegate's unless setId gave another.
                result = result.replaceFieldValue(getId(), (Class) pipe.type, (Function) pipe.function);
                //dirty hack for root directories
                Path path = result.get(DTPath.class, null);
                // When at least one out-pipe exists, a DTO whose DTPath equals the root loses its
                // parent path and parent id fields.
                if (Path.getRoot().equals(path)) {
                    result = result.removeField(DTParentPath.class, DTParentId.class);
                }

            }
            return result;
        }

        /**
         * Applies each abstraction pipe whose type is exactly cls, in registration order, feeding
         * each one the previous result. With no match the value comes back unchanged.
         */
        @SuppressWarnings("all")
        final <T> T pipeNonDTO(Class<T> cls, T value) {
            T result = value;
            for (Pipe<?, ?> pipe : mAbstractions) {
                if (pipe.type == cls) {
                    result = ((Function<T, T>) pipe.function).apply(result);
                }
            }
            return result;
        }

    }

    /**
     * Pairs the class a pipe is keyed by with the function that rewrites matching values.
     */
    private static class Pipe<F, T> {
        private Class<F> type;
        private Function<T, T> function;

        Pipe(Class<F> type, Function<T, T> function) {
            this.type = type;
            this.function = function;
        }
    }

    /**
     * Iterator that forwards every call to another iterator; subclasses override getCurrent to
     * change what is read.
     */
    private static class DelegateConfigurableIterator<T> implements Iterator<T> {

        private final Iterator<T> mDelegate;

        public DelegateConfigurableIterator(Iterator<T> delegate) {
            this.mDelegate = delegate;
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
        public Result<Long, DSErr> move(long newPosition) {
            return mDelegate.move(newPosition);
        }

        /**
         * Wraps the revalidated iterator again so callers keep holding a wrapper; errors are
         * retyped and returned.
         */
        @Override
        public Result<Iterator<T>, DSErr> revalidate() {
            Result<Iterator<T>, DSErr> result = mDelegate.revalidate();
            if (result.hasErr()) {
                return Result.castErr(result);
            } else {
                return Result.ok(new DelegateConfigurableIterator<>(result.get()));
            }
        }
    }
}
