/*
 * Timeout as an I/O failure, so handlers catch it as java.io.IOException; it is unrelated to the
 * concurrent TimeoutException.
 */
package de.brilaro.core.io;

/**
 * An I/O operation did not finish in time.
 */
public class TimeoutException extends IOException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(String message) {
        super(message);
    }
}
