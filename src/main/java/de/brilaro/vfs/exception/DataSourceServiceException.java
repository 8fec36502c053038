/*
 * Checked DataSourceException subtype that a DataSourceAction may throw; VFSFoundation reports its
 * simple class name among the failure details.
 */
package de.brilaro.vfs.exception;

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
