/*
 * Composite key for hash maps that compares its parts by content, nested arrays included.
 */
package de.brilaro.core.collections;

import java.util.Arrays;

/**
 * A key made of several parts, equal when all parts are equal.
 */
public final class MultiKey {

    private final Object[] mKeys;

    public MultiKey(Object... keys) {
        // The array is copied, so later changes to the caller's array leave the hash unchanged.
        // The parts themselves are shared.
        mKeys = keys.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultiKey && Arrays.deepEquals(mKeys, ((MultiKey) o).mKeys);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(mKeys);
    }

    @Override
    public String toString() {
        return "MultiKey" + Arrays.deepToString(mKeys);
    }
}
