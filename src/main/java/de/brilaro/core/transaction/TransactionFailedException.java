/*
 * Unchecked exception for transactions that failed or can no longer be used, carrying a message
 * and optionally the cause.
 */
package de.brilaro.core.transaction;

/**
 * A transaction cannot be used (any more) or failed.
 */
public class TransactionFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransactionFailedException(String message) {
        super(message);
    }

    public TransactionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
