/*
 * Runs each transaction on a data source borrowed from an allocator. execute asks for a source,
 * runs the work on it and then returns it to the allocator. getId reads the id from the allocator,
 * so no source has to be taken for it. Apart from the id, no data source is known outside execute.
 */
package std.datasource;

import std.Function;
import std.Result;

/**
 * A data source that is allocated by its allocator for each transaction and handed back after it;
 * in between only its id is known.
 */
public class DynamicDataSource implements DataSource {

    /**
     * Provides sources and takes them back; DynamicDataSource calls provideSource and returnSource
     * as a pair around every transaction.
     */
    public interface DynamicDataSourceAllocator {
        /**
         * the id of the data source that will be provided
         */
        String getProvidable();

        Result<DataSource, DSErr> provideSource();

        /**
         * takes back a data source got from {@link #provideSource()} once it is no longer used
         */
        void returnSource(DataSource source);
    }

    private final DynamicDataSourceAllocator mAllocator;

    public DynamicDataSource(DynamicDataSourceAllocator allocator) {
        mAllocator = allocator;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transaction) {
        // allocated for this transaction only and handed back to the allocator right after it
        Result<DataSource, DSErr> src = mAllocator.provideSource();
        // When allocation fails, its DSErr is passed on and returnSource is not called, because no
        // source was handed out.
        if (src.hasErr()) {
            return Result.err(src.getErr());
        }
        // The finally block returns the source even when the inner execute throws, so a failing
        // transaction does not keep the source away from the allocator.
        try {
            return src.get().execute(isolationLevel, transaction);
        } finally {
            mAllocator.returnSource(src.get());
        }
    }

    @Override
    public String getId() {
        // Needs no allocation, so the id is available while no source is held.
        return mAllocator.getProvidable();
    }
}
