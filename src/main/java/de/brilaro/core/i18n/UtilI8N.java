/*
 * Builds a Locale from a string of language, country and variant.
 */
package de.brilaro.core.i18n;

import java.util.Locale;

/**
 * Locale helpers.
 */
public final class UtilI8N {

    private UtilI8N() {
    }

    /**
     * Parses "de", "de_DE", "de-DE" or "de_DE_variant"; null or an empty text gives null.
     */
    public static Locale getLocaleFromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Splits into at most three parts, so "de_DE_POSIX_x" keeps "POSIX_x" as the variant. Both
        // underscore and dash separate the parts, and a trailing separator, as in "de_", yields an
        // empty country.
        String[] parts = value.trim().split("[_-]", 3);
        switch (parts.length) {
            case 1:
                return new Locale(parts[0]);
            case 2:
                return new Locale(parts[0], parts[1]);
            default:
                return new Locale(parts[0], parts[1], parts[2]);
        }
    }
}
