/*
 * Folds a sequence of typed values into one SHA-1 digest. Every value is preceded by a one-byte
 * type tag, and strings and arrays also get a length, so values of different types or boundaries
 * give different byte streams. update(Object) sorts any object into the typed overloads, recursing
 * through containers. A Hashable writes its own parts back into the same calculator. Reading the
 * hash resets the digest, so the calculator can be reused.
 */
package de.brilaro.core.lang;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Builds a content hash (SHA-1) from values fed in with {@code update}. Each value is written with a type tag,
 * so that e.g. "1" and 1 give different hashes.
 */
public class HashCalculator {

    /**
     * The running digest state. Each update call appends to it, in call order.
     */
    private final MessageDigest mDigest;

    public HashCalculator() {
        try {
            mDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public HashCalculator reset() {
        mDigest.reset();
        return this;
    }

    /**
     * A one-byte marker that sets apart the kinds of value. Tag 0 always means null.
     */
    private void tag(int t) {
        mDigest.update((byte) t);
    }

    /**
     * Writes the value as 8 big-endian bytes. For example, 1 becomes seven 0x00 bytes and then
     * 0x01, while -1 becomes eight 0xFF bytes.
     */
    private void longBytes(long v) {
        for (int i = 7; i >= 0; i--) {
            mDigest.update((byte) (v >>> (i * 8)));
        }
    }

    public HashCalculator update(boolean v) {
        tag(1);
        mDigest.update((byte) (v ? 1 : 0));
        return this;
    }

    public HashCalculator update(int v) {
        tag(2);
        // Ints are widened to 8 bytes like longs. Only the tag (2 versus 3) tells int 5 from long
        // 5.
        longBytes(v);
        return this;
    }

    public HashCalculator update(long v) {
        tag(3);
        longBytes(v);
        return this;
    }

    public HashCalculator update(float v) {
        tag(4);
        // The float bit pattern is sign-extended to a long before it is written.
        longBytes(Float.floatToIntBits(v));
        return this;
    }

    public HashCalculator update(double v) {
        tag(5);
        longBytes(Double.doubleToLongBits(v));
        return this;
    }

    public HashCalculator update(String v) {
        // Null writes only tag 0, which never matches any non-null string, since those always
        // carry tag 6 and a length.
        if (v == null) {
            tag(0);
            return this;
        }
        tag(6);
        byte[] b = v.getBytes(StandardCharsets.UTF_8);
        // The length prefix keeps neighbouring values apart. For example, "ab" then "c" does not
        // hash like "a" then "bc".
        longBytes(b.length);
        mDigest.update(b);
        return this;
    }

    public HashCalculator update(byte[] v) {
        if (v == null) {
            tag(0);
            return this;
        }
        tag(7);
        longBytes(v.length);
        mDigest.update(v);
        return this;
    }

    public HashCalculator update(Hashable v) {
        if (v == null) {
            tag(0);
            return this;
        }
        tag(8);
        // The object writes its own fields into this calculator, after tag 8.
        v.hash(this);
        return this;
    }

    /**
     * Feeds any value: hashables hash themselves, collections, maps and arrays feed their elements,
     * enums their name, numbers/booleans/strings their value, other objects their string form.
     */
    public HashCalculator update(Object v) {
        if (v == null) {
            tag(0);
        } else if (v instanceof Hashable) {
            update((Hashable) v);
        } else if (v instanceof String) {
            update((String) v);
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            update(((Number) v).intValue());
        } else if (v instanceof Long) {
            update(((Long) v).longValue());
        } else if (v instanceof Float) {
            update(((Float) v).floatValue());
        } else if (v instanceof Double) {
            update(((Double) v).doubleValue());
        } else if (v instanceof Boolean) {
            update(((Boolean) v).booleanValue());
        } else if (v instanceof Character) {
            // A Character is written as its int code with tag 2. So 'A' and the int 65 hash alike.
            update((int) (Character) v);
        } else if (v instanceof byte[]) {
            update((byte[]) v);
        } else if (v instanceof Enum) {
            tag(9);
            update(((Enum<?>) v).getDeclaringClass().getName());
            update(((Enum<?>) v).name());
        } else if (v instanceof Iterable) {
            tag(10);
            for (Object o : (Iterable<?>) v) {
                update(o);
            }
            tag(11);
        } else if (v instanceof Map) {
            // Entries are written key then value, in entrySet order. Equal maps with a different
            // iteration order give different hashes.
            tag(12);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                update(e.getKey());
                update(e.getValue());
            }
            tag(13);
        } else if (v.getClass().isArray()) {
            tag(14);
            int len = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < len; i++) {
                update(java.lang.reflect.Array.get(v, i));
            }
            tag(15);
        } else {
            // Anything else is hashed by its toString text, after tag 16.
            tag(16);
            update(v.toString());
        }
        return this;
    }

    /**
     * The hash of everything fed so far, as bytes; the calculator starts over afterwards.
     */
    public byte[] getHashBytes() {
        // Computing the digest resets it, so the next update starts a fresh hash.
        return mDigest.digest();
    }

    /**
     * The hash of everything fed so far, as lower case hex; the calculator starts over afterwards.
     */
    public String getHash() {
        // SHA-1 gives 20 bytes, which is 40 hex characters.
        return new String(Hex.encodeHex(getHashBytes()));
    }
}
