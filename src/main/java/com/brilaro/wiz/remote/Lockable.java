package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.LockException;

/**
 * This interface provides a lock/unlock operation which can be used during pull and push operations in synchronized
 * environments.
 */
public interface Lockable {

    /**
     * Tries to lock the remote. If the remote is already locked or inaccessible, this method must throw a {@link
     * LockException}.
     *
     * @throws LockException if the lock cannot be acquired. No error must be logged in this case.
     */
    void lock(boolean recursive) throws LockException;


    /**
     * Releases any previously acquired lock. This method may be a no op if no lock is present or no lock could be
     * acquired previously.
     */
    void unlock() throws LockException;
}
