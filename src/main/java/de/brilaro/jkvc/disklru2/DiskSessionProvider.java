/*
 * Opens one disk LRU cache over a directory with a byte quota, and every session it creates shares
 * that cache. A static set of absolute paths makes a second provider on the same directory fail
 * until the first one is closed. Sessions given back by close are pooled and reused first-in,
 * first-out. Per-key mutual exclusion is a set of held keys that lockKey polls every 100 ms.
 */
package de.brilaro.jkvc.disklru2;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DiskSessionProvider implements SessionProvider {

    /**
     * In milliseconds; lockKey counts sleeps of 100 ms against it, so it makes about 300 attempts
     * before giving up.
     */
    private final static int LOCK_TIMEOUT = 30 * 1000; // 30s
    private DiskLruCacheWDY diskCache;
    private File dir;

    /**
     * Pool of returned sessions, filled by returnSession and drained by createSession. Access
     * synchronizes on the list.
     */
    private List<DiskSession> openSessions;

    /**
     * A key is locked exactly while it is in this set; reads and changes synchronize on the set.
     */
    final private TreeSet<String> lockedKeys = new TreeSet<>();

    /**
     * Static, so the check covers every provider in the JVM; entries are absolute paths.
     */
    private static Set<String> activeDirectories = new HashSet<>();

    public DiskSessionProvider(File dir, long quota) throws IOException {
        diskCache = DiskLruCacheWDY.open(dir, 1, quota);
        this.dir = dir;
        openSessions = new LinkedList<>();
        // A second provider on the same absolute path is rejected with IllegalArgumentException
        // until close removes the path.
        if (activeDirectories.contains(dir.getAbsolutePath())) {
            throw new IllegalArgumentException("already active " + this.dir);
        }
        activeDirectories.add(dir.getAbsolutePath());
    }

    @Override
    public void flush() throws KVCException {
        try {
            diskCache.flush();
        } catch (IOException e) {
            throw new KVCException(e);
        }
    }

    @Override
    public Session createSession() throws KVCException {
        synchronized (openSessions) {
            // A new session is created only when the pool is empty. Otherwise the oldest returned
            // session is reused, because returnSession appends at the end and this removes from
            // the front.
            if (openSessions.size() == 0) {
                return new DiskSession(this, diskCache);
            } else {
                return openSessions.remove(0);
            }
        }
    }

    void returnSession(DiskSession session) {
        synchronized (openSessions) {
            openSessions.add(session);
        }
    }

    @Override
    public void close() throws KVCException {
        try {
            diskCache.close();
            // The path is released only when the cache closes without error; if close throws, the
            // directory stays marked as active.
            activeDirectories.remove(dir.getAbsolutePath());
        } catch (IOException e) {
            throw new KVCException(e);
        }
    }

    public void lockKey(String key) {
        long timeout = 0;
        // After the timeout the method throws an unchecked exception rather than returning
        // without the key.
        while (timeout < LOCK_TIMEOUT) {
            synchronized (lockedKeys) {
                // The check and the add happen under one monitor, so two threads cannot both take
                // the same key.
                if (!lockedKeys.contains(key)) {
                    lockedKeys.add(key);
                    return;
                }
            }
            try {
                // For example, if a key is held for 250 ms, the checks run at roughly 0, 100, 200
                // and 300 ms, and the fourth check gets the key.
                Thread.sleep(100);
                timeout += 100;
            } catch (final InterruptedException e) {
                throw new KVCException(e);
            }
        }
        throw new KVCException("timeout while waiting for lock on key " + key);
    }

    /**
     * Removes the key no matter which thread took it; removing a key that is not held has no
     * effect.
     */
    public void unlockKey(String key) {
        synchronized (lockedKeys) {
            lockedKeys.remove(key);
        }
    }
}
