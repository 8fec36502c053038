/*
 * Marks handles that forward their work to the pool returned by getDataSourcePool.
 */
package std.datasource;

/**
 * A handle that works on a wrapped pool.
 */
public interface DelegateDataSourcePool extends DSHandle {
    DataSourcePool getDataSourcePool();
}
