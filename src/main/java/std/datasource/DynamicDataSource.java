package std.datasource;

import std.Function;
import std.Result;

/**
 * A data source that is allocated on first use by its allocator; until then only its id is known.
 */
public class DynamicDataSource implements DataSource {

    public interface DynamicDataSourceAllocator {
        /**
         * the id of the data source that will be provided
         */
        String getProvidable();

        Result<DataSource, DSErr> provideSource();
    }

    private final DynamicDataSourceAllocator mAllocator;
    private DataSource mSource;

    public DynamicDataSource(DynamicDataSourceAllocator allocator) {
        mAllocator = allocator;
    }

    private synchronized Result<DataSource, DSErr> getSource() {
        if (mSource != null) {
            return Result.ok(mSource);
        }
        Result<DataSource, DSErr> res = mAllocator.provideSource();
        if (res.isOk()) {
            mSource = res.get();
        }
        return res;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transaction) {
        return getSource().flatMap(ds -> ds.execute(isolationLevel, transaction));
    }

    @Override
    public String getId() {
        return mAllocator.getProvidable();
    }
}
