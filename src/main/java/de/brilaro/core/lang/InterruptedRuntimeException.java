/*
 * An unchecked exception with the usual four constructors taking an optional message and cause. It
 * needs no throws clause to pass up a call stack.
 */
package de.brilaro.core.lang;

/**
 * Unchecked exception: InterruptedRuntimeException.
 */
public class InterruptedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InterruptedRuntimeException() {
    }

    public InterruptedRuntimeException(String message) {
        super(message);
    }

    public InterruptedRuntimeException(Throwable cause) {
        super(cause);
    }

    public InterruptedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
