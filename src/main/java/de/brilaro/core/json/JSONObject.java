/*
 * Holds JSON name/value pairs in a LinkedHashMap, so members keep insertion order, and converts
 * between that map and JSON text. Parsing runs through a JSONTokener: the tokener constructor
 * reads braces, keys and separators itself and hands each value to nextValue, which calls back
 * into this class for nested objects. Values added through put or the Map constructor are
 * normalized by wrap. The get methods throw JSONException when a value is absent or has the wrong
 * type, while the opt methods fall back to defaults. Output goes through write, writeValue and
 * quote, which recurse into nested containers.
 */
package de.brilaro.core.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An unordered collection of name/value pairs (kept in insertion order), read from and written as JSON text.
 * Values are Boolean, Number, String, JSONObject, JSONArray or {@link #NULL}.
 */
public class JSONObject {

    /**
     * The JSON null value, unlike Java's null which means "no value".
     */
    public static final Object NULL = new Object() {
        // Also reports equality with Java null, so NULL.equals(opt(key)) is true both for a stored
        // JSON null and for a missing key.
        @Override
        public boolean equals(Object o) {
            return o == this || o == null;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * Every method of this class stores only non-null keys and non-null values here.
     */
    private final Map<String, Object> mMap = new LinkedHashMap<>();

    public JSONObject() {
    }

    /**
     * Expects the tokener to sit at the opening brace and leaves it just past the closing brace.
     * Keys must be in double or single quotes, and members may be separated by ',' or ';'. Because
     * the loop reads a fresh character after each separator, a trailing comma as in {"a":1,} is
     * accepted.
     */
    public JSONObject(JSONTokener x) {
        if (x.nextClean() != '{') {
            throw x.syntaxError("A JSONObject text must begin with '{'");
        }
        while (true) {
            char c = x.nextClean();
            String key;
            switch (c) {
                // nextClean gives 0 at end of input, so a truncated text such as {"a":1, fails
                // here.
                case 0:
                    throw x.syntaxError("A JSONObject text must end with '}'");
                case '}':
                    return;
                case '"':
                case '\'':
                    key = x.nextString(c);
                    break;
                default:
                    throw x.syntaxError("Expected a key");
            }
            if (x.nextClean() != ':') {
                throw x.syntaxError("Expected a ':' after a key");
            }
            // A repeated key replaces the earlier value but keeps its first position:
            // {"a":1,"b":2,"a":3} yields a=3 followed by b.
            mMap.put(key, x.nextValue());
            switch (x.nextClean()) {
                case ',':
                case ';':
                    break;
                case '}':
                    return;
                default:
                    throw x.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    /**
     * Parses the text, which must hold one object and nothing else.
     */
    public JSONObject(String source) {
        this(new JSONTokener(source), true);
    }

    /**
     * With whole set, anything but white space after the closing brace is an error, so "{} x"
     * fails here; read(InputStream) uses the public tokener constructor and does not make this
     * check.
     */
    private JSONObject(JSONTokener x, boolean whole) {
        this(x);
        if (whole && x.more()) {
            throw x.syntaxError("Unexpected text after the object");
        }
    }

    /**
     * A null map gives an empty object. Entries with a Java null value are dropped rather than
     * stored as NULL. Keys are turned into text with String.valueOf, so when Integer 1 and "1" are
     * both present, the one iterated later wins.
     */
    public JSONObject(Map<?, ?> map) {
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getValue() != null) {
                    mMap.put(String.valueOf(e.getKey()), wrap(e.getValue()));
                }
            }
        }
    }

    /**
     * Reads an object from a UTF-8 stream.
     */
    public static JSONObject read(InputStream in) {
        return new JSONObject(new JSONTokener(in));
    }

    public static JSONObject read(String text) {
        return new JSONObject(text);
    }

    /**
     * Java null becomes NULL, and the JSON types pass through unchanged. A Character becomes a
     * one-character string, collections and arrays become JSONArray, and maps go through the Map
     * constructor. An enum constant becomes its name, and any other object becomes its toString
     * text.
     */
    static Object wrap(Object o) {
        if (o == null) {
            return NULL;
        }
        if (o instanceof JSONObject || o instanceof JSONArray || o == NULL || o instanceof String
                || o instanceof Number || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Character) {
            return o.toString();
        }
        if (o instanceof Collection) {
            return new JSONArray((Collection<?>) o);
        }
        if (o.getClass().isArray()) {
            return new JSONArray(o);
        }
        if (o instanceof Map) {
            return new JSONObject((Map<?, ?>) o);
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        return o.toString();
    }

    public Object opt(String key) {
        // The result is null only for a null or absent key, because a stored JSON null is the NULL
        // object.
        return key == null ? null : mMap.get(key);
    }

    public Object get(String key) {
        Object o = opt(key);
        // Throws only for an absent key; a stored JSON null is returned as NULL.
        if (o == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found.");
        }
        return o;
    }

    public boolean has(String key) {
        return mMap.containsKey(key);
    }

    public boolean isNull(String key) {
        // True for a stored JSON null and also for an absent key, because NULL.equals(null) is
        // true.
        return NULL.equals(opt(key));
    }

    public int length() {
        return mMap.size();
    }

    public Iterator<String> keys() {
        return mMap.keySet().iterator();
    }

    public Set<String> keySet() {
        // This is the map's live key view, so removing through it removes members from this
        // object.
        return mMap.keySet();
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return mMap.entrySet();
    }

    public JSONArray names() {
        // Gives null, not an empty array, for an object without members.
        return mMap.isEmpty() ? null : new JSONArray(mMap.keySet());
    }

    public Object remove(String key) {
        return mMap.remove(key);
    }

    public JSONObject put(String key, Object value) {
        // A null value removes the key, so put(k, null) is a delete, and a JSON null must be
        // passed as NULL. NaN and infinite Double or Float values are rejected because JSON text
        // has no form for them. Everything else is normalized by wrap.
        if (key == null) {
            throw new NullPointerException("Null key.");
        }
        if (value == null) {
            mMap.remove(key);
        } else {
            if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())
                    || value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) {
                throw new JSONException("JSON does not allow non-finite numbers.");
            }
            mMap.put(key, wrap(value));
        }
        return this;
    }

    public JSONObject put(String key, boolean value) {
        // The primitive overloads box the value and take the same checks, so put(k, Double.NaN)
        // throws too.
        return put(key, (Object) value);
    }

    public JSONObject put(String key, int value) {
        return put(key, (Object) value);
    }

    public JSONObject put(String key, long value) {
        return put(key, (Object) value);
    }

    public JSONObject put(String key, double value) {
        return put(key, (Object) value);
    }

    public JSONObject put(String key, float value) {
        return put(key, (Object) value);
    }

    public JSONObject putOpt(String key, Object value) {
        // Unlike put, a null key or value is ignored, so putOpt never removes an existing member.
        if (key != null && value != null) {
            put(key, value);
        }
        return this;
    }

    // typed getters

    public String getString(String key) {
        Object o = get(key);
        // No conversion is made: a number or NULL under the key fails with the not-a-string error.
        if (o instanceof String) {
            return (String) o;
        }
        throw wrongType(key, "string");
    }

    public boolean getBoolean(String key) {
        // Accepts a Boolean or the strings "true" and "false" in any letter case; "yes" or 1 fail.
        Object o = get(key);
        Boolean b = toBoolean(o);
        if (b == null) {
            throw wrongType(key, "Boolean");
        }
        return b;
    }

    public int getInt(String key) {
        // toNumber accepts numbers and numeric strings, and intValue then narrows: 3.9 gives 3,
        // and a Long 3000000000 wraps to -1294967296.
        return toNumber(key, get(key)).intValue();
    }

    public long getLong(String key) {
        return toNumber(key, get(key)).longValue();
    }

    public double getDouble(String key) {
        return toNumber(key, get(key)).doubleValue();
    }

    public float getFloat(String key) {
        return toNumber(key, get(key)).floatValue();
    }

    public JSONObject getJSONObject(String key) {
        Object o = get(key);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw wrongType(key, "JSONObject");
    }

    public JSONArray getJSONArray(String key) {
        Object o = get(key);
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        }
        throw wrongType(key, "JSONArray");
    }

    // optional getters

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        Object o = opt(key);
        // Missing keys and JSON null give the default; any other value, numbers and nested
        // containers included, is returned as its toString text.
        return o == null || NULL.equals(o) ? defaultValue : o.toString();
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        Boolean b = toBoolean(opt(key));
        return b == null ? defaultValue : b;
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        // Missing, non-numeric or unparsable values give the default; a numeric string such as
        // "12.7" is parsed and narrowed to 12.
        Number n = optNumber(key);
        return n == null ? defaultValue : n.intValue();
    }

    public long optLong(String key) {
        return optLong(key, 0L);
    }

    public long optLong(String key, long defaultValue) {
        Number n = optNumber(key);
        return n == null ? defaultValue : n.longValue();
    }

    public double optDouble(String key) {
        // The default is NaN, so callers can tell a missing or non-numeric value from a real 0.
        return optDouble(key, Double.NaN);
    }

    public double optDouble(String key, double defaultValue) {
        Number n = optNumber(key);
        return n == null ? defaultValue : n.doubleValue();
    }

    public JSONObject optJSONObject(String key) {
        Object o = opt(key);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray optJSONArray(String key) {
        Object o = opt(key);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    /**
     * Unlike toNumber, this parses strings with Double.valueOf, so every numeric string passes
     * through a double: "9007199254740993" becomes 9007199254740992.0, and optLong then returns
     * 9007199254740992.
     */
    private Number optNumber(String key) {
        Object o = opt(key);
        if (o instanceof Number) {
            return (Number) o;
        }
        if (o instanceof String) {
            try {
                return Double.valueOf((String) o);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Shared by getBoolean and optBoolean; it gives null for Java null and for anything that is
     * not a Boolean or a case-insensitive "true" or "false".
     */
    static Boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof String) {
            if (((String) o).equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (((String) o).equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    /**
     * Strings are trimmed and parsed like bare JSON tokens, so " 42 " gives Integer 42 and "1e3"
     * gives Double 1000.0. A string that parses to anything else, such as "abc", reaches the
     * error. The key is used only in the message.
     */
    static Number toNumber(Object key, Object o) {
        if (o instanceof Number) {
            return (Number) o;
        }
        if (o instanceof String) {
            try {
                // A blank string makes stringToValue fail on its first character, and the broad
                // catch turns that into the same not-a-number error.
                Object v = JSONTokener.stringToValue(((String) o).trim());
                if (v instanceof Number) {
                    return (Number) v;
                }
            } catch (RuntimeException ignored) {
                // falls through to the error below
            }
        }
        throw new JSONException("JSON value [" + key + "] is not a number.");
    }

    private JSONException wrongType(String key, String type) {
        return new JSONException("JSONObject[" + quote(key) + "] is not a " + type + ".");
    }

    // output

    public static String quote(String string) {
        StringBuilder sb = new StringBuilder(string == null ? 2 : string.length() + 2);
        quote(string, sb);
        return sb.toString();
    }

    static void quote(String string, StringBuilder sb) {
        // Null and the empty string both produce a bare pair of quotes. prev lets "/" be escaped
        // only after "<", turning "</" into "<\/".
        if (string == null || string.isEmpty()) {
            sb.append("\"\"");
            return;
        }
        sb.append('"');
        char prev = 0;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\').append(c);
                    break;
                case '/':
                    if (prev == '<') {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    // Other control characters below the space, and the ranges U+0080 to U+009F
                    // and U+2000 to U+20FF, are written as a backslash-u escape with the hex code
                    // padded to four digits: character 0x1 gives hex "1", which is padded to 0001.
                    if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100')) {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int k = hex.length(); k < 4; k++) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
            }
            prev = c;
        }
        sb.append('"');
    }

    static void writeValue(Object value, StringBuilder sb, int indentFactor, int indent) {
        // Java null and NULL both print as null, and containers recurse with the same indent
        // settings. Any other object is quoted as the text of its toString.
        if (value == null || NULL.equals(value)) {
            sb.append("null");
        } else if (value instanceof JSONObject) {
            ((JSONObject) value).write(sb, indentFactor, indent);
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).write(sb, indentFactor, indent);
        } else if (value instanceof Number) {
            sb.append(numberToString((Number) value));
        } else if (value instanceof Boolean) {
            sb.append(value.toString());
        } else {
            quote(value.toString(), sb);
        }
    }

    static String numberToString(Number number) {
        // Double and Float values with no fraction and a magnitude below 1e15 print as whole
        // numbers: 3.0 gives "3", while 2.5 stays "2.5" and 1e15 keeps Double.toString's "1.0E15".
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
            return number.toString();
        }
        return number.toString();
    }

    static void indent(StringBuilder sb, int indent) {
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
    }

    /**
     * indent is the column of this object's opening brace, and indentFactor is the step per level.
     * With indentFactor 0 only the separators are written. Otherwise each member goes on its own
     * line at indent + indentFactor, and the closing brace returns to indent, so toString(2) of
     * {"a":1} puts "a": 1 on a line of its own after two spaces. An empty object stays {} because
     * the final newline needs at least one member.
     */
    void write(StringBuilder sb, int indentFactor, int indent) {
        sb.append('{');
        boolean first = true;
        int newIndent = indent + indentFactor;
        for (Map.Entry<String, Object> e : mMap.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            if (indentFactor > 0) {
                sb.append('\n');
                indent(sb, newIndent);
            }
            quote(e.getKey(), sb);
            sb.append(':');
            if (indentFactor > 0) {
                sb.append(' ');
            }
            writeValue(e.getValue(), sb, indentFactor, newIndent);
        }
        if (indentFactor > 0 && !first) {
            sb.append('\n');
            indent(sb, indent);
        }
        sb.append('}');
    }

    /**
     * Compact JSON text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, 0, 0);
        return sb.toString();
    }

    /**
     * JSON text indented by the given number of spaces per level.
     */
    public String toString(int indentFactor) {
        StringBuilder sb = new StringBuilder();
        write(sb, indentFactor, 0);
        return sb.toString();
    }

    public Writer write(Writer writer) throws IOException {
        // Writes compact text and leaves flushing and closing to the caller.
        writer.write(toString());
        return writer;
    }

    /**
     * Writes the compact JSON text as UTF-8; the stream is flushed, not closed.
     */
    public void write(OutputStream out) throws IOException {
        // The writer is not closed, since that would close out. The flush is what pushes any
        // encoded bytes the writer still holds into the stream.
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write(toString());
        w.flush();
    }

    /**
     * Equal when both have the same names with equal values; numbers are compared by value (1 equals 1.0).
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JSONObject)) {
            return false;
        }
        Map<String, Object> other = ((JSONObject) o).mMap;
        // Key sets are compared as sets, so member order does not matter.
        if (!other.keySet().equals(mMap.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> e : mMap.entrySet()) {
            if (!valueEquals(e.getValue(), other.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    static boolean valueEquals(Object a, Object b) {
        // Numbers of different types compare through doubleValue, so Integer 1 equals Double 1.0,
        // and longs beyond 2^53 that round to the same double also count as equal. Other values,
        // nested objects included, use their own equals.
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    static int valueHash(Object v) {
        if (v instanceof Number) {
            // Numbers hash through their double value, so values that valueEquals treats as equal,
            // such as 1 and 1.0, also hash alike.
            return Double.hashCode(((Number) v).doubleValue());
        }
        return v == null ? 0 : v.hashCode();
    }

    @Override
    public int hashCode() {
        // Sums key hash XOR value hash over the members, so the result ignores order just as
        // equals does.
        int h = 0;
        for (Map.Entry<String, Object> e : mMap.entrySet()) {
            h += e.getKey().hashCode() ^ valueHash(e.getValue());
        }
        return h;
    }
}
