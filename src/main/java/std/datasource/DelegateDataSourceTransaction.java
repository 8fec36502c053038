/*
 * Marks handles that work inside the transaction returned by getDataSourceTransaction.
 */
package std.datasource;

/**
 * A handle that works within a wrapped transaction.
 */
public interface DelegateDataSourceTransaction extends DSHandle, DSHandleLocal {
    DataSourceTransaction getDataSourceTransaction();
}
