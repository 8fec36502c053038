/*
 * Static helpers that pack, unpack and convert 32-bit ARGB colour ints, with alpha in the top byte
 * and blue in the lowest. parseColor reads hex strings, or names from a fixed table. RGBToHSV and
 * HSVToColor convert between 0..255 components and floats for hue, saturation and value.
 */
package com.brilaro.wdg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Colour helpers for 32 bit ARGB colour ints, compatible with android.graphics.Color.
 */
public final class Color {
    public static final int BLACK = 0xFF000000;
    public static final int DKGRAY = 0xFF444444;
    public static final int GRAY = 0xFF888888;
    public static final int LTGRAY = 0xFFCCCCCC;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int RED = 0xFFFF0000;
    public static final int GREEN = 0xFF00FF00;
    public static final int BLUE = 0xFF0000FF;
    public static final int YELLOW = 0xFFFFFF00;
    public static final int CYAN = 0xFF00FFFF;
    public static final int MAGENTA = 0xFFFF00FF;
    public static final int TRANSPARENT = 0;

    /**
     * Maps lower-case names to colours; several names share one colour, such as the grey and gray
     * spellings.
     */
    private static final Map<String, Integer> sColorNameMap = new HashMap<>();

    static {
        sColorNameMap.put("black", BLACK);
        sColorNameMap.put("darkgray", DKGRAY);
        sColorNameMap.put("gray", GRAY);
        sColorNameMap.put("lightgray", LTGRAY);
        sColorNameMap.put("white", WHITE);
        sColorNameMap.put("red", RED);
        sColorNameMap.put("green", GREEN);
        sColorNameMap.put("blue", BLUE);
        sColorNameMap.put("yellow", YELLOW);
        sColorNameMap.put("cyan", CYAN);
        sColorNameMap.put("magenta", MAGENTA);
        sColorNameMap.put("aqua", 0xFF00FFFF);
        sColorNameMap.put("fuchsia", 0xFFFF00FF);
        sColorNameMap.put("darkgrey", DKGRAY);
        sColorNameMap.put("grey", GRAY);
        sColorNameMap.put("lightgrey", LTGRAY);
        sColorNameMap.put("lime", 0xFF00FF00);
        sColorNameMap.put("maroon", 0xFF800000);
        sColorNameMap.put("navy", 0xFF000080);
        sColorNameMap.put("olive", 0xFF808000);
        sColorNameMap.put("purple", 0xFF800080);
        sColorNameMap.put("silver", 0xFFC0C0C0);
        sColorNameMap.put("teal", 0xFF008080);
    }

    private Color() {
    }

    public static int alpha(int color) {
        // The unsigned shift yields 0..255 without a mask, even for colours with the sign bit set,
        // such as BLACK.
        return color >>> 24;
    }

    public static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int rgb(int red, int green, int blue) {
        // Components are not masked, so each must be 0..255; a larger one spills into the bits of
        // the next channel.
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    public static int argb(int alpha, int red, int green, int blue) {
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a colour name.
     *
     * @throws IllegalArgumentException if the string can't be parsed
     */
    public static int parseColor(String colorString) {
        if (colorString.length() > 0 && colorString.charAt(0) == '#') {
            // The string is parsed as a long because eight hex digits such as 80FF0000 exceed the
            // positive int range; the cast below keeps the low 32 bits. Non-hex text throws
            // NumberFormatException, which is a subclass of IllegalArgumentException.
            long color = Long.parseLong(colorString.substring(1), 16);
            // The length includes the '#': 7 means RRGGBB and gets opaque alpha, 9 means AARRGGBB
            // and is kept as is, and any other length throws.
            if (colorString.length() == 7) {
                color |= 0x00000000ff000000L;
            } else if (colorString.length() != 9) {
                throw new IllegalArgumentException("Unknown color");
            }
            return (int) color;
        }
        // Lower-casing in the root locale makes names case-insensitive, whatever the device
        // language.
        Integer color = sColorNameMap.get(colorString.toLowerCase(Locale.ROOT));
        if (color != null) {
            return color;
        }
        throw new IllegalArgumentException("Unknown color");
    }

    /**
     * Converts RGB components to HSV: hsv[0] hue [0..360[, hsv[1] saturation [0..1], hsv[2] value [0..1].
     */
    public static void RGBToHSV(int red, int green, int blue, float[] hsv) {
        float r = red / 255f, g = green / 255f, b = blue / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h;
        if (delta == 0) {
            h = 0;
        } else if (max == r) {
            // The red case can give a negative angle, which is corrected below. For example, (255,
            // 0, 128) gives 60 · (0 − 0.502) ≈ −30.1, so hue ≈ 329.9 with saturation 1 and value
            // 1.
            h = 60 * (((g - b) / delta) % 6);
        } else if (max == g) {
            h = 60 * (((b - r) / delta) + 2);
        } else {
            h = 60 * (((r - g) / delta) + 4);
        }
        if (h < 0) {
            h += 360;
        }
        hsv[0] = h;
        hsv[1] = max == 0 ? 0 : delta / max;
        hsv[2] = max;
    }

    public static void colorToHSV(int color, float[] hsv) {
        RGBToHSV(red(color), green(color), blue(color), hsv);
    }

    public static int HSVToColor(float[] hsv) {
        return HSVToColor(0xFF, hsv);
    }

    public static int HSVToColor(int alpha, float[] hsv) {
        // Hue is wrapped into [0, 360), negative input included, and saturation and value are
        // clamped to 0..1; alpha is passed on unchecked.
        float h = ((hsv[0] % 360) + 360) % 360;
        float s = Math.max(0, Math.min(1, hsv[1]));
        float v = Math.max(0, Math.min(1, hsv[2]));
        float c = v * s;
        // c is the chroma, x the middle component and m the lift added to all three. For example,
        // hue 30, s 1 and v 1 give c 1, x 0.5 and m 0, so the result is 0xFFFF8000, because 127.5
        // rounds to 128.
        float x = c * (1 - Math.abs((h / 60f) % 2 - 1));
        float m = v - c;
        float r, g, b;
        if (h < 60) {
            r = c; g = x; b = 0;
        } else if (h < 120) {
            r = x; g = c; b = 0;
        } else if (h < 180) {
            r = 0; g = c; b = x;
        } else if (h < 240) {
            r = 0; g = x; b = c;
        } else if (h < 300) {
            r = x; g = 0; b = c;
        } else {
            r = c; g = 0; b = x;
        }
        return argb(alpha, Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
    }
}
