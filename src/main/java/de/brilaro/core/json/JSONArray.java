/*
 * Keeps JSON array values in a list, filled either by parsing text through a JSONTokener or by
 * wrapping Java collections, arrays and single values with JSONObject.wrap, which every insert
 * passes through. Reads come in two kinds: get methods throw JSONException when an index is
 * missing or holds the wrong type, while opt methods return null, zero or a default instead. All
 * text output is built by write(StringBuilder, indentFactor, indent), which the toString and
 * stream methods call. Equality and hashing defer per element to JSONObject.valueEquals and
 * valueHash.
 */
package de.brilaro.core.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered sequence of values, read from and written as JSON text.
 */
public class JSONArray implements Iterable<Object> {

    /**
     * List order is the array order; gaps left by put(index, value) hold JSONObject.NULL.
     */
    private final List<Object> mList = new ArrayList<>();

    public JSONArray() {
    }

    /**
     * Reads one array and stops right after its closing bracket, leaving any later text in the
     * tokener. A comma directly before ']' is accepted, so "[1,2,]" yields two elements, and "[]"
     * yields none through the early return.
     */
    public JSONArray(JSONTokener x) {
        if (x.nextClean() != '[') {
            throw x.syntaxError("A JSONArray text must start with '['");
        }
        if (x.peekClean() == ']') {
            x.nextClean();
            return;
        }
        while (true) {
            mList.add(x.nextValue());
            switch (x.nextClean()) {
                case ',':
                    if (x.peekClean() == ']') {
                        x.nextClean();
                        return;
                    }
                    break;
                case ']':
                    return;
                default:
                    throw x.syntaxError("Expected a ',' or ']'");
            }
        }
    }

    /**
     * Parses the text, which must hold one array and nothing else.
     */
    public JSONArray(String source) {
        // After parsing, any further text makes the whole string invalid, so "[1] 2" throws
        // instead of ignoring the 2.
        this(new JSONTokener(source), true);
    }

    private JSONArray(JSONTokener x, boolean whole) {
        this(x);
        if (whole && x.more()) {
            throw x.syntaxError("Unexpected text after the array");
        }
    }

    public JSONArray(Collection<?> collection) {
        // A null collection gives an empty array rather than an error.
        if (collection != null) {
            for (Object o : collection) {
                mList.add(JSONObject.wrap(o));
            }
        }
    }

    /**
     * An array of the elements of a Java array (primitive or not).
     */
    public JSONArray(Object array) {
        if (array == null) {
            return;
        }
        // A non-array argument throws. A primitive array such as int[]{1, 2} works because
        // Array.get boxes each element, giving the Integer values 1 and 2.
        if (!array.getClass().isArray()) {
            throw new JSONException("JSONArray initial value should be an array.");
        }
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            mList.add(JSONObject.wrap(Array.get(array, i)));
        }
    }

    public int length() {
        return mList.size();
    }

    @Override
    public Iterator<Object> iterator() {
        return mList.iterator();
    }

    public Object opt(int index) {
        // Out-of-range indices, including negative ones, give Java null, which differs from a
        // stored JSONObject.NULL.
        return index < 0 || index >= mList.size() ? null : mList.get(index);
    }

    public Object get(int index) {
        Object o = opt(index);
        // Only a missing index throws here; a JSON null element comes back as JSONObject.NULL.
        if (o == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return o;
    }

    public boolean isNull(int index) {
        return JSONObject.NULL.equals(opt(index));
    }

    public String getString(int index) {
        Object o = get(index);
        if (o instanceof String) {
            return (String) o;
        }
        throw new JSONException("JSONArray[" + index + "] not a string.");
    }

    public boolean getBoolean(int index) {
        Boolean b = JSONObject.toBoolean(get(index));
        if (b == null) {
            throw new JSONException("JSONArray[" + index + "] is not a boolean.");
        }
        return b;
    }

    public int getInt(int index) {
        return JSONObject.toNumber(index, get(index)).intValue();
    }

    public long getLong(int index) {
        return JSONObject.toNumber(index, get(index)).longValue();
    }

    public double getDouble(int index) {
        return JSONObject.toNumber(index, get(index)).doubleValue();
    }

    public JSONObject getJSONObject(int index) {
        Object o = get(index);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public JSONArray getJSONArray(int index) {
        Object o = get(index);
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
    }

    public String optString(int index) {
        return optString(index, "");
    }

    public String optString(int index, String defaultValue) {
        Object o = opt(index);
        // A missing element and a JSON null both yield the default; any other value is converted
        // with toString, so a stored 5 gives "5".
        return o == null || JSONObject.NULL.equals(o) ? defaultValue : o.toString();
    }

    public int optInt(int index) {
        Object o = opt(index);
        // No string parsing happens here: a stored "5" gives 0, and a stored 2.9 gives 2 through
        // intValue.
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    public long optLong(int index) {
        Object o = opt(index);
        return o instanceof Number ? ((Number) o).longValue() : 0L;
    }

    public JSONObject optJSONObject(int index) {
        Object o = opt(index);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray optJSONArray(int index) {
        Object o = opt(index);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    public JSONArray put(Object value) {
        mList.add(JSONObject.wrap(value));
        return this;
    }

    public JSONArray put(boolean value) {
        return put((Object) value);
    }

    public JSONArray put(int value) {
        return put((Object) value);
    }

    public JSONArray put(long value) {
        return put((Object) value);
    }

    public JSONArray put(double value) {
        return put((Object) value);
    }

    /**
     * Sets the value at the index; a gap before it is filled with {@link JSONObject#NULL}.
     */
    public JSONArray put(int index, Object value) {
        if (index < 0) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        // Grows the list with JSONObject.NULL until the index exists: on an array of size 2,
        // put(4, x) adds NULLs at 2, 3 and 4, then replaces index 4 with x, leaving size 5.
        while (mList.size() <= index) {
            mList.add(JSONObject.NULL);
        }
        mList.set(index, JSONObject.wrap(value));
        return this;
    }

    public Object remove(int index) {
        // Out-of-range indices return null instead of throwing.
        return index >= 0 && index < mList.size() ? mList.remove(index) : null;
    }

    void write(StringBuilder sb, int indentFactor, int indent) {
        sb.append('[');
        // Elements are written one indent level deeper than the surrounding brackets.
        int newIndent = indent + indentFactor;
        for (int i = 0; i < mList.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // With indentFactor 0 the output is compact, as in "[1,2]"; otherwise each element
            // starts on a new line indented to newIndent, and the closing bracket goes back to the
            // outer indent.
            if (indentFactor > 0) {
                sb.append('\n');
                JSONObject.indent(sb, newIndent);
            }
            JSONObject.writeValue(mList.get(i), sb, indentFactor, newIndent);
        }
        // The empty check keeps an empty array as "[]" even when indenting.
        if (indentFactor > 0 && !mList.isEmpty()) {
            sb.append('\n');
            JSONObject.indent(sb, indent);
        }
        sb.append(']');
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, 0, 0);
        return sb.toString();
    }

    public String toString(int indentFactor) {
        StringBuilder sb = new StringBuilder();
        write(sb, indentFactor, 0);
        return sb.toString();
    }

    public Writer write(Writer writer) throws IOException {
        writer.write(toString());
        return writer;
    }

    public void write(OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write(toString());
        // Flushed but not closed, so the caller still owns the stream; closing the writer would
        // also close out.
        w.flush();
    }

    /**
     * Equal when both have equal values in the same order (numbers compared by value).
     */
    @Override
    public boolean equals(Object o) {
        // Arrays of different lengths are unequal without comparing any elements; otherwise order
        // matters, so [1,2] and [2,1] differ.
        if (!(o instanceof JSONArray) || ((JSONArray) o).mList.size() != mList.size()) {
            return false;
        }
        for (int i = 0; i < mList.size(); i++) {
            if (!JSONObject.valueEquals(mList.get(i), ((JSONArray) o).mList.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Order-sensitive hash starting from 1, so an empty array hashes to 1; each element
        // multiplies the running value by 31 and adds that element's hash.
        int h = 1;
        for (Object v : mList) {
            h = h * 31 + JSONObject.valueHash(v);
        }
        return h;
    }
}
