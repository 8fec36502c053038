/*
 * Four public float channels. They are packed into an ARGB int with each channel rounded and
 * clamped.
 */
package de.brilaro.core.math;

/**
 * Four floats, used as a color with channels 0..255.
 */
public class Vec4f {

    public float r;
    public float g;
    public float b;
    public float a;

    public Vec4f() {
    }

    public Vec4f(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /**
     * The color as ARGB int, channels clamped to 0..255.
     */
    public int getColor() {
        // Alpha goes in the top byte, then red, green and blue. Each channel is rounded and
        // clamped: 127.5 becomes 128, 300 becomes 255, and -5 becomes 0.
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    @Override
    public String toString() {
        return "(" + r + ", " + g + ", " + b + ", " + a + ")";
    }
}
