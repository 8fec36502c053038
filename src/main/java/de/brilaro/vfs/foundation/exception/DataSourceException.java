/*
 * Subtype of the general vfs DataSourceException for failures of foundation data sources, so
 * handlers of the general type catch it too. Every constructor hands its arguments unchanged to
 * the superclass.
 */
package de.brilaro.vfs.foundation.exception;

/**
 * Failure of a foundation data source.
 */
public class DataSourceException extends de.brilaro.vfs.exception.DataSourceException {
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
