/*
 * Collects named, typed field values for one stored entry. Each setter lower-cases the name, wraps
 * the value in the matching field class, puts it into an insertion-ordered map and returns the
 * entry for chaining. Readers get either a read-only view of that map or a copied list of its
 * fields. Each field class only pairs a name and value with its Type constant.
 */
package de.brilaro.jkvc;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fields to store under a key; field names are case insensitive (kept in lower case).
 */
public class Entry {

    /**
     * Setting a name again replaces its field but keeps the first position in iteration order.
     */
    private final Map<String, Field> mFields = new LinkedHashMap<>();

    private static String key(String name) {
        // Locale.US makes the lower-casing independent of the default locale, so Title and TITLE
        // map to the same key.
        return name.toLowerCase(Locale.US);
    }

    private Entry add(Field f) {
        mFields.put(f.getName(), f);
        return this;
    }

    public Entry setString(String name, String value) {
        return add(new FString(key(name), value));
    }

    public Entry setLong(String name, long value) {
        return add(new FLong(key(name), value));
    }

    /**
     * Stored as a long.
     */
    public Entry setInt(String name, int value) {
        // Read back as a Long field with the LONG type.
        return add(new FLong(key(name), (long) value));
    }

    public Entry setDouble(String name, double value) {
        return add(new FDouble(key(name), value));
    }

    public Entry setBoolean(String name, boolean value) {
        return add(new FBool(key(name), value));
    }

    /**
     * A serializable object, stored in its serialized form.
     */
    public Entry setObject(String name, Object value) {
        return add(new FObject(key(name), value));
    }

    /**
     * A stream read (once) when the entry is stored.
     */
    public Entry setBinaryStream(String name, InputStream value) {
        return add(new FStream(key(name), value));
    }

    public Entry setBytes(String name, byte[] data, int offset, int length) {
        // ByteBuffer.wrap does not copy, so later changes to the array show in the field. The
        // buffer's position is offset and its limit is offset plus length.
        return add(new FByteBuffer(key(name), ByteBuffer.wrap(data, offset, length)));
    }

    public Map<String, Field> getFields() {
        // A live, read-only view: later setters show through it.
        return Collections.unmodifiableMap(mFields);
    }

    public List<Field> getValues() {
        // A snapshot: later setters do not change the returned list.
        return new ArrayList<>(mFields.values());
    }

    /**
     * Keeps the name, value and Type together. getGenericValue and getValue return the same
     * object, but only getValue is typed.
     */
    private abstract static class AbsField<T> implements Field {
        private final String mName;
        private final T mValue;
        private final Type mType;

        AbsField(String name, T value, Type type) {
            mName = name;
            mValue = value;
            mType = type;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public Type getType() {
            return mType;
        }

        @Override
        public Object getGenericValue() {
            return mValue;
        }

        public T getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            // Shows the field as name=value, for example title=Hello.
            return mName + "=" + mValue;
        }
    }

    public static class FString extends AbsField<String> {
        public FString(String name, String value) {
            super(name, value, Type.STRING);
        }
    }

    public static class FLong extends AbsField<Long> {
        public FLong(String name, Long value) {
            super(name, value, Type.LONG);
        }
    }

    public static class FDouble extends AbsField<Double> {
        public FDouble(String name, Double value) {
            super(name, value, Type.DOUBLE);
        }
    }

    public static class FBool extends AbsField<Boolean> {
        public FBool(String name, Boolean value) {
            super(name, value, Type.BOOL);
        }
    }

    public static class FObject extends AbsField<Object> {
        public FObject(String name, Object value) {
            super(name, value, Type.OBJECT);
        }
    }

    public static class FStream extends AbsField<InputStream> {
        public FStream(String name, InputStream value) {
            super(name, value, Type.STREAM);
        }
    }

    public static class FByteBuffer extends AbsField<ByteBuffer> {
        public FByteBuffer(String name, ByteBuffer value) {
            super(name, value, Type.BYTEBUFFER);
        }
    }
}
