/*
 * Keeps elements through weak references in a linked list, newest first when added without an
 * index. Every read (get, size, iteration) goes through snapshot, which copies the live elements
 * into an array list and drops cleared references in the same pass. So indexes count live elements
 * only, and they can shift between calls as collection proceeds. The removal methods also prune
 * cleared references as they walk the list.
 */
package de.brilaro.core.collections;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A list which references its elements weakly: collected elements disappear. {@link #add(Object)} puts the new
 * element at the front. Not thread safe.
 */
public class WeakLinkedList<T> extends AbstractList<T> {

    /**
     * Holds the references in list order and may still contain cleared references until the next
     * pass prunes them.
     */
    private final LinkedList<WeakReference<T>> mRefs = new LinkedList<>();

    /**
     * Returns the live elements in order and removes cleared references from mRefs while walking;
     * callers that only need the pruning ignore the result.
     */
    private List<T> snapshot() {
        List<T> list = new ArrayList<>(mRefs.size());
        Iterator<WeakReference<T>> it = mRefs.iterator();
        while (it.hasNext()) {
            T t = it.next().get();
            if (t == null) {
                it.remove();
            } else {
                list.add(t);
            }
        }
        return list;
    }

    @Override
    public boolean add(T t) {
        mRefs.addFirst(new WeakReference<>(t));
        return true;
    }

    @Override
    public void add(int index, T element) {
        // Pruned first so that index counts live elements: with refs [a, cleared, b], add(1, x)
        // gives [a, x, b] rather than inserting beside the cleared entry.
        snapshot();
        mRefs.add(index, new WeakReference<>(element));
    }

    @Override
    public T get(int index) {
        return snapshot().get(index);
    }

    @Override
    public T remove(int index) {
        // Same pruning, so remove(1) on [a, cleared, b] removes b.
        snapshot();
        return mRefs.remove(index).get();
    }

    @Override
    public boolean remove(Object o) {
        Iterator<WeakReference<T>> it = mRefs.iterator();
        while (it.hasNext()) {
            T t = it.next().get();
            if (t == null) {
                it.remove();
            } else if (t == o || t.equals(o)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every element for which the closure answers true.
     *
     * @return true if anything was removed
     */
    public boolean remove(EachResultClosure<T, Boolean> closure) {
        boolean removed = false;
        Iterator<WeakReference<T>> it = mRefs.iterator();
        while (it.hasNext()) {
            T t = it.next().get();
            if (t == null) {
                it.remove();
            } else if (Boolean.TRUE.equals(closure.onEach(t))) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public void clear() {
        mRefs.clear();
    }

    @Override
    public int size() {
        return snapshot().size();
    }

    /**
     * Iterates over a snapshot of the elements alive at the call.
     */
    @Override
    public Iterator<T> iterator() {
        // The iterator walks a separate copy, so changes to the list during iteration do not
        // affect it.
        return snapshot().iterator();
    }
}
