/*
 * An unchecked exception with the standard message and cause constructors. It lets code report a
 * lack of memory as an ordinary RuntimeException.
 */
package de.brilaro.core.lang;

/**
 * Unchecked exception: OutOfMemoryRuntimeException.
 */
public class OutOfMemoryRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OutOfMemoryRuntimeException() {
    }

    public OutOfMemoryRuntimeException(String message) {
        super(message);
    }

    public OutOfMemoryRuntimeException(Throwable cause) {
        super(cause);
    }

    public OutOfMemoryRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
