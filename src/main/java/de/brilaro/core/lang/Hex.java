/*
 * Turns bytes into lower-case hexadecimal characters, two per byte, high nibble first.
 */
package de.brilaro.core.lang;

/**
 * Hexadecimal encoding.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            // The masks also handle negative bytes. For example, byte 0xA5 yields 'a' from the
            // high nibble and then '5'.
            out[j++] = DIGITS[(data[i] & 0xF0) >>> 4];
            out[j++] = DIGITS[data[i] & 0x0F];
        }
        return out;
    }
}
