/*
 * Holds a text run's colour as an ARGB int, read from and written to the CSS properties of the
 * parser given to parse. That parser is kept for later writes.
 */
package de.brilaro.html;

import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * The CSS "color" of a text run, as ARGB int.
 */
public class Color {
    private static final String CSS_NAME = "color";
    /**
     * Opaque black until a readable colour is parsed.
     */
    private int mColor = 0xFF000000;
    private SimpleCSSInlineParser mCss;

    public void parse(SimpleCSSInlineParser css) {
        mCss = css;
        String value = css.getCSSProperties().get(CSS_NAME);
        if (value != null && !value.isEmpty()) {
            try {
                mColor = parseColor(value.trim());
            } catch (IllegalArgumentException e) {
                LoggerFactory.getLogger(getClass()).warn("unknown color {}", value);
            }
        }
    }

    /**
     * "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)" or a colour name.
     */
    static int parseColor(String value) {
        String v = value.toLowerCase(Locale.ROOT);
        if (v.startsWith("#") && v.length() == 4) {
            // Short hex is doubled per digit; for example, #f80 becomes #ff8800.
            v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
        }
        if (v.startsWith("rgb(") && v.endsWith(")")) {
            // Each part must be a decimal integer, and anything other than three parts throws.
            String[] p = v.substring(4, v.length() - 1).split(",");
            if (p.length != 3) {
                throw new IllegalArgumentException(value);
            }
            return com.brilaro.wdg.Color.rgb(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
        }
        return com.brilaro.wdg.Color.parseColor(v);
    }

    /**
     * The CSS form "#rrggbb" of an ARGB colour (the alpha is dropped).
     */
    public static String convert(int color) {
        // Masking drops the alpha and %06x pads with zeros; for example, 0xFF00FF00 gives #00ff00.
        return String.format("#%06x", color & 0xFFFFFF);
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Sets the colour and writes it into the element's style.
     */
    public void setColor(int color) {
        mColor = color;
        // Before parse has run no parser is kept, so only the field changes.
        if (mCss != null) {
            mCss.getCSSProperties().put(CSS_NAME, convert(color));
            mCss.updateDOM();
        }
    }

    /**
     * Sets the colour without touching the element.
     */
    public void setColorModelOnly(int color) {
        mColor = color;
    }
}
