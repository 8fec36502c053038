/*
 * Checked DataSourceException subtype that a DataSourceAction may throw; handleDataSourceAction
 * wraps it with action, uri and path.
 */
package de.brilaro.vfs.exception;

public class DataSourceEntryNotFoundException extends DataSourceException {
    public DataSourceEntryNotFoundException() {
    }

    public DataSourceEntryNotFoundException(String message) {
        super(message);
    }

    public DataSourceEntryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceEntryNotFoundException(Throwable cause) {
        super(cause);
    }
}
