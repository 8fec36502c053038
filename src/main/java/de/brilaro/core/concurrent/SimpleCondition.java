package de.brilaro.core.concurrent;

import de.brilaro.core.log.Log;

/**
 * A java.util.Condition replacement protected by the internal monitor. It will never return success "mistakenly",
 * even if spurious wake ups are returned, because there is an internal primitive condition state.
 */
public class SimpleCondition {

    /**
     * Guarded by this object's monitor. The flag, not the notify call, decides whether a wait
     * succeeds, which makes spurious wakeups harmless.
     */
    boolean mCondition = false;

    /**
     * Will release any threads waiting for notifications. Any following await() or await(long)
     * will return immediately.
     */
    public synchronized void signal() {
        mCondition = true;
        notifyAll();
    }

    /**
     * Opens the condition: the same as {@link #signal()}.
     */
    public synchronized void open() {
        signal();
    }

    /**
     * Will return when it received the notification or after
     * the timeout elapsed
     *
     * @param timeout
     * @return true if notified (caught notify), or false if the timeout exceeded.
     * Will also immediately return if notified already. Thus a reset() needed.
     */
    public synchronized boolean await(final long timeout) throws InterruptedException {
        // The deadline is absolute, so waking up early only shortens later waits. For example,
        // timeout 100 with a wakeup at 30 ms waits another 70. A timeout of 0 or less returns the
        // current state without waiting.
        final long deadline = System.currentTimeMillis() + timeout;
        while(!mCondition) {
            final long remaining = deadline - System.currentTimeMillis();
            if(remaining <= 0) {
                break;
            }
            // wait gives up the monitor, which lets signal() run while this thread waits.
            wait(remaining);
        }
        return mCondition;
    }

    /**
     * Will also immediately return if notified already. Thus a reset() needed.
     *
     * @throws InterruptedException
     */
    public synchronized void await() throws InterruptedException {

        while(!mCondition) {
            wait();
        }
    }

    /**
     * Reset to initial state. All other protected operations are unaffected.
     */
    public synchronized void reset() {
        mCondition = false;
    }

    /**
     * Never gets caught interrupt exceptions until signal has been reached.
     */
    public synchronized void awaitUninterruptibly() {
        // Only the last interrupt is kept, and it is restored once the signal has arrived, so the
        // caller can still see that it was interrupted.
        InterruptedException iex = null;
        while(!mCondition) {
            try {
                await();
            } catch(InterruptedException e) {
                iex = e;
                Log.d(getClass(), "Ignoring interrupt ", e);
            }
        }
        if(iex != null) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized boolean isSignaled() {
        return mCondition;
    }
}
