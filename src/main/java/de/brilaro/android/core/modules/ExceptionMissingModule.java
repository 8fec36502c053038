/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package de.brilaro.android.core.modules;

/**
 * Thrown when a module another one depends on is not registered.
 */
public class ExceptionMissingModule extends Exception {
    public ExceptionMissingModule(String message) {
        super(message);
    }
}
