/*
 * Unchecked exception built from a message, a cause, or both; it adds no state of its own.
 */
package de.brilaro.cewe.resources;

/**
 * The catalogue's not-found error as the resource providers declare it; unchecked, as
 * DesignsProviderImpl throws it undeclared (the order service's one is checked).
 */
public class EntityNotFoundException extends RuntimeException {

    /**
     * An explicit serial version, so the value is not computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    public EntityNotFoundException(String message) {
        super(message);
    }

    public EntityNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityNotFoundException(Throwable cause) {
        super(cause);
    }
}
