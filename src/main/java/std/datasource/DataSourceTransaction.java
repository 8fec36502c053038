package std.datasource;

import std.Result;

/**
 * A transaction offers its abstractions (DSPathRead, DSQuery, ...) by interface type.
 */
public interface DataSourceTransaction extends DSHandle, DSHandleLocal {
    <T> Result<T, DSErr> getAbstraction(Class<T> type);
}
