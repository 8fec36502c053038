/*
 * Unchecked exception for every store failure, so callers need no throws clauses; it also wraps
 * lower-level causes such as SQLException.
 */
package de.brilaro.jkvc;

/**
 * A key-value store operation failed.
 */
public class KVCException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KVCException() {
    }

    public KVCException(String message) {
        super(message);
    }

    public KVCException(Throwable cause) {
        super(cause);
    }
}
