/*
 * Checked exception for a design style XML element lacking an attribute it requires; both
 * constructors take a message, one also a cause.
 */
package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * An error in a design style XML: missing required attribute.
 */
public class MissingRequiredAttributeException extends Exception {
    private static final long serialVersionUID = 1L;

    public MissingRequiredAttributeException(String message) {
        super(message);
    }

    public MissingRequiredAttributeException(String message, Throwable cause) {
        super(message, cause);
    }
}
