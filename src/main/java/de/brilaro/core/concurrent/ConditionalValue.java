/*
 * Pairs a value with the inherited condition: set stores the value and signals, get waits through
 * await, and peek reads without waiting.
 */
package de.brilaro.core.concurrent;

/**
 * A value which can be awaited until it is set.
 */
public class ConditionalValue<T> extends SimpleCondition {

    protected T value;

    public synchronized void set(T value) {
        this.value = value;
        signal();
    }

    public synchronized T peek() {
        return value;
    }

    public synchronized boolean isSet() {
        return isSignaled();
    }

    public synchronized T get() throws InterruptedException {
        await();
        return value;
    }

    public synchronized T getUninterruptibly() {
        awaitUninterruptibly();
        return value;
    }

    @Override
    public synchronized void reset() {
        // Clears both the signal and the value, so peek returns null until the next set.
        super.reset();
        value = null;
    }
}
