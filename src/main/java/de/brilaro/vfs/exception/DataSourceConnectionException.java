/*
 * Checked DataSourceException subtype that a DataSourceAction may throw; VFSFoundation turns it
 * into an unchecked FileSystemException.
 */
package de.brilaro.vfs.exception;

public class DataSourceConnectionException extends DataSourceException {
    public DataSourceConnectionException() {
    }

    public DataSourceConnectionException(String message) {
        super(message);
    }

    public DataSourceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceConnectionException(Throwable cause) {
        super(cause);
    }
}
