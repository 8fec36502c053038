/*
 * Unchecked exception for borders that cannot be found or created, so callers need not declare it;
 * the cause form keeps the underlying error.
 */
package de.brilaro.cewe.wdyppm.v1.border;

/**
 * A border cannot be found or created.
 */
public class BorderException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BorderException(String message) {
        super(message);
    }

    public BorderException(String message, Throwable cause) {
        super(message, cause);
    }
}
