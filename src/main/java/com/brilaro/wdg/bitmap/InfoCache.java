package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scalar.UnitTime;

import java.util.Arrays;

/**
 * InfoCache is a fixed-size cache which ranks its entries by hit count and
 * insertion time and drops entries whose lifetime has expired. Lookups scan
 * the entries linearly and every hit or insert re-sorts the whole array. Use
 * with care.
 * <p>
 * In short:
 * <p>
 * * a new value is appended, or replaces the lowest ranked entry once the
 * cache is full, then the entries are sorted descending by hit counter
 * * if a hit occurs, the counter is incremented and the entries are sorted again
 * <p>
 * Expired entries are cleared and moved to the end, their slots are reused by
 * later inserts.
 *
 * @param <Key>   Search Parameter
 * @param <Value> Result value
 */
class InfoCache<Key, Value> {

    /**
     * CacheEntry is a reusable slot holding a key, its value, the hit counter
     * and the insertion time.
     *
     * @param <Key>   search parameter
     * @param <Value> result value
     */
    static class CacheEntry<Key, Value> {
        Key key;
        Value value;
        int used;
        long age;

        private CacheEntry() {
        }
    }

    private final CacheEntry<Key, Value>[] mCache;
    private final long mZombieScanInterval = UnitTime.time(30.0, UnitTime.SECONDS).longValue();
    private final long mLifetime;
    private int mSize;
    private long mLastZombieRun;

    /**
     * InfoCache constructor
     *
     * @param size     positive amount of entries
     * @param lifetime how long an entry stays valid after it has been added
     */
    @SuppressWarnings("unchecked")
    InfoCache(final int size, final Scalar<UnitTime> lifetime) {
        // A size of zero makes add fail at mCache[mSize - 1]; size must be positive.
        mCache = new CacheEntry[size];
        for (int i = 0; i < mCache.length; i++) {
            // Slots are created once and reused, so entries are mutated in place rather than
            // replaced.
            mCache[i] = new CacheEntry<>();
        }

        mSize = 0;
        // Lifetime is kept in milliseconds to compare directly with System.currentTimeMillis.
        mLifetime = lifetime.getAs(UnitTime.MILLISECONDS).longValue();
        mLastZombieRun = System.currentTimeMillis();
    }

    /// get will zombie-purge and, on a hit, sort before returning the value
    Value get(Key key) {
        // All reads and writes lock on the array, which is final and never reassigned.
        synchronized (mCache) {
            removeZombies();

            for (int i = 0; i < mSize; i++) {
                // Null keys are skipped, so looking up a null key always returns null.
                if (mCache[i].key != null && mCache[i].key.equals(key)) {
                    final CacheEntry<Key, Value> entry = mCache[i];

                    entry.used++;
                    // Sorting after the increment moves the entry forward, so the returned value
                    // is read from the captured entry, not from index i.
                    sort();

                    return entry.value;
                }
            }
        }

        return null;
    }

    /// add can increase the cache, once full it replaces the lowest ranked entry
    void add(Key key, Value value) {
        synchronized (mCache) {
            final CacheEntry<Key, Value> entry;

            if (mSize == mCache.length) {
                // Once full, the last slot holds the lowest ranked entry after sort, so it is
                // overwritten; a new entry starts at used 1 and may be replaced again by the next
                // insert.
                entry = mCache[mSize - 1];
            } else {
                entry = mCache[mSize];
                mSize++;
            }

            entry.key = key;
            entry.value = value;
            entry.used = 1;
            entry.age = System.currentTimeMillis();

            sort();
        }
    }

    /// sort orders the entries descending by hit counter, then by insertion time
    private void sort() {
        Arrays.sort(mCache, (o1, o2) -> {
            // Arguments are swapped so the order is descending: higher hit count first, then newer
            // age first on ties.
            int c = compare(o2.used, o1.used);

            if (c == 0) {
                c = compare(o2.age, o1.age);
            }

            return c;
        });
    }

    /// removeZombies clears expired entries, at most once per scan interval
    private void removeZombies() {
        final long now = System.currentTimeMillis();

        // Runs at most once per 30 second interval, so an expired entry can still be returned
        // until the next scan.
        if ((mLastZombieRun + mZombieScanInterval) < now) {
            mLastZombieRun = now;
            int cnt = mSize;

            for (int i = 0; i < mSize; i++) {
                final CacheEntry<Key, Value> entry = mCache[i];

                if ((entry.age + mLifetime) < now) {
                    entry.age = 0;
                    entry.used = 0;
                    entry.key = null;
                    entry.value = null;
                    cnt--;
                }
            }

            // Cleared entries have used 0 and age 0, so sorting pushes them behind every live
            // entry; only then does shrinking mSize to cnt leave just live entries in the first
            // cnt slots.
            sort();
            mSize = cnt;
        }
    }

    /**
     * Returns -1, 0 or +1; e.g. compare(3, 5) is -1.
     */
    static int compare(long lhs, long rhs) {
        return lhs < rhs ? -1 : ((lhs == rhs) ? 0 : +1);
    }

    static int compare(int lhs, int rhs) {
        return lhs < rhs ? -1 : ((lhs == rhs) ? 0 : +1);
    }
}
