/*
 * An unchecked exception for input/output failures. It offers the four standard message and cause
 * constructors.
 */
package de.brilaro.core.lang;

/**
 * Unchecked exception: RuntimeIOException.
 */
public class RuntimeIOException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuntimeIOException() {
    }

    public RuntimeIOException(String message) {
        super(message);
    }

    public RuntimeIOException(Throwable cause) {
        super(cause);
    }

    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
