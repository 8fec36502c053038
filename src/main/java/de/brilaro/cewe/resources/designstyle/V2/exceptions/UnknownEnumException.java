/*
 * Checked exception for an enum value in a design style XML that matches no known constant; it may
 * carry a cause.
 */
package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * An error in a design style XML: unknown enum.
 */
public class UnknownEnumException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnknownEnumException(String message) {
        super(message);
    }

    public UnknownEnumException(String message, Throwable cause) {
        super(message, cause);
    }
}
