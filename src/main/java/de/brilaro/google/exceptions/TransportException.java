package de.brilaro.google.exceptions;

/**
 * Thrown if something went wrong on the underlying transport layer
 */
public class TransportException extends GoogleException {
    /**
     * Wraps failures below the HTTP status level, such as connection or read errors.
     */
    public TransportException() {
    }

    public TransportException(String detailMessage) {
        super(detailMessage);
    }

    public TransportException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TransportException(Throwable throwable) {
        super(throwable);
    }
}
