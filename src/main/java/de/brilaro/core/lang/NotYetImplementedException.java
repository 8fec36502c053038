/*
 * An unchecked exception with constructors for no arguments, a message, a cause, or both. Callers
 * need not declare it in throws clauses.
 */
package de.brilaro.core.lang;

/**
 * Unchecked exception: NotYetImplementedException.
 */
public class NotYetImplementedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotYetImplementedException() {
    }

    public NotYetImplementedException(String message) {
        super(message);
    }

    public NotYetImplementedException(Throwable cause) {
        super(cause);
    }

    public NotYetImplementedException(String message, Throwable cause) {
        super(message, cause);
    }
}
