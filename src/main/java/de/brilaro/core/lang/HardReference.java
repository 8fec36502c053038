/*
 * A mutable holder with get and set that keeps a plain, strong reference to its value.
 */
package de.brilaro.core.lang;

/**
 * A strong reference with the shape of a java.lang.ref reference.
 */
public class HardReference<T> {

    private T value;

    public HardReference() {
    }

    public HardReference(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
