package io;

/**
 * Base64 in the URL and file name safe alphabet ('-' and '_' instead of '+' and '/'), without
 * padding, so encoded values can be used as file names.
 */
public final class Base64 {
    private Base64() {
        throw new InternalError();
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Accepts text with or without padding.
     *
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getUrlDecoder().decode(text);
    }
}
