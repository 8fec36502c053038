package std.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.HashCalculator;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The data-source pool resolves data source-ids to data-sources
 * It allows to decouple the identification of data from the resolution of data
 */
public class DataSourcePool implements AccessId, DSHandle {
    /**
     * Ids are kept unique only by add and create(pool, ...); the varargs create copies its
     * arguments without checking, so lookups return the first match.
     */
    private final List<DataSource> mSources;
    private final List<DataSourcePoolObserver> mObservers;
    /**
     * Starts as none; it is read and written without the lock that guards mSources.
     */
    private Optional<DataSource> mCacheDataSource;

    private DataSourcePool(List<DataSource> sources) {
        mSources = sources;
        mObservers = new ArrayList<>();
        mCacheDataSource = Optional.none();
    }

    @Override
    public <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> func) {
        // The whole lookup runs under the list lock, so a concurrent add or remove cannot change
        // the list while the loop walks it.
        synchronized (mSources) {
            for (DataSource ds : mSources)
                if (ds.getId().equals(id.getDataSourceId()))
                    return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, func);
            // Reached when no source has the id's data-source id; an error is returned instead of
            // an exception.
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no datasource to resolve " + id));
        }
    }

    @Override
    public Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm algorithm) {
        return get(id.getDataSourceId()).flatMap(ds -> DS.getHash(ds, id, algorithm));
    }

    @Override
    public Result<byte[], DSErr> readBytes(Id id) {
        return get(id.getDataSourceId()).flatMap(ds -> DS.readBytes(ds, id));
    }

    @Override
    public <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> func) {
        return get(id.getDataSourceId()).flatMap(ds -> DS.read(ds, id, func));
    }

    @Override
    public Result<List<DTO>, DSErr> query(Id id, DSQuery.Query q) {
        // Only the data-source part of the id picks the source; the query itself gets only q.
        return get(id.getDataSourceId()).flatMap(ds -> DS.query(ds, q));
    }

    /**
     * gets a data source with id from the pool
     */
    public Result<DataSource, DSErr> get(String id) {
        synchronized (mSources) {
            for (DataSource source : mSources) {
                if (source.getId().equals(id))
                    return Result.ok(source);
            }
            // No separator is put between the message and the id, so the id follows the text
            // directly.
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "data source not available" + id));
        }
    }

    /**
     * Returns the cache data source, if one is set
     */
    public Optional<DataSource> getCache() {
        return mCacheDataSource;
    }

    /**
     * sets the cache data source
     */
    public void setCache(DataSource source) {
        mCacheDataSource = Optional.some(source);
    }

    /**
     * Creates a pool from an existing pool and adds the specified data sources, skipping data sources with an id
     * that is already present
     */
    public static DataSourcePool create(DataSourcePool pool, DataSource... sources) {
        // Sources already in the pool keep their order and come first; the new pool gets its own
        // list, so later adds to either pool do not reach the other.
        List<DataSource> merged = new ArrayList<>(pool.mSources);
        outer:
        for (DataSource source : sources) {
            // Duplicates are checked only against the old pool, so two sources with one id in the
            // arguments are both added.
            for (DataSource other : pool.mSources) {
                if (other.getId().equals(source.getId()))
                    continue outer;
            }
            merged.add(source);
        }
        DataSourcePool newPool = new DataSourcePool(merged);
        // The new pool shares the cache reference with the old one, but later setCache calls
        // affect only the pool they are made on.
        newPool.mCacheDataSource = pool.mCacheDataSource;
        return newPool;
    }

    /**
     * merges pools to one pool. The last present cache data source is chosen
     */
    public static DataSourcePool merge(DataSourcePool... pools) {
        // All sources are collected before deduplication, so on an id clash the source from the
        // earliest pool wins, for example pools A then B with id "x" keep A's "x".
        List<DataSource> poolsList = new ArrayList<>();
        DataSource cache = null;
        for (DataSourcePool pool : pools) {
            poolsList.addAll(pool.getDataSources());
            if (pool.getCache().isPresent())
                cache = pool.getCache().get();
        }
        List<DataSource> newPool = new ArrayList<>();
        poolsList:
        for (DataSource dataSource : poolsList) {
            for (DataSource source : newPool) {
                if (source.getId().equals(dataSource.getId()))
                    continue poolsList;
            }
            newPool.add(dataSource);
        }
        DataSourcePool pool = new DataSourcePool(newPool);
        // If no pool had a cache, this wraps null instead of using Optional.none(), so getCache()
        // then reports the value given by Optional.some(null).
        pool.mCacheDataSource = Optional.some(cache);
        return pool;
    }

    /**
     * post-condition: returns true if and only if the pool contains a data source with id == dataSourceId
     */
    public boolean canResolve(String dataSourceId) {
        return getDataSource(dataSourceId).isPresent();
    }

    /**
     * post-condition: returns true if and only if the pool contains a data source with id == id.getDataSourceId()
     */
    public boolean canResolve(Id id) {
        return getDataSource(id).isPresent();
    }

    /**
     * Creates a data source pool with given data sources, where each data sources must have a unique id
     */
    public static DataSourcePool create(DataSource... sources) {
        List<DataSource> merged = new ArrayList<>();
        for (DataSource source : sources)
            merged.add(source);
        return new DataSourcePool(merged);
    }

    /**
     * post-condition: returns data source if and only if the pool contains a data source with id == dataSourceId.
     */
    public Optional<DataSource> getDataSource(String dataSourceId) {
        // A null id resolves to nothing instead of failing in equals.
        if (dataSourceId == null)
            return Optional.none();
        synchronized (mSources) {
            for (DataSource dataSource : mSources) {
                if (dataSource.getId().equals(dataSourceId))
                    return Optional.some(dataSource);
            }
            return Optional.none();
        }
    }

    public Optional<DataSource> getDataSource(Id id) {
        return getDataSource(id.getDataSourceId());
    }

    public Optional<DataSource> getDataSource(Result<Id, ?> id) {
        // An error result resolves to nothing, whatever error it carries.
        return id.isOk() ? getDataSource(id.get()) : Optional.none();
    }

    /**
     * Returns false and sends no notification when a source with the same id is already present.
     */
    public boolean add(DataSource source) {
        synchronized (mSources) {
            String id = source.getId();
            for (DataSource dataSource : mSources)
                if (dataSource.getId().equals(id))
                    return false;
            mSources.add(source);
            // Observers are called while the sources lock is held, so an observer that touches
            // this pool from another thread can block.
            notifyAdd(source);
            return true;
        }
    }

    /**
     * add all data sources that are not present in this DataSourcePool
     */
    public void addAll(DataSourcePool pool) {
        // Iterates a copy, so adding a pool to itself does not fail during iteration; duplicates
        // are skipped by add.
        for (DataSource ds : pool.getDataSources())
            add(ds);
    }

    public interface DataSourcePoolObserver {
        void onDataSourceAdded(DataSourcePool pool, DataSource source);

        void onDataSourceRemoved(DataSourcePool pool, DataSource source);
    }

    /**
     * returns a new instance of a list containing data sources of this pool
     */
    public List<DataSource> getDataSources() {
        synchronized (mSources) {
            // The copy is taken under the lock, so callers may iterate it while the pool changes.
            return new ArrayList<>(mSources);
        }
    }

    /**
     * Removes the data source with id from the pool
     * @return the removed data source, if the pool contained the data source beforehand
     */
    public Optional<DataSource> remove(String id) {
        synchronized (mSources) {
            java.util.Iterator<DataSource> iterator = mSources.iterator();
            while (iterator.hasNext()) {
                DataSource dataSource = iterator.next();
                if (dataSource.getId().equals(id)) {
                    // Removing through the iterator avoids a ConcurrentModificationException; only
                    // the first source with that id is removed.
                    iterator.remove();
                    notifyRemove(dataSource);
                    return Optional.some(dataSource);
                }
            }
            return Optional.none();
        }
    }

    private void notifyAdd(DataSource source) {
        // Holding the observer lock during callbacks means an observer that registers or
        // unregisters from another thread waits until the notification finishes.
        synchronized (mObservers) {
            for (DataSourcePoolObserver observer : mObservers) {
                observer.onDataSourceAdded(this, source);
            }
        }
    }

    private void notifyRemove(DataSource source) {
        synchronized (mObservers) {
            for (DataSourcePoolObserver observer : mObservers) {
                observer.onDataSourceRemoved(this, source);
            }
        }
    }

    /**
     * Registers an observer that gets notified when data-sources are added or removed
     */
    public void registerObserver(DataSourcePoolObserver observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    /**
     * Unregister an observer so that notifications are not received anymore
     */
    public void unregisterObserver(DataSourcePoolObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * Cache modes for resolving data
     */
    public enum CacheMode {
        /**
         * Data is fetched from a data source and returned immediately without caching in a cache data source
         */
        NoCache,
        /**
         * Data is validated if present in a cache data source and returned right away. If data changed then consumer is
         * queried for updating its state. If cache is not present then data transfer objects are wrapped in a delegate
         * which keeps data transfer object up to date
         */
        CacheWithValidation,
        /**
         * Data is returned from the cache if present
         */
        Cache,
        /**
         * Data is only returned from the cache which results in ResourceNotFound error when data is absent
         */
        Offline

    }
}
