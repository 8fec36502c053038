package de.brilaro.cewe.resources;

/**
 * The catalogue's not-found error as the resource providers declare it; the same as the one of
 * the order service, so either catch works.
 */
public class EntityNotFoundException extends de.brilaro.cewe.xtci.EntityNotFoundException {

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
