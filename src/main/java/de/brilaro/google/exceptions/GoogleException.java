/*
 * Checked base type for the Google client's errors; each constructor passes its message and cause
 * up to Exception.
 */
package de.brilaro.google.exceptions;

public abstract class GoogleException extends Exception {
    public GoogleException() {
    }

    public GoogleException(String detailMessage) {
        super(detailMessage);
    }

    public GoogleException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GoogleException(Throwable throwable) {
        super(throwable);
    }
}
