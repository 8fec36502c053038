/*
 * Checked root of the data source failures; handleDataSourceAction catches it and rethrows it as a
 * FileSystemException with a DataSourceExceptionWithDetails cause.
 */
package de.brilaro.vfs.exception;

/**
 * Failure of a data source behind a virtual file system.
 */
public class DataSourceException extends Exception {
    public DataSourceException() {
    }

    public DataSourceException(String message) {
        super(message);
    }

    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceException(Throwable cause) {
        super(cause);
    }
}
