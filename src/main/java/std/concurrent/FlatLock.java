/*
 * A binary lock built on the object's monitor: lock waits on the monitor, unlock clears the flag
 * and wakes all waiters, and no holder is recorded.
 */
package std.concurrent;

/**
 * A simple, non reentrant lock, which may be released by any thread (e.g. by the callback of an
 * asynchronous operation started by the locking thread).
 */
public class FlatLock {
    private boolean mLocked;

    /**
     * Waits until the lock is free and takes it.
     */
    public synchronized void lock() throws InterruptedException {
        // The loop checks again after every wakeup, because notifyAll wakes all waiters but only
        // one of them takes the flag; a second lock call from the holding thread waits until
        // another thread unlocks.
        while (mLocked) {
            wait();
        }
        mLocked = true;
    }

    /**
     * @return true if the lock was free and is taken now
     */
    public synchronized boolean tryLock() {
        if (mLocked) {
            return false;
        }
        mLocked = true;
        return true;
    }

    /**
     * Runs r while holding the lock, if the lock is free.
     *
     * @return false if the lock was held and r did not run
     */
    public boolean tryLocked(Runnable r) {
        if (!tryLock()) {
            return false;
        }
        try {
            r.run();
        } finally {
            // The finally releases the lock even when r throws, and the exception still propagates
            // to the caller.
            unlock();
        }
        return true;
    }

    public synchronized void unlock() {
        mLocked = false;
        notifyAll();
    }

    public synchronized boolean isLocked() {
        return mLocked;
    }
}
