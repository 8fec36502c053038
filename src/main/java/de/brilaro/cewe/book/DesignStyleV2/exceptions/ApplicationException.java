/*
 * Checked exception for a failed design style application on a book; the four constructors only
 * pass message and cause on to Exception, so callers must catch or declare it.
 */
package de.brilaro.cewe.book.DesignStyleV2.exceptions;

/**
 * Applying a design style to a book failed.
 */
public class ApplicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApplicationException() {
        super();
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
