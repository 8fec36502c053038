package de.brilaro.core.concurrent;

/**
 * Blocks callers of {@link #get()} as long as the underlying boolean value is not set. Besides handling the awaiting
 * stuff, this is just a small decorator.
 *
*/
public class ConditionalBoolean extends SimpleCondition
    {
    boolean value;

    /**
     * Every set signals waiters, so get returns after the first set even if the value is later
     * changed again.
     */
    public synchronized void set(boolean value)
        {
        this.value = value;
        signal();
        }

    public synchronized boolean peek()
        {

        return value;
        }

    public synchronized boolean isSet()
        {
        return isSignaled();
        }

    /**
     * Blocks until set has been called at least once, then returns the latest value.
     */
    public synchronized boolean get() throws InterruptedException
        {
        await();
        return value;
        }

    public synchronized boolean getUninterruptibly()
        {
        awaitUninterruptibly();
        return value;
        }
    }
