package std.datasource;

import std.Result;

/**
 * A data source whose one transaction never changes, so its abstractions can be asked for
 * directly.
 */
public interface StaticDataSource extends DataSource {
    <T> Result<T, DSErr> getAbstraction(Class<T> type);
}
