/*
 * Undoes alpha premultiplication of one RGBA-packed pixel and returns it repacked as ARGB.
 */
package com.brilaro.wdg;

/**
 * Colour conversions of Skia's premultiplied pixels.
 */
public final class SkUtils {

    private SkUtils() {
    }

    /**
     * Converts a premultiplied pixel as read from a (big endian) pixel buffer of RGBA bytes, 0xRRGGBBAA, into an
     * unpremultiplied ARGB colour.
     */
    public static int SkUnPreMultiply__PMColorToColor(int pmColor) {
        int r = (pmColor >>> 24) & 0xFF;
        int g = (pmColor >>> 16) & 0xFF;
        int b = (pmColor >>> 8) & 0xFF;
        int a = pmColor & 0xFF;
        // Transparent and opaque pixels keep their channels; otherwise each is divided by alpha
        // with rounding: r 64, a 128 gives (16320 + 64) / 128 = 128, capped at 255.
        if (a != 0 && a != 255) {
            r = Math.min(255, (r * 255 + a / 2) / a);
            g = Math.min(255, (g * 255 + a / 2) / a);
            b = Math.min(255, (b * 255 + a / 2) / a);
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
