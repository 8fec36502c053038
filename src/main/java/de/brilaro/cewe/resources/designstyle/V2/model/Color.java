/*
 * Parses style colors into one ARGB int. The hex part gives the low 24 bits, and the optional part
 * after a comma gives the alpha byte, which is 255 when absent.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

/**
 * A color of a design style, written "#rrggbb" with an optional opacity "#rrggbb,a" (a from 0 to
 * 1, or 0 to 255).
 */
public class Color {
    private final int mColor;

    public Color(int argb) {
        mColor = argb;
    }

    /**
     * The color of the XML value (black if it is missing).
     */
    public Color(String xml) {
        this(parse(xml == null || xml.trim().isEmpty() ? "#000000" : xml.trim()));
    }

    /**
     * The color as ARGB.
     */
    public int getColor() {
        return mColor;
    }

    /**
     * Parses the value, or the default value if it is missing or empty.
     */
    public static Color fromXML(String xml, String defaultValue) {
        return new Color(parse(xml == null || xml.trim().isEmpty() ? defaultValue : xml.trim()));
    }

    private static int parse(String s) {
        String[] parts = s.split(",");
        String hex = parts[0].trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // Parsed as a long so eight hex digits don't overflow an int; the mask keeps only the RGB
        // bits.
        int rgb = (int) Long.parseLong(hex, 16) & 0xFFFFFF;
        int alpha = 255;
        if (parts.length > 1) {
            float a = Float.parseFloat(parts[1].trim());
            // Values up to 1 are read as a fraction and scaled, and larger ones as a byte: 0.5
            // gives 128 and 128 gives 128. The result is then clamped to 0..255.
            alpha = a <= 1f ? Math.round(a * 255f) : Math.round(a);
            alpha = Math.max(0, Math.min(255, alpha));
        }
        return alpha << 24 | rgb;
    }
}
