/*
 * Parses a string into a boolean from a small set of true words. Anything else, including null, is
 * false.
 */
package de.brilaro.core.lang;

/**
 * Boolean parsing.
 */
public final class UtilBoolean {

    private UtilBoolean() {
    }

    /**
     * True for "true", "yes", "on" and "1" (any case, trimmed); false otherwise and for null.
     */
    public static boolean toBoolean(String value) {
        if (value == null) {
            return false;
        }
        // Lower-casing uses Locale.ROOT, so the default locale cannot change letters. For example,
        // Turkish rules would otherwise alter "I".
        String v = value.trim().toLowerCase(java.util.Locale.ROOT);
        return v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1");
    }
}
