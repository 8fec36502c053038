package de.brilaro.vfs.foundation.extension;

import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.DSEntry;
import de.brilaro.vfs.foundation.LazyList;
import de.brilaro.vfs.foundation.Path;

/**
 * Optional data-source capability for incremental change tracking through opaque delta tokens.
 */
public interface DataSourceExtensionDelta {

    /**
     * Generates the current delta token. Does not include any other operation or trigger any
     * cache refresh as side effect.
     */
    String getLatestDeltaToken() throws DataSourceAccessDeniedException, DataSourceConnectionException, DataSourceServiceException;

    /**
     * Requests all changes relative to the given delta token. Should return only changed entries (e.g. mime type or size change)
     * or renamed entries. It may contain duplicate occurrences of the same entry.
     * @param token the token returned from a previous get returning delta
     * @return Valid delta token or null if not possible (either by invalid token or any reason).
     */
    Delta getDelta(String token) throws DataSourceAccessDeniedException, DataSourceConnectionException, DataSourceServiceException;

    /**
     * Only removal and update are told apart; additions and renames arrive as UPDATED.
     */
    enum Event {
        REMOVED, UPDATED
    }

    interface DeltaEntry {
        /**
         * The path is returned as it is present at this delta state. This is quite important.
         */
        Path getPath();

        /**
         * The event which has happened on the path. An updated entry will reflect the current state at get entry.
         */
        Event getEvent() throws DataSourceAccessDeniedException, DataSourceConnectionException, DataSourceServiceException;

        /**
         * Tries to get the changed entry. If the changes moved, renamed or deleted the entry,
         * we may receive an error anyway. Not interpretable data should be returned as may situation
         * without any abort.
         */
        DSEntry getEntry() throws DataSourceAccessDeniedException, DataSourceConnectionException, DataSourceEntryNotFoundException, DataSourceServiceException;
    }

    /**
     * One delta result: the token to use for the next request plus the changed entries since the
     * request token.
     */
    class Delta {
        private final String mDeltaToken;
        private final LazyList<DeltaEntry> mEntries;

        /**
         * Neither argument is checked; getDeltaToken is documented never to return null, so
         * callers must pass a non-null token.
         */
        public Delta(String deltaToken, LazyList<DeltaEntry> entries) {
            mDeltaToken = deltaToken;
            mEntries = entries;
        }

        /**
         * @return return the delta token which can be used to compute the next delta. If this is the same
         * as the requested deltaToken, no further changes happend. Should never return null.
         */
        public String getDeltaToken() {
            return mDeltaToken;
        }

        /**
         * Return the delta entries. Requiring this information may cause the source to reconstruct a hash map or
         * a collection, anyway. Implementations should process internal data as long as possible lazy or streaming.
         */
        public LazyList<DeltaEntry> getEntries() {
            return mEntries;
        }
    }
}
