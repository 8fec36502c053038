/*
 * Parses a text rule's font size into a float, stripping a trailing "dp" or "pt" in any letter
 * case.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

/**
 * The font size of a text rule: a number, optionally with the unit "dp" or "pt" (1pt = 1dp).
 */
final class FontSize {
    private FontSize() {
    }

    /**
     * The size, or the default if the value is missing.
     */
    static float parseFontSizeDp(String xml, float defaultValue) {
        if (xml == null || xml.trim().isEmpty()) {
            return defaultValue;
        }
        String s = xml.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.endsWith("dp") || s.endsWith("pt")) {
            s = s.substring(0, s.length() - 2).trim();
        }
        // For example, " 12 PT " becomes "12" and then 12.0; any other suffix makes parseFloat
        // throw NumberFormatException.
        return Float.parseFloat(s);
    }
}
