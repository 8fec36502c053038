/*
 * Presents a ListAdapter as a read-only java.util.List. AbstractList refuses add and set, and
 * iteration calls get for each element.
 */
package de.brilaro.core.collections;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A read-only list which asks its adapter for each element when it is accessed.
 */
public class LazyImmutableAdapterList<T> extends AbstractList<T> implements RandomAccess {

    private final ListAdapter<T> mAdapter;

    public LazyImmutableAdapterList(ListAdapter<T> adapter) {
        mAdapter = adapter;
    }

    @Override
    public T get(int index) {
        // The count is asked for again on each check, so the valid range follows the adapter's
        // current count.
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index " + index + " of " + size());
        }
        return mAdapter.get(index);
    }

    @Override
    public int size() {
        return mAdapter.getCount();
    }

    public void close() {
        mAdapter.close();
    }
}
