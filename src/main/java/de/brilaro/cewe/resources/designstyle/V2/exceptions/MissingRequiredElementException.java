/*
 * Checked exception for a required element missing from a design style XML; it is built with a
 * message and optionally a cause.
 */
package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * An error in a design style XML: missing required element.
 */
public class MissingRequiredElementException extends Exception {
    private static final long serialVersionUID = 1L;

    public MissingRequiredElementException(String message) {
        super(message);
    }

    public MissingRequiredElementException(String message, Throwable cause) {
        super(message, cause);
    }
}
