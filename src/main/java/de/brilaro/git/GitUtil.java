/*
 * Static helpers for unsigned lexicographic comparison and hex conversion, used when reading and
 * writing trees.
 */
package de.brilaro.git;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Misc helper functions
 */
public class GitUtil {
    private GitUtil() {

    }

    /**
     * Compares unsigned bytes and pads the shorter array with zeros, so {1} equals {1, 0} and 0x80
     * sorts above 0x7F.
     */
    public static int memcmp(byte[] a, byte[] b) {
        int l1 = a.length;
        int l2 = b.length;
        for (int i = 0; i < Math.max(l1, l2); i++) {
            int v1 = i < l1 ? a[i] & 0xff : 0;
            int v2 = i < l2 ? b[i] & 0xff : 0;
            if (v1 > v2) {
                return 1;
            } else if (v2 > v1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Compares chars the same way, so "A" (65) sorts before "a" (97), and strings that differ only
     * by trailing NUL chars compare equal.
     */
    public static int memcmp(String a, String b) {
        int l1 = a.length();
        int l2 = b.length();
        for (int i = 0; i < Math.max(l1, l2); i++) {
            char v1 = i < l1 ? a.charAt(i) : 0;
            char v2 = i < l2 ? b.charAt(i) : 0;
            if (v1 > v2) {
                return 1;
            } else if (v2 > v1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Two lowercase digits per byte with zero padding, so 0x0A becomes "0a"; an empty array gives
     * an empty string.
     */
    public static String getHex(byte[] binary) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < binary.length; i++) {
            String s = Integer.toHexString(binary[i] & 0xFF);
            if (s.length() == 1) {
                hex.append('0');
            }
            hex.append(s);
        }
        return hex.toString();
    }

    /**
     * Returns -1 for any character that is not a hex digit.
     */
    private static int hexToBin(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        }
        if ('A' <= ch && ch <= 'F') {
            return ch - 'A' + 10;
        }
        if ('a' <= ch && ch <= 'f') {
            return ch - 'a' + 10;
        }
        return -1;
    }

    /**
     * Accepts either case, so "Ab" gives 0xAB; an empty string gives an empty array.
     */
    public static byte[] parseHexBinary(String lexicalXSDHexBinary) {
        // overrun check
        int len = lexicalXSDHexBinary.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + lexicalXSDHexBinary);
        }

        byte[] out = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {

            int h = hexToBin(lexicalXSDHexBinary.charAt(i));
            int l = hexToBin(lexicalXSDHexBinary.charAt(i + 1));
            if (h == -1 || l == -1) {
                throw new IllegalArgumentException("contains illegal character for hexBinary: " + lexicalXSDHexBinary);
            }

            // h*16+l lies in 0..255, and the byte cast wraps values above 127, so "ff" is stored
            // as -1.
            out[i / 2] = (byte) (h * 16 + l);
        }

        return out;
    }


    /**
     * Sorting these prints [A, Z/short, a, a$, bla/blub/test.img]: uppercase comes before
     * lowercase, and "a" comes before "a$".
     */
    public static void main(String[] args) {
        List<String> dirs = new ArrayList<String>();
        dirs.add("bla/blub/test.img");
        dirs.add("Z/short");
        dirs.add("a");
        dirs.add("A");
        dirs.add("a$");

        Collections.sort(dirs, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return GitUtil.memcmp(lhs, rhs);
            }
        });

        System.out.println(dirs);
    }


}
