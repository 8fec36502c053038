/*
 * Checked exception for an invalid reference in a design style XML; the constructors take a
 * message and, optionally, the underlying cause.
 */
package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * An error in a design style XML: invalid reference.
 */
public class InvalidReferenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidReferenceException(String message) {
        super(message);
    }

    public InvalidReferenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
