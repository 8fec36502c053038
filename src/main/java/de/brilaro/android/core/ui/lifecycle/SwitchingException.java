package de.brilaro.android.core.ui.lifecycle;

/**
 * Thrown when a user interface state can't be switched to (e.g. while another switch is running).
 */
public class SwitchingException extends Exception {
    public SwitchingException(String message) {
        super(message);
    }

    public static SwitchingException AlreadySwitching(Object current, Object next) {
        return new SwitchingException("Already switching (current: " + name(current) + ", requested: " + name(next) + ")");
    }

    public static SwitchingException SameState(Object state) {
        return new SwitchingException("The state " + name(state) + " is already shown");
    }

    private static String name(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }
}
