/*
 * Checked exception for a boolean value in a design style XML that cannot be accepted, with an
 * optional underlying cause.
 */
package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * An error in a design style XML: invalid boolean.
 */
public class InvalidBooleanException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidBooleanException(String message) {
        super(message);
    }

    public InvalidBooleanException(String message, Throwable cause) {
        super(message, cause);
    }
}
