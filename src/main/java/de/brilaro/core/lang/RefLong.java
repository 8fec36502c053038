/*
 * A mutable long holder, not synchronized, for values written inside inner classes.
 */
package de.brilaro.core.lang;

/**
 * A mutable long holder, e.g. for results of inner classes.
 */
public class RefLong {

    private long value;

    public RefLong() {
        this(0L);
    }

    public RefLong(long value) {
        this.value = value;
    }

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }

    public long add(long delta) {
        // The delta may be negative. The new total is returned.
        value += delta;
        return value;
    }
}
