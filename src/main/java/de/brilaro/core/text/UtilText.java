/*
 * Null-tolerant string helpers that share no state. They cover emptiness and blankness tests,
 * splitting and joining, substring cuts, reduction to printable ASCII, scanning and filling of
 * brace placeholders, and UTF-8 reading and writing. The stream reader relies on UtilIO.read for
 * the bytes. The file overloads open and close their own streams.
 */
package de.brilaro.core.text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.brilaro.core.io.UtilIO;

/**
 * Text helpers.
 */
public final class UtilText {

    private UtilText() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * True for null, empty or white space only.
     */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        // Character.isWhitespace covers tabs and line breaks but not the no-break space, so a text
        // made only of U+00A0 counts as not blank.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /**
     * Splits at each separator, leaving out empty parts (e.g. " a  b" split at ' ' gives "a", "b"). Null gives
     * an empty array.
     */
    public static String[] split(String s, char separator) {
        return split(s, separator, false);
    }

    /**
     * Splits at each separator; with keepEmpty false, empty parts are dropped.
     */
    public static String[] split(String s, char separator, boolean keepEmpty) {
        if (s == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        // The loop runs one step past the end so the text after the last separator is emitted too.
        // With keepEmpty, "a,,b," gives "a", "", "b", "", and "" gives one empty part; without
        // keepEmpty, "" gives an empty array.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                String part = s.substring(start, i);
                if (keepEmpty || !part.isEmpty()) {
                    parts.add(part);
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            boolean first = true;
            for (Object o : items) {
                // The separator goes only between items: [1,2,3] joined with "-" gives "1-2-3".
                // Null items print as "null".
                if (!first) {
                    sb.append(separator);
                }
                first = false;
                sb.append(o);
            }
        }
        return sb.toString();
    }

    public static String join(Object[] items, String separator) {
        // A null array becomes a null iterable, so the result is "".
        return join(items == null ? null : java.util.Arrays.asList(items), separator);
    }

    public static String join(Iterable<?> items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String join(Object[] items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String substringBefore(String s, String separator) {
        if (s == null || separator == null) {
            return s;
        }
        int i = s.indexOf(separator);
        // Only the first match counts: substringBefore("a.b.c", ".") is "a". Without a match the
        // whole string is returned.
        return i < 0 ? s : s.substring(0, i);
    }

    public static String substringAfter(String s, String separator) {
        if (s == null || separator == null) {
            return s;
        }
        int i = s.indexOf(separator);
        // Unlike substringBefore, a missing separator gives "": substringAfter("a.b.c", ".") is
        // "b.c", while substringAfter("abc", ".") is "".
        return i < 0 ? "" : s.substring(i + separator.length());
    }

    /**
     * Reduces a text to printable ASCII: accents are removed, German sharp s and umlauts spelled out,
     * control characters dropped and other characters replaced by '_'.
     */
    public static String sanitize(String text) {
        if (text == null) {
            return null;
        }
        // Umlauts are spelled out before normalizing because NFD would otherwise split them into a
        // base letter and a mark that the loop drops, turning "ä" into "a" instead of "ae".
        String s = text.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss");
        // NFD splits accented letters into a base letter and a combining mark, for example "é"
        // into "e" plus a mark that the loop then skips.
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK) {
                continue;
            }
            // Characters below space, and DEL, are dropped rather than replaced, so tabs and line
            // breaks vanish.
            if (c < ' ' || c == 127) {
                continue;
            }
            // Any remaining char above 127, such as "€" or letters of other scripts, becomes one
            // '_'; a character stored as a surrogate pair becomes two.
            sb.append(c < 127 ? c : '_');
        }
        return sb.toString();
    }

    /**
     * The names of the placeholders "${name}" in the text, in order of appearance.
     */
    public static List<String> getNamedPlaceholders(String text) {
        List<String> names = new ArrayList<>();
        if (text == null) {
            return names;
        }
        int i = 0;
        // The search resumes after each closing brace, and an unclosed "${" ends the scan, so
        // "${a} ${b" gives only "a".
        while ((i = text.indexOf("${", i)) >= 0) {
            int end = text.indexOf('}', i + 2);
            if (end < 0) {
                break;
            }
            // Names are taken verbatim, spaces included, and "${}" yields "".
            names.add(text.substring(i + 2, end));
            i = end + 1;
        }
        return names;
    }

    /**
     * Replaces each placeholder "&lt;marker&gt;{name}" whose name is in the map by the map's value; others stay.
     */
    public static String replaceNamedPlaceholders(char marker, String template, Map<String, ?> values) {
        // Both template and values must be non-null.
        StringBuilder sb = new StringBuilder(template.length());
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            // A marker counts only when a '{' follows it; a lone marker, or one at the end, is
            // copied as it is.
            if (c == marker && i + 1 < template.length() && template.charAt(i + 1) == '{') {
                int end = template.indexOf('}', i + 2);
                // Any '}' found here lies after i+1, so end > 0 just means found. Unclosed
                // placeholders and names missing from the map are copied char by char. Example:
                // with marker '$' and map {n=5}, "a${n}b${m}" gives "a5b${m}".
                if (end > 0) {
                    String name = template.substring(i + 2, end);
                    if (values.containsKey(name)) {
                        // Presence of the key decides, not its value, so a key mapped to null
                        // appends "null".
                        sb.append(values.get(name));
                        i = end + 1;
                        continue;
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    public static SimpleDateFormat createSimpleDateFormat(String pattern) {
        // The default locale decides month and day names in the formatted text.
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    /**
     * Reads the rest of the stream as UTF-8; the stream is not closed.
     */
    public static String readUTF(InputStream in) throws IOException {
        // The stream stays open; the caller owns it.
        return new String(UtilIO.read(in), StandardCharsets.UTF_8);
    }

    public static String readUTF(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readUTF(in);
        }
    }

    /**
     * Writes the text as UTF-8 into the file (replaced).
     */
    public static void writeUTF(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file before writing.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
