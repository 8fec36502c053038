/*
 * Checked DataSourceException subtype that a DataSourceAction may throw; handleDataSourceAction
 * wraps it, reporting its simple class name in the details.
 */
package de.brilaro.vfs.exception;

public class DataSourceAccessDeniedException extends DataSourceException {
    public DataSourceAccessDeniedException() {
    }

    public DataSourceAccessDeniedException(String message) {
        super(message);
    }

    public DataSourceAccessDeniedException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceAccessDeniedException(Throwable cause) {
        super(cause);
    }
}
