/*
 * Checked exception raised for a length value in a design style XML that is not valid; a cause may
 * be attached.
 */
package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * An error in a design style XML: invalid length.
 */
public class InvalidLengthException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidLengthException(String message) {
        super(message);
    }

    public InvalidLengthException(String message, Throwable cause) {
        super(message, cause);
    }
}
