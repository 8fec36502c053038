/*
 * Declares the data source contract: one execute entry point that runs the caller's work inside a
 * transaction, an id, and the isolation levels a caller can ask for.
 */
package std.datasource;

import std.Function;
import std.Result;

/**
 * A data source hands out transactions; all reads, writes and queries happen inside
 * {@link #execute(IsolationLevel, Function)}.
 */
public interface DataSource extends DSHandle, DSHandleLocal {

    /**
     * Runs the function within a transaction of the given isolation level. Whether the work is
     * committed or rolled back depends on the result of the function (ok commits, err rolls back),
     * as far as the data source supports it.
     */
    <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transaction);

    /**
     * This id is the one that DTOBuilder and DTOs carry as their data source id.
     */
    String getId();

    /**
     * Passed to execute; None, Default and Best are relative requests, while the remaining
     * constants name specific guarantees.
     */
    enum IsolationLevel {
        /**
         * no isolation at all: every change is applied at once
         */
        None,
        /**
         * whatever the data source prefers
         */
        Default,
        /**
         * the strongest level the data source offers
         */
        Best,
        RepeatableRead,
        MVCC,
        /**
         * all changes of a transaction are applied or none
         */
        Serializable
    }
}
