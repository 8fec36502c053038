/*
 * Encodes with the JDK encoders and adds line wrapping itself. Decodes by normalising the text to
 * the standard alphabet with correct padding, then hands it to the JDK decoder.
 */
package de.brilaro.core.codec.binary;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with the flags of android.util.Base64: DEFAULT (0) wraps lines at 76 characters and ends with a
 * newline, NO_PADDING (1), NO_WRAP (2), CRLF (4) line ends, URL_SAFE (8) alphabet. Decoding ignores white
 * space and accepts both alphabets and missing padding.
 */
public final class Base64 {

    public static final int DEFAULT = 0;
    public static final int NO_PADDING = 1;
    public static final int NO_WRAP = 2;
    public static final int CRLF = 4;
    public static final int URL_SAFE = 8;
    public static final int NO_CLOSE = 16;

    private Base64() {
    }

    public static String encodeToString(byte[] input, int flags) {
        java.util.Base64.Encoder enc = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
        if ((flags & NO_PADDING) != 0) {
            enc = enc.withoutPadding();
        }
        String s = enc.encodeToString(input);
        if ((flags & NO_WRAP) != 0) {
            return s;
        }
        String eol = (flags & CRLF) != 0 ? "\r\n" : "\n";
        // The capacity is only a size hint: the text, plus two characters per full 76-character
        // line, plus two.
        StringBuilder sb = new StringBuilder(s.length() + s.length() / 76 * 2 + 2);
        for (int i = 0; i < s.length(); i += 76) {
            // Every chunk gets a line end, the last one too, so 100 characters become lines of 76
            // and 24. Empty input gives an empty string.
            sb.append(s, i, Math.min(s.length(), i + 76)).append(eol);
        }
        return sb.toString();
    }

    public static byte[] decode(String input, int flags) {
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Mapping URL-safe characters to standard ones lets one decoder accept both alphabets.
            if (c == '-') {
                sb.append('+');
            } else if (c == '_') {
                sb.append('/');
            } else if (c != '=' && !Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return java.util.Base64.getDecoder().decode(padded(sb.toString()).getBytes(StandardCharsets.US_ASCII));
    }

    private static String padded(String s) {
        // Padding is restored from the length: 6 characters get two '=' and 7 get one. A remainder
        // of 1 is left as is, and the JDK decoder rejects it with IllegalArgumentException.
        switch (s.length() % 4) {
            case 2:
                return s + "==";
            case 3:
                return s + "=";
            default:
                return s;
        }
    }
}
