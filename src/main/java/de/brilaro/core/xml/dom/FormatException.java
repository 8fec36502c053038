/*
 * Checked exception for document values in an unexpected format, built from a message or from its
 * cause.
 */
package de.brilaro.core.xml.dom;

/**
 * A value in a document does not have the expected format.
 */
public class FormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }

    public FormatException(Throwable cause) {
        super(cause);
    }
}
