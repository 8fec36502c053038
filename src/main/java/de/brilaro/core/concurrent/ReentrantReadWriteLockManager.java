/*
 * Keeps one reentrant read/write lock per key in a map, guarded by the manager's monitor, with a
 * user count per entry. Each lock call counts up before blocking on the lock. Each unlock counts
 * down and removes the entry at zero, so idle keys take no memory.
 */
package de.brilaro.core.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Reentrant read/write locks per key (e.g. per file); a key's lock is dropped once nobody holds or waits for
 * it. Subclasses tell how keys form a tree and whether their entities exist.
 */
public abstract class ReentrantReadWriteLockManager<K> {

    /**
     * The map is touched only inside the synchronized acquire and release. The locks themselves
     * are taken outside the monitor, so a caller blocked on a key never holds it.
     */
    private final Map<K, Entry> mLocks = new HashMap<>();

    private static class Entry {
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        int users;
    }

    /**
     * The parent of the key, or null for a root.
     */
    protected abstract K getParent(K node);

    /**
     * Whether the entity of the key exists.
     */
    protected abstract boolean entityExists(K entity);

    private synchronized Entry acquire(K key) {
        Entry e = mLocks.get(key);
        if (e == null) {
            e = new Entry();
            mLocks.put(key, e);
        }
        e.users++;
        return e;
    }

    private synchronized Entry release(K key) {
        Entry e = mLocks.get(key);
        if (e == null) {
            // Unlocking a key that has no entry throws, as unlocking an unheld lock would.
            throw new IllegalMonitorStateException("no lock held for " + key);
        }
        if (--e.users == 0) {
            mLocks.remove(key);
        }
        return e;
    }

    public void lockRead(K key) {
        acquire(key).lock.readLock().lock();
    }

    public void unlockRead(K key) {
        release(key).lock.readLock().unlock();
    }

    public void lockWrite(K key) {
        acquire(key).lock.writeLock().lock();
    }

    public void unlockWrite(K key) {
        release(key).lock.writeLock().unlock();
    }
}
