/*
 * A lock that counts holds and tags an owner, built on the object's monitor. A thread may take it
 * while the count is zero or while it already owns it, and each acquisition adds one to the count.
 * The last unlock clears the owner and wakes the waiters. unlock does not check which thread calls
 * it, so a hold can be released from another thread.
 */
package std.concurrent;

/**
 * A reentrant lock whose holding can be taken over by another thread ({@link #takeFrom(Thread)}),
 * e.g. to hand a locked state to a background job. Every lock (and takeFrom) is balanced by one
 * unlock, from whichever thread.
 */
public final class TransferableLock {
    private Thread mOwner;
    private int mHolds;

    private boolean isAvailable(Thread t) {
        return mHolds == 0 || mOwner == t;
    }

    public synchronized void lock() {
        Thread t = Thread.currentThread();
        // An interrupt during the wait is remembered and set again on the thread once the lock is
        // taken, so lock never fails and the interrupt is not lost.
        boolean interrupted = false;
        while (!isAvailable(t)) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        mOwner = t;
        mHolds++;
        if (interrupted) {
            t.interrupt();
        }
    }

    public synchronized void lockInterruptibly() throws InterruptedException {
        Thread t = Thread.currentThread();
        while (!isAvailable(t)) {
            wait();
        }
        mOwner = t;
        mHolds++;
    }

    public synchronized boolean tryLock() {
        Thread t = Thread.currentThread();
        if (!isAvailable(t)) {
            return false;
        }
        mOwner = t;
        mHolds++;
        return true;
    }

    /**
     * Takes the lock held by the given thread over to the current thread (which then holds it once
     * more); waits if another thread holds it.
     */
    public synchronized void takeFrom(Thread holder) {
        Thread t = Thread.currentThread();
        boolean interrupted = false;
        // Proceeds if the lock is free, owned by the caller or owned by holder. Example: holder
        // has locked once, so the count is 1; takeFrom(holder) makes the caller the owner with a
        // count of 2, and two unlocks from any threads free the lock.
        while (!(isAvailable(t) || mOwner == holder)) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        mOwner = t;
        mHolds++;
        if (interrupted) {
            t.interrupt();
        }
    }

    public synchronized void unlock() {
        // An unlock without a matching hold throws here instead of driving the count below zero.
        if (mHolds <= 0) {
            throw new IllegalMonitorStateException("not locked");
        }
        mHolds--;
        if (mHolds == 0) {
            mOwner = null;
            notifyAll();
        }
    }
}
