package std.concurrent;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import std.datasource.abstractions.dao.Id;

public abstract class LockSet<KeyType> {


    /**
     * Checks whether the lock of the given key is held.
     *
     * @param key the key of interest
     * @return true iff the lock of the given key is held
     * @see #lockedForCurrentThread(Object)
     */
    public abstract boolean isLocked(KeyType key);

    /**
     * Lock according to the given key.
     * If the key is already locked by another thread, it blocks until that lock
     * is fully unlocked - until all recursive locks of this key is unlocked.
     * <pre> {@code
     * lockSet.lock(key);
     * try{
     *      // ...
     * }finally{
     *      lockSet.unlock(key);
     * }
     * }</pre>
     *
     * @param key the key to lock
     * @throws InterruptedException is thrown in the case
     *                              the current thread got interrupted while waiting for the lock to be becoming free.
     * @see #isLocked(Object)
     * @see #unlock(Object)
     */
    public abstract void lock(KeyType key) throws InterruptedException;

    /**
     * Checks the lock of the given key with respect to the current thread.
     *
     * @param key The key of interest.
     * @return the lock state of the key for the current thread
     */
    public abstract boolean lockedForCurrentThread(KeyType key);

    /**
     * Tries to acquire the lock of the given key without waiting.
     *
     * @param key The key of interest
     * @return true iff the key-lock is now held by the current thread. you need to unlock
     * it afterwards.
     * @see #lock(Object)
     */
    public abstract boolean tryLock(KeyType key) throws InterruptedException;

    /**
     * Unlock for the given key. You should have locked the resource of interest
     * previously by {@link #lock(Object)}.
     *
     * @param key lock of interest
     */
    public abstract void unlock(KeyType key);


    /**
     * Keeps a reentrant lock per key in a hash map.
     *
     * @param <KeyType> the key type
     */
    protected static class BasicLockHashSet<KeyType> extends BasicLockSet<KeyType> {

        /**
         * An entry exists only while the key is locked; unlock removes the entry when the last
         * hold is released.
         */
        private final HashMap<KeyType, ReentrantLock> mLocks
                = new HashMap<>(16);
        private final boolean mFair;


        public BasicLockHashSet(boolean fair) {
            mFair = fair;
        }

        @Override
        public boolean isLocked(KeyType key) {
            synchronized (this) {
                ReentrantLock lock = mLocks.get(key);
                if (lock == null) {
                    return false;
                }
                return lock.isLocked();
            }
        }

        @Override
        protected ReentrantLock getLock(KeyType key) {
            synchronized (this) {
                ReentrantLock lock = mLocks.get(key);
                if (lock != null) {
                    return lock;
                }
                lock = new ReentrantLock(mFair);
                mLocks.put(key, lock);
                return lock;
            }
        }

        @Override
        protected void deleteLock(KeyType forkey) {
            synchronized (this) {
                ReentrantLock lock = mLocks.get(forkey);
                if (lock != null) {
                    mLocks.remove(forkey);
                }
            }
        }

        @Override
        public boolean lockedForCurrentThread(KeyType key) {
            synchronized (this) {
                ReentrantLock lock = mLocks.get(key);
                if (lock == null) {
                    return false;
                }
                if (!lock.isLocked()) {
                    return false;
                }
                // This returns true only when another thread holds the lock, which means the key
                // is locked from the view of the current thread.
                return !lock.isHeldByCurrentThread();
            }
        }
    }

    protected static abstract class BasicLockSet<KeyType> extends LockSet<KeyType> {

        protected abstract ReentrantLock getLock(KeyType key);

        protected abstract void deleteLock(KeyType fork);

        @Override
        public void lock(KeyType key) throws InterruptedException {
            // Each attempt uses tryLock while holding the monitor and otherwise waits on it, so a
            // thread never blocks on a ReentrantLock while holding the set's monitor; unlock wakes
            // the waiters with notifyAll.
            do {
                synchronized (this) {
                    // This may create a fresh lock if unlock has already deleted the entry for the
                    // key.
                    ReentrantLock l = getLock(key);
                    if (l.tryLock()) {
                        break;
                    }
                    wait();
                }
            } while (true);
        }

        @Override
        public boolean tryLock(KeyType key) throws InterruptedException {
            synchronized (this) {
                ReentrantLock l = getLock(key);
                if (l.tryLock()) {
                    return true;
                }
                return false;
            }
        }

        @Override
        public void unlock(KeyType key) {
            synchronized (this) {
                ReentrantLock l = getLock(key);
                // The hold count is read before unlocking; when the count reaches 0 the key is
                // free, so its entry is removed and the waiters are woken.
                int cnt = l.getHoldCount();
                l.unlock();
                if (--cnt == 0) {
                    deleteLock(key);
                    notifyAll();
                }
            }
        }
    }


    @Deprecated
    public static <KeyType> LockSet<KeyType> createLockHashSet(Class<KeyType> type) {
        return new BasicLockHashSet<>(false);
    }

    public static <KeyType> LockSet<KeyType> createLockHashSet() {
        return new BasicLockHashSet<>(false);
    }


    private static void testLang() {
        createLockHashSet();
        createLockHashSet(Id.class);
        LockSet set = createLockHashSet();
        set.lockedForCurrentThread(1);
        set.lockedForCurrentThread("bla");

    }
}
