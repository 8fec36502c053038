/*
 * Indexed item source with a count and a close operation.
 */
package de.brilaro.core.collections;

/**
 * Random access to a number of items, e.g. backed by a cursor.
 */
public interface ListAdapter<T> {

    T get(int index);

    int getCount();

    void close();
}
