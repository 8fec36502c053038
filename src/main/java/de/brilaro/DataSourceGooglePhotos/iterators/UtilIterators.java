package de.brilaro.DataSourceGooglePhotos.iterators;

import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;

/**
 * Paging helpers of the album and media item iterators: pages are loaded on demand as the
 * iterator moves.
 */
final class UtilIterators {
    private UtilIterators() {
    }

    interface MoveAccessFuns {
        /**
         * Loads pages until index is loaded; false if there are fewer entries.
         */
        boolean fetchUpTo(int index) throws InterruptedException, GoogleException;

        int itemCount();
    }

    interface FetchUpToFuns<T> {
        int itemCount();

        /**
         * null when no page is loaded yet or the last page is loaded
         */
        String nextPageToken();

        /**
         * Loads the next page and returns all pages loaded so far.
         */
        T grow() throws GoogleException, InterruptedException;
    }

    /**
     * The index after moving by steps, kept within the loaded entries (at least 0, at most the last
     * one), loading pages as needed; it stays where it is when there are no entries.
     */
    static int moveToIndex(int currentIndex, long steps, MoveAccessFuns funs) throws InterruptedException, GoogleException {
        long target = currentIndex + steps;
        if (steps > 0) {
            if (target > Integer.MAX_VALUE) {
                target = Integer.MAX_VALUE;
            }
            funs.fetchUpTo((int) target);
        }
        int count = funs.itemCount();
        if (count == 0) {
            return currentIndex;
        }
        return (int) Math.max(0, Math.min(target, count - 1));
    }

    /**
     * Loads pages until the entry at index is loaded or no page is left.
     */
    static <T> boolean fetchEntriesUpTo(PhotosClient client, int index, T merged, int pageSize, FetchUpToFuns<T> funs) throws InterruptedException, GoogleException {
        boolean loaded = merged != null;
        while (funs.itemCount() <= index) {
            if (loaded && funs.nextPageToken() == null) {
                return false;
            }
            funs.grow();
            loaded = true;
        }
        return true;
    }
}
