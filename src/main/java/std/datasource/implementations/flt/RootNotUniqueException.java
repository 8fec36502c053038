/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package std.datasource.implementations.flt;

/**
 * A path lies in more than one transaction root.
 */
public class RootNotUniqueException extends Exception {
    public RootNotUniqueException(String message) {
        super(message);
    }
}
