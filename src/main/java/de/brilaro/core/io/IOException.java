/*
 * Library-specific IOException subclass. Because it shares the simple name, code in this package
 * must write java.io.IOException to mean the standard one.
 */
package de.brilaro.core.io;

/**
 * A {@link java.io.IOException} of this library.
 */
public class IOException extends java.io.IOException {

    private static final long serialVersionUID = 1L;

    public IOException(String message) {
        super(message);
    }

    public IOException(Throwable cause) {
        super(cause);
    }

    public IOException(String message, Throwable cause) {
        super(message, cause);
    }
}
