package de.brilaro.vfs.foundation;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;

import java.util.AbstractList;
import java.util.List;

public enum Collections {
    ;


    /**
     * One shared, type-erased empty list. The unchecked cast below is harmless because it never
     * returns an element.
     */
    private static final LazyList sEmpty = new LazyList() {

        @Override
        public Object get(long index) throws DataSourceConnectionException, DataSourceEntryNotFoundException, DataSourceAccessDeniedException, IndexOutOfBoundsException {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public Object optGet(long index) throws IndexOutOfBoundsException {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public long size() {
            return 0;
        }
    };

    public static <E> LazyList<E> unmodifiableEmptyList(Class<E> elementType) {
        return (LazyList<E>) sEmpty;
    }


    /**
     * Caches every requested element so that at worst every element only once has to be transfered etc. <br>
     * The backing src must respect the contract of {@link de.brilaro.vfs.foundation.LazyList#get(long)} and
     * {@link de.brilaro.vfs.foundation.LazyList#optGet(long)}.
     */
    public static <E> LazyList<E> unmodifiableCachedArrayList(final LazyList<E> src) {
        return new LazyList<E>() {
            // The size is read once. Sources with more than Integer.MAX_VALUE elements overflow
            // the int cast, and a source that later grows goes out of bounds.
            private final Object[] mCache = new Object[(int) src.size()];

            @Override
            public long size() {
                return src.size();
            }

            @Override
            public E get(long index) throws DataSourceConnectionException, DataSourceEntryNotFoundException, DataSourceAccessDeniedException, IndexOutOfBoundsException {
                Object e = mCache[(int) index];
                if (e == null) {
                    e = src.get(index);
                    // Null marks an uncached slot, so a null from get would be fetched again every
                    // time; it is treated as a contract violation instead.
                    if (e == null) {
                        throw new DataSourceConnectionException("the src violates the contract " + String.valueOf(src));
                    }
                    mCache[(int) index] = e;
                }
                return (E) e;
            }

            @Override
            public E optGet(long index) throws IndexOutOfBoundsException {
                // Returns only what is already cached and never contacts the source; null means
                // not yet fetched.
                return (E) mCache[(int) index];
            }
        };
    }


    /**
     * If {@link java.util.List#get(int)} and {@link java.util.List#size()} might return null (or in another way is
     * implemented in a way to use error codes instead of exceptions), then set forwardsOptGet true so that the
     * contract will be forwarded respectively. If set false, optGet always returns null.
     *
     * @param src             the src to wrap
     * @param forwardsOptGet  forward optGet or return null
     * @param <E>             generic parameter
     */
    public static <E> LazyList<E> unmodifiableList(final List<E> src, final boolean forwardsOptGet) {
        return new LazyList<E>() {

            @Override
            public long size() {
                return src.size();
            }

            @Override
            public E get(long index) throws DataSourceConnectionException, DataSourceEntryNotFoundException, DataSourceAccessDeniedException, IndexOutOfBoundsException {
                return src.get((int) index);
            }

            @Override
            public E optGet(long index) throws IndexOutOfBoundsException {
                if (forwardsOptGet) {
                    return src.get((int) index);
                }
                return null;
            }
        };
    }

    /**
     * Creates a new merged {@link de.brilaro.vfs.foundation.LazyList}. The indizes are simpy concatenated, so
     * this is not a merge sort.
     */
    public static <E> LazyList<E> merge(LazyList<? extends E>... lists) {
        return new MergedLazyList<>((LazyList<E>[]) lists);
    }

    private static class MergedLazyList<E> implements LazyList<E> {
        private final LazyList<E>[] mLists;
        private long mTotal;

        private MergedLazyList(LazyList<E>[] lists) {
            this.mLists = lists;
            for (LazyList<E> list : lists) {
                // The total is summed once here, so later size changes in the parts are not
                // reflected.
                mTotal = mTotal + list.size();
            }
        }

        @Override
        public long size() {
            return mTotal;
        }

        @Override
        public E get(long index) throws DataSourceConnectionException, DataSourceEntryNotFoundException, DataSourceAccessDeniedException, IndexOutOfBoundsException {
            if (index < 0) {
                throw new IndexOutOfBoundsException(index + "");
            }

            for (LazyList<E> l : mLists) {
                // Index is reduced by each part's size until it falls inside one. For example,
                // sizes 3 and 5 with index 4 give 4-3=1, so element 1 of the second list is
                // returned.
                index = index - l.size();
                if (index < 0) {
                    return l.get(index + l.size());
                }
            }

            // Indexes past the total return null instead of throwing IndexOutOfBoundsException.
            return null;
        }

        @Override
        public E optGet(long index) throws IndexOutOfBoundsException {
            if (index < 0) {
                throw new IndexOutOfBoundsException(index + "");
            }

            for (LazyList<E> l : mLists) {
                index = index - l.size();
                if (index < 0) {
                    return l.optGet(index + l.size());
                }
            }

            return null;
        }
    }


    public static <E> List<E> asJavaList(final LazyList<E> list) {
        return asJavaList(list, list.size());
    }

    public static <E> List<E> asJavaList(final LazyList<E> src, long maxSize) {
        // Capped at maxSize. The int cast in size() assumes the result fits in an int.
        final long size = Math.min(maxSize, src.size());
        return new AbstractList<E>() {
            @Override
            public E get(int index) {
                try {
                    return src.get(index);
                } catch (Exception e) {
                    // List.get cannot declare checked exceptions, so data source errors are
                    // wrapped in the unchecked FileSystemException.
                    throw new FileSystemException("failed to get entry", e);
                }
            }

            @Override
            public int size() {
                return (int) size;
            }
        };
    }
}
