/*
 * A mutable reference holder, not synchronized, for passing objects out of inner classes.
 */
package de.brilaro.core.lang;

/**
 * A mutable reference holder.
 */
public class RefObject<T> {

    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public boolean isPresent() {
        // A stored null counts as not present.
        return value != null;
    }
}
