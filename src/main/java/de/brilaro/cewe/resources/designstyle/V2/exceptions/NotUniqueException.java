/*
 * Checked exception for a value in a design style XML that must be unique but is repeated; it may
 * carry a cause.
 */
package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * An error in a design style XML: not unique.
 */
public class NotUniqueException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotUniqueException(String message) {
        super(message);
    }

    public NotUniqueException(String message, Throwable cause) {
        super(message, cause);
    }
}
