// Stand-in for the native (Go, gomobile-bound) std library behind de.brilaro.cewe.vfs: a variant value.
// Holds one of string, bool, integer or StrMap; the readers convert between string and number where
// it makes sense and give zero values (0, false, "") for anything else.
package de.brilaro.cewe.std;

import javax.annotation.Nullable;

public final class Box {
    @Nullable
    private Object value;

    public Box setString(String s) {
        value = s;
        return this;
    }

    public Box setBool(boolean b) {
        value = b;
        return this;
    }

    public Box setInt(long v) {
        value = v;
        return this;
    }

    public Box setInt32(int v) {
        value = (long) v;
        return this;
    }

    public Box setStrMap(StrMap m) {
        value = m;
        return this;
    }

    /** The map held by this box, or null if it holds something else. */
    @Nullable
    public StrMap asStrMap() {
        return value instanceof StrMap ? (StrMap) value : null;
    }

    /** Same as string(). */
    public String asString() {
        return string();
    }

    /** A string as is, a number or bool in its decimal/literal form, "" otherwise. */
    public String string() {
        if (value instanceof String || value instanceof Long || value instanceof Boolean) {
            return value.toString();
        }
        return "";
    }

    public boolean bool() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return value instanceof Long && (Long) value != 0;
    }

    public long int64() {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public int int32() {
        return (int) int64();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
