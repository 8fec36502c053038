/*
 * Checked exception that clustering and event loading use to report failures, with an optional
 * message and cause.
 */
package de.brilaro.cewe.applib_book.maic.model;

public class MaicException
        extends Exception {
    public MaicException() {
        super();
    }

    public MaicException(String message) {
        super(message);
    }

    public MaicException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaicException(Throwable cause) {
        super(cause);
    }
}
