/*
 * Forwards iteration to another iterator while refusing removal, so callers can walk a collection
 * without changing it through the iterator.
 */
package de.brilaro.core.collections;

import java.util.Iterator;

/**
 * Wraps an iterator so that {@link #remove()} is refused.
 */
public class IteratorReadOnly<T> implements Iterator<T> {

    private final Iterator<? extends T> mDelegate;

    public IteratorReadOnly(Iterator<? extends T> delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean hasNext() {
        return mDelegate.hasNext();
    }

    @Override
    public T next() {
        return mDelegate.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("read only");
    }
}
