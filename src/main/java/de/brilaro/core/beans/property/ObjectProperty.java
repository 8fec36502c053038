/*
 * A simple in-memory Property: setValue stores the value and then calls every registered listener
 * synchronously on the caller's thread.
 */
package de.brilaro.core.beans.property;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A property holding an object; every assignment is reported to the listeners.
 */
public class ObjectProperty<T> implements Property<T> {

    private volatile T mValue;
    /**
     * Iteration runs over a snapshot, so listeners may add or remove listeners while being
     * notified. A listener added twice is called twice.
     */
    private final CopyOnWriteArrayList<AssignedListener<? super T>> mListeners = new CopyOnWriteArrayList<>();

    public ObjectProperty(T value) {
        mValue = value;
    }

    @Override
    public T getValue() {
        return mValue;
    }

    @Override
    public void setValue(T value) {
        T old = mValue;
        mValue = value;
        // There is no equality check, so assigning the same value again still notifies.
        for (AssignedListener<? super T> l : mListeners) {
            l.assigned(this, old, value);
        }
    }

    @Override
    public void addListener(AssignedListener<? super T> listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(AssignedListener<? super T> listener) {
        mListeners.remove(listener);
    }
}
