/*
 * A checked exception for a module whose creation failed so badly that the app cannot start; it
 * offers the message, message-with-cause and cause-only constructors of Exception.
 */
package de.brilaro.cewe.app;

/**
 * Thrown by a module whose creation failed in a way the app cannot start without it.
 */
public class CriticalModuleException extends Exception {

    private static final long serialVersionUID = 1L;

    public CriticalModuleException(String message) {
        super(message);
    }

    public CriticalModuleException(String message, Throwable cause) {
        super(message, cause);
    }

    public CriticalModuleException(Throwable cause) {
        super(cause);
    }
}
