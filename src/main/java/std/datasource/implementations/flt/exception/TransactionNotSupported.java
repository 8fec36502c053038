/*
 * Unchecked exception that carries only a message, so callers do not have to declare or catch it.
 */
package std.datasource.implementations.flt.exception;

/**
 * A transaction was built with arguments its operation cannot take.
 */
public class TransactionNotSupported extends RuntimeException {
    public TransactionNotSupported(String message) {
        super(message);
    }
}
