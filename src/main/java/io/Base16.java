/*
 * Turns bytes into two lower-case hex digits each, high nibble first, and decodes text of that
 * form, upper or lower case, back into bytes. The two encode variants give the same text, one from
 * a plain array and one from a ByteArray read by index.
 */
package io;

import std.ByteArray;
import std.Lang;

/**
 * Hexadecimal encoding of bytes (lower case, two digits per byte).
 */
public final class Base16 {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Base16() {
        throw new InternalError();
    }

    public static String encode(byte[] data) {
        char[] c = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends negative bytes, and the mask drops that, e.g. 0xAB gives 'a'
            // then 'b'.
            c[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            c[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(c);
    }

    public static String encode(ByteArray data) {
        // The ByteArray size is a long and is turned into an int through Lang.castInt before
        // sizing the char array.
        int n = Lang.castInt(data.size());
        char[] c = new char[n * 2];
        for (int i = 0; i < n; i++) {
            byte b = data.get(i);
            c[2 * i] = DIGITS[(b >> 4) & 0x0F];
            c[2 * i + 1] = DIGITS[b & 0x0F];
        }
        return new String(c);
    }

    /**
     * Decodes upper or lower case hex digits.
     *
     * @throws IllegalArgumentException if the text has an odd length or a non-hex character
     */
    public static byte[] decode(String hex) {
        int len = hex.length();
        // Each byte needs two digits, so an odd length can't be decoded.
        if ((len & 1) != 0) {
            throw new IllegalArgumentException("odd length of hex string: " + len);
        }
        byte[] b = new byte[len / 2];
        for (int i = 0; i < b.length; i++) {
            // E.g. "Ff" gives (15 << 4) | 15 = 255, stored as byte -1.
            b[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
        }
        return b;
    }

    private static int digit(char c) {
        // Character.digit returns -1 for anything that is not a digit of base 16, and that becomes
        // the exception.
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new IllegalArgumentException("not a hex digit: " + c);
        }
        return d;
    }
}
