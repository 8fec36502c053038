/*
 * An unchecked exception with four constructors covering no details, a message, a cause, or both.
 * It can be thrown without being declared.
 */
package de.brilaro.core.lang;

/**
 * Unchecked exception: OperationNotSupportedException.
 */
public class OperationNotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OperationNotSupportedException() {
    }

    public OperationNotSupportedException(String message) {
        super(message);
    }

    public OperationNotSupportedException(Throwable cause) {
        super(cause);
    }

    public OperationNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
