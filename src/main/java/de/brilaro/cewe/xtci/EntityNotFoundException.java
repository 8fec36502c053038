/*
 * Checked exception for a catalogue lookup that finds nothing. It extends Exception directly
 * rather than CodeException, so it carries only a message and a cause and no error code.
 */
package de.brilaro.cewe.xtci;

/**
 * Thrown when an article, addon, price or other entity of the catalogue is not found.
 */
public class EntityNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntityNotFoundException() {
        super();
    }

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
