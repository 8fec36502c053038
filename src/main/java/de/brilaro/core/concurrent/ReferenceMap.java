package de.brilaro.core.concurrent;

import de.brilaro.core.collections.Collections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import std.None;
import std.Result;
import std.concurrent.LockSet;

/**
 * Counts references for free and calls a release Function which never has a race condition doublet,
 * just because of multiple threads having made the same acquisition or release a few microseconds later.
 * Locks only specify the key and avoid race conditions on acquire and release. Additionally,
 * this guarantees even that acquire / release blocks are not entered on other threads with the same key, so
 * it makes sense to init data as long as in acquire and required to deinit data within the release procedure
 * if the count is zero.
 */
public class ReferenceMap<K, V> {
    /**
     * Locks are taken per key, so operations on different keys never block each other.
     */
    private LockSet<K> locks = LockSet.createLockHashSet();
    private Map<K, RefEntry> references = new ConcurrentHashMap<>();

    private class RefEntry {
        V value = null;
        int count = 0;
    }

    /**
     * getOrPut runs after the key lock is taken, so an entry is never created twice for the same
     * key. The function runs while the key lock is held.
     */
    private <R, E extends Throwable> R onEntry(K key, Interrupt.ExceptionalFunction<R, RefEntry, E> fn) throws InterruptedException, E {
        locks.lock(key);
        final RefEntry refEntry = Collections.getOrPut(references, key, () -> new RefEntry());
        try {
            return fn.apply(refEntry);
        } finally {
            locks.unlock(key);
        }
    }

    /**
     * Returns the value associated with key, and if there are no references, calls factory.get() and stores the
     * value object in the map. Factory may return null (or an invalid Optional:-). No lock, except from another
     * acquire call, can interfere the value read / write.
     *
     * @param factory generates a new instance, if no references are there.
     * @throws InterruptedException if the thread has been interrupted.
     */
    public <E extends Throwable> V acquire(K key, Interrupt.ExceptionalSupplier<V, E> factory) throws InterruptedException, E {
        return onEntry(key, refEntry -> {
            if(refEntry.count == 0) {
                // The factory is called only for the first reference; later acquires return the
                // stored value, even when it is null.
                refEntry.value = factory.get();
            }
            refEntry.count++;
            return refEntry.value;
        });
    }

    public <E extends Throwable> V release(K key, Interrupt.ExceptionalProcedure<V, E> onFree) throws InterruptedException, E {
        return onEntry(key, refEntry -> {
            // The last release calls onFree and drops the entry, and the count still goes down to
            // 0 on the removed object. Releasing a key that was never acquired leaves a fresh
            // entry in the map with a count of -1.
            if(refEntry.count == 1) {
                onFree.apply(refEntry.value);
                references.remove(key);
            }
            refEntry.count--;
            return refEntry.value;
        });
    }

    public <Err> Result<V, Err> acquireResult(K key, Interrupt.Supplier<Result<V, Err>> factory) throws InterruptedException {
        return onEntry(key, refEntry -> {
            if(refEntry.count == 0) {
                Result<V, Err> result = factory.get();
                // When the factory fails, the count is left unchanged, so the next acquire calls
                // the factory again.
                if(result.hasErr()) {
                    return result;
                }
                refEntry.value = result.get();
            }
            refEntry.count++;
            return Result.ok(refEntry.value);
        });
    }

    public <Err> Result<V, Err> releaseResult(K key, Interrupt.Function<Result<None, Err>, V> onFree) throws InterruptedException {
        return onEntry(key, refEntry -> {
            if(refEntry.count == 1) {
                Result<None, Err> result = onFree.apply(refEntry.value);
                // When onFree fails, the entry and its count stay as they are, so the same release
                // can be tried again.
                if(result.hasErr()) {
                    return Result.castErr(result);
                }
                references.remove(key);
            }
            refEntry.count--;
            return Result.ok(refEntry.value);
        });
    }
}
