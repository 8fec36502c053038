/*
 * A DataSourceException subtype whose four constructors only pass message and cause through to the
 * superclass.
 */
package de.brilaro.vfs.foundation.exception;

public class DataSourceServiceException extends DataSourceException {
    public DataSourceServiceException() {
    }

    public DataSourceServiceException(String message) {
        super(message);
    }

    public DataSourceServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceServiceException(Throwable cause) {
        super(cause);
    }
}
