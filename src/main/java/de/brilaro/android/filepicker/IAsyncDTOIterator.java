package de.brilaro.android.filepicker;

import java.util.List;

import std.Destroyable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * A bidirectional iterator for an ordered list of {@link DTO}s, which has an optimized loading
 * behavior for huge datasets. The data set may change over time.
 */
public interface IAsyncDTOIterator extends Destroyable {

    /**
     * Each event carries exactly one of these signals, and an observer has to react to all of
     * them.
     */
    enum DataSetChangedSignal {
        Failed,// contains an error
        Appended, // the contents grown, append the missing ones at the end
        Invalidated, // despite while receiving Appended signals, we definitely need to relayout/redraw the contents

        NoChanges // we requested a new list, but contents are still identical (probably with metadata changes, e.g. VersionId or IETag)
    }

    interface IDataSetChangedEvent {
        DataSetChangedSignal getType();

        Result<List<DTO>, DSErr> getEntries();

        /**
         * Holding the iterator after onDataSetChanged returns is not valid.
         */
        IAsyncDTOIterator getIterator(); // weak reference, which is valid while we are inside onDataSetChanged()

        /**
         * Each modification of the underlying dataset increments this time, so we can check for up to date request
         * results
         */
        long getToken();
    }

    /**
     * The receiver must be notified inside the given exec thread from which the initial observer
     * registration took place.
     */
    interface IDataSetObserver {
        void onDataSetChanged(IDataSetChangedEvent event);
    }

    void registerDataSetObserver(IDataSetObserver observer);

    void unregisterDataSetObserver(IDataSetObserver observer);

    /**
     * Configure the maximum total size to load (if provided).
     */
    void setRequestMaxTotalSize(int maxSize) throws UnsupportedByDataSourceException;

    /**
     * For interactive usecases, you may want to load only the first and a few entries additionally.
     * Entries which are loaded due this request take {@link IAsyncDTOIterator#setRequestMaxTotalSize(int)} into account
     * and therefore may trigger multiple iterator responses.
     * Calling requestFirst will trigger a new {@link IDataSetChangedEvent}, either a invalidate or an append, but only,
     * if something is changed.
     * <p>
     * Failures trigger an {@link IDataSetChangedEvent} with err != null
     */
    void requestFirst();

    /**
     * Throws when the source cannot jump to the end.
     */
    void requestLast() throws UnsupportedByDataSourceException;

    /**
     * Additionally at most this many length of entries will be requested when
     * {@link #requestFirst()} is called for the first phase.
     * Calling requestFirst will trigger a new {@link IDataSetChangedEvent}, either a invalidate or an append, but only,
     * if something is changed.
     * <p>
     * Failures trigger an {@link IDataSetChangedEvent} with err != null
     */
    void setRequestAdditionalSize(long size) throws UnsupportedByDataSourceException;

    long getRequestAdditionalSize() throws UnsupportedByDataSourceException;

    /**
     * The underlying data source has been modified. Some observers may have some outdated data.
     * After an update the {@link IDataSetObserver} will be notified exactly once, if either a
     * the data was appended or anything else was invalidated
     */
    void requestRefresh();

    /**
     * Setup the iterator position to the next entry. It is not clear, if data is already available.
     */
    void requestNext();

    /**
     * Setup the iterator position to the previous entry. It is not clear, if data is already available.
     */
    void requestPrevious() throws UnsupportedByDataSourceException;

    /**
     * Calling requestSpecific with the given id will exclusively trigger a new {@link IDataSetChangedEvent}, either a invalidate
     * or an append, but only, if something is changed. Based upon the DAO implementation, this may be expensive
     * like calling requestRefresh(). It fails, if no running query (like requestNext etc.) is up. If the id actually exists,
     * it has no guarantee about the given entry, any previous or any next entry. The DAO may validate logically if an id
     * makes sense at all. In the worst case, the id is completely bogus and the content may be empty in any way.
     * <p>
     * Failures trigger an {@link IDataSetChangedEvent} with err != null
     *
     * @throws UnsupportedByDataSourceException is thrown, if the DAO does not supports this operation. This hints at
     *                                          a predicted failure, which may be catched sychronously, but may be silently ignored too,
     *                                          if it does not matter.
     */
    void requestSpecific(Id id) throws UnsupportedByDataSourceException;

    /**
     * A true result does not promise that the next entry exists or has loaded; false is the only
     * definite answer.
     */
    boolean hasNext(); // true also if data unknown

    /**
     * Like hasNext, true may still mean unknown.
     */
    boolean hasPrevious(); // true also if data unknown

    /**
     * Discouraged, but sometimes required for optimizations, if the DAO and
     * underlying data structure is able and can use this estimate to optimize
     * the allocation and loading. If known, this value should never change,
     * except for {@link #requestRefresh()}. This value returns 0, if unknown.
     */
    long getEstimatedSizeTotal();

    /**
     * Discouraged, but sometimes required for optimizations, if the DAO and
     * underlying data structure is able and can use this estimate to optimize
     * the allocation and loading. If known, this value should never change,
     * except for {@link #requestRefresh()}.
     * This may return a negative value.
     */
    long getEstimatedSizeTillFirst();

    /**
     * Discouraged, but sometimes required for optimizations, if the DAO and
     * underlying data structure is able and can use this estimate to optimize
     * the allocation and loading. If known, this value should never change,
     * except for {@link #requestRefresh()}.
     * This may return a negative value.
     */
    long getEstimatedSizeTillLast();

    /**
     * A checked exception, so each optional operation makes callers decide whether to handle or
     * ignore it.
     */
    class UnsupportedByDataSourceException extends Exception {
    }

}
