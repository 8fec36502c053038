/*
 * A mutable int holder that is not synchronized. It is used to count or pass results out of inner
 * classes.
 */
package de.brilaro.core.lang;

/**
 * A mutable int holder, e.g. for results of inner classes.
 */
public class RefInt {

    private int value;

    public RefInt() {
        this(0);
    }

    public RefInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }

    public int incrementAndGet() {
        // The value is incremented before it is returned. For example, from 3 this returns 4.
        return ++value;
    }

    public int incrementAndGet(int delta) {
        value += delta;
        return value;
    }

    /**
     * Increments and returns the value before.
     */
    public int incrementAfter() {
        // The old value is returned and the stored one incremented. For example, from 3 this
        // returns 3 and leaves 4.
        return value++;
    }
}
