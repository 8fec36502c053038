/*
 * Marks handles that forward their work to the DataSource returned by getDataSource.
 */
package std.datasource;

/**
 * A handle that works on a wrapped data source.
 */
public interface DelegateDataSource extends DSHandle, DSHandleLocal {
    DataSource getDataSource();
}
