/*
 * Sorts values by a fixed ranking built from an array or list, where each value's rank is its
 * first position.
 */
package de.brilaro.core.collections;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders values by their position in a given order; values not in it come last (keeping their relative order
 * for a stable sort).
 */
public class ArrayIndexComparator<T> implements Comparator<T> {

    private final Map<T, Integer> mIndex = new HashMap<>();

    private ArrayIndexComparator() {
    }

    private void add(T value) {
        if (!mIndex.containsKey(value)) {
            // Duplicates keep their first position: of(a, b, a) ranks a as 0 and b as 1.
            mIndex.put(value, mIndex.size());
        }
    }

    @SafeVarargs
    public static <T> ArrayIndexComparator<T> of(T... order) {
        ArrayIndexComparator<T> c = new ArrayIndexComparator<>();
        for (T t : order) {
            c.add(t);
        }
        return c;
    }

    public static ArrayIndexComparator<Integer> of(int[] order) {
        ArrayIndexComparator<Integer> c = new ArrayIndexComparator<>();
        for (int t : order) {
            // Each int is boxed, so comparisons must be given Integer values.
            c.add(t);
        }
        return c;
    }

    public static <T> ArrayIndexComparator<T> of(List<T> order) {
        ArrayIndexComparator<T> c = new ArrayIndexComparator<>();
        for (T t : order) {
            c.add(t);
        }
        return c;
    }

    private int indexOf(T value) {
        Integer i = mIndex.get(value);
        // Unranked values share Integer.MAX_VALUE and compare equal to each other. For example,
        // of(b, a) sorts [a, c, b] into [b, a, c].
        return i == null ? Integer.MAX_VALUE : i;
    }

    @Override
    public int compare(T a, T b) {
        return Integer.compare(indexOf(a), indexOf(b));
    }
}
