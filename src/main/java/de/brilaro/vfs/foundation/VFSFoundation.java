/*
 * Joins a foundation DataSource to the virtual file system. Entries are resolved by Path, stored
 * in the VFSFoundationCache under the current delta token, and the tree is entered through a
 * VDOFndContainer for the root. Every data source call goes through handleDataSourceAction, which
 * opens the source with the session on first use and turns checked DataSourceExceptions into
 * FileSystemExceptions; the async variant queues the same on one daemon thread. Per-path locks,
 * transfer progress and preview mapping are offered to the wrapped objects. destroy stops the
 * worker, closes the source if it was opened and makes later actions fail.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.exception.DataSourceExceptionWithDetails;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionDelta;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionPreview;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.LoggerFactory;

/**
 * A virtual file system over a foundation DataSource: entries are resolved by path, kept in a
 * VFSFoundationCache (entries, blobs and previews, under the current delta token) and wrapped as
 * VDOFndContainer / VDOFndFile. Data source failures become FileSystemExceptions carrying the
 * action, uri and path.
 */
public class VFSFoundation implements VirtualFileSystem {

    /**
     * Work done with the opened data source.
     */
    public interface DataSourceAction<T> {
        /**
         * Receives the source already opened; any of these checked exceptions becomes a
         * FileSystemException in handleDataSourceAction.
         */
        T run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException,
                DataSourceAccessDeniedException, DataSourceServiceException;
    }

    private final String mUID;
    private final DataSource mDataSource;
    private final DSSession mSession;
    private final VFSFoundationCache mCache;
    private final VFSOptions mOptions;
    private final DataSourceFrontend mFrontend;
    /**
     * Gains one lock for each distinct path ever locked and never drops one; guarded by
     * synchronizing on the map itself.
     */
    private final Map<Path, ReentrantLock> mLocks = new HashMap<>();
    /**
     * One thread runs async actions one at a time in the order queued; as a daemon it does not
     * keep the JVM alive.
     */
    private final ExecutorService mAsync = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "vfs-foundation");
        t.setDaemon(true);
        return t;
    });
    /**
     * Read and written only inside the synchronized ensureOpen and destroy.
     */
    private boolean mOpened;
    /**
     * Volatile so isDestroyed sees a destroy from another thread without locking.
     */
    private volatile boolean mDestroyed;
    /**
     * Starts as "initial" and changes only through getCurrentDeltaToken(true) when the source
     * reports a token; resolve stores entries under whatever value is current then.
     */
    private String mDeltaToken = "initial";

    /**
     * @param cache    CacheFactory.noCache() for none
     * @param frontend told about transfer progress; may be null
     */
    public VFSFoundation(String uid, DataSource dataSource, DSSession session, VFSFoundationCache cache, VFSOptions options,
                         DataSourceFrontend frontend) {
        // The data source is not touched here; the first action opens it.
        mUID = uid;
        mDataSource = dataSource;
        mSession = session;
        mCache = cache;
        mOptions = options;
        mFrontend = frontend;
    }

    @Override
    public String getUID() {
        return mUID;
    }

    public VFSFoundationCache getCache() {
        return mCache;
    }

    public VFSOptions getOptions() {
        return mOptions;
    }

    public boolean hasFileCache() {
        // Compared by identity: only the very instance CacheFactory.noCache() returns counts as no
        // cache.
        return mCache != CacheFactory.noCache();
    }

    public boolean hasDataSourceExtension(Class<?> extension) {
        return mDataSource.getExtension(extension) != null;
    }

    public String getCurrentDeltaToken() {
        return mDeltaToken;
    }

    /**
     * @param update asks the data source for its latest token first (if it has deltas)
     */
    public String getCurrentDeltaToken(boolean update) throws DataSourceAccessDeniedException, DataSourceConnectionException, DataSourceServiceException {
        // With update false, no delta extension, or a null latest token, the stored token is
        // returned unchanged.
        if (update) {
            DataSourceExtensionDelta delta = mDataSource.getExtension(DataSourceExtensionDelta.class);
            if (delta != null) {
                // Called on mDataSource directly, not through handleDataSourceAction, so the
                // source is not opened first and its checked exceptions reach the caller.
                String latest = delta.getLatestDeltaToken();
                if (latest != null) {
                    mDeltaToken = latest;
                }
            }
        }
        return mDeltaToken;
    }

    /**
     * The preview of the blob fitting a square of the given size; null if the original is to be
     * used (no preview extension or no smaller preview).
     */
    public DSPreview mapPreview(DSBlob blob, int approximateSize) {
        DataSourceExtensionPreview ext = mDataSource.getExtension(DataSourceExtensionPreview.class);
        if (ext == null) {
            return null;
        }
        // Only DSImage blobs are asked for with an image mime pattern; other blobs pass null.
        String mime = blob instanceof DSImage ? "image/*" : null;
        // The same size is used for width and height, giving a square bound.
        return ext.mapPreview(blob, approximateSize, approximateSize, mime);
    }

    /**
     * A lock per path, locked for the caller, who unlocks it.
     */
    public Lock lock(Path path) {
        ReentrantLock lock;
        // Lookup and insert happen under the map's monitor so two threads asking for one path get
        // the same lock; lock() comes after, so a thread waiting for a path never blocks lookups
        // of others.
        synchronized (mLocks) {
            lock = mLocks.get(path);
            if (lock == null) {
                lock = new ReentrantLock();
                mLocks.put(path, lock);
            }
        }
        // Blocks until the path is free; being reentrant, a thread may lock one path again but
        // must unlock as many times.
        lock.lock();
        return lock;
    }

    /**
     * Reports the transfer of the entry's content to the frontend: begin, the share of the size
     * written so far, end.
     */
    public OutputStream wrapProgress(DSEntry entry, OutputStream out) {
        // Without a frontend the stream is returned as it is and no progress is reported.
        if (mFrontend == null) {
            return out;
        }
        // Only blobs report a size; other entries get -1, and they and empty blobs show
        // indeterminate progress.
        final long size = entry instanceof DSBlob ? ((DSBlob) entry).getSize() : -1;
        final DataSourceFrontend.Progress progress = new DataSourceFrontend.Progress(
                VFSURI.create(mUID, entry.getPath().toString()), DataSourceFrontend.TransferType.READ_CONTENT);
        if (size > 0) {
            progress.setProgressBegin();
        } else {
            progress.setProgressIndeterminate();
        }
        mFrontend.onProgress(progress);
        return new FilterOutputStream(out) {
            // Bytes passed on so far; with a size of 1000, 250 written gives a share of 0.25.
            private long mWritten;

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                count(1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Overridden because FilterOutputStream's array write calls write(int) once per
                // byte; here the array goes on in one call and is counted once.
                out.write(b, off, len);
                count(len);
            }

            private void count(int n) throws IOException {
                // The check follows the write, so the bytes of the interrupted call have already
                // reached the wrapped stream when the IOException is thrown.
                if (progress.isInterrupted()) {
                    throw new IOException("interrupted by the frontend");
                }
                mWritten += n;
                if (size > 0) {
                    // Every write call sends an event, so many small writes mean many progress
                    // events.
                    progress.setProgressChanged(mWritten / (float) size);
                    mFrontend.onProgress(progress);
                }
            }

            @Override
            public void close() throws IOException {
                // The end is reported only after the wrapped stream has closed, and not at all if
                // closing throws.
                super.close();
                progress.setProgressEnd();
                mFrontend.onProgress(progress);
            }
        };
    }

    /**
     * Synchronized so concurrent first actions open the source once; after destroy every action
     * fails, queued ones included.
     */
    private synchronized void ensureOpen() throws DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
        if (mDestroyed) {
            throw new FileSystemException("vfs is destroyed: " + mUID);
        }
        if (!mOpened) {
            // If open throws, mOpened stays false and the next action tries again.
            mDataSource.open(mSession);
            mOpened = true;
        }
    }

    /**
     * Runs the action with the opened data source.
     *
     * @throws FileSystemException with a DataSourceExceptionWithDetails as cause on failure
     */
    public <T> T handleDataSourceAction(DSEntry entry, AuthenticationContext.Action action, DataSourceAction<T> dataSourceAction) throws FileSystemException {
        try {
            ensureOpen();
            // The action runs outside ensureOpen's lock, so actions are not serialized here.
            return dataSourceAction.run(mDataSource);
        } catch (DataSourceException e) {
            // A null entry, as resolve passes, leaves uri and path out of the details.
            Path path = entry == null ? null : entry.getPath();
            VFSURI uri = path == null ? null : VFSURI.create(mUID, path.toString());
            // Only DataSourceExceptions are converted; runtime exceptions from the action pass
            // through unchanged.
            throw new FileSystemException(new DataSourceExceptionWithDetails(e.getClass().getSimpleName(), action, uri, path, e));
        }
    }

    /**
     * Runs the action in the background; failures are logged.
     */
    public void handleDataSourceActionAsync(DSEntry entry, AuthenticationContext.Action action, DataSourceAction<Void> dataSourceAction) {
        mAsync.execute(() -> {
            try {
                // Runtime failures are logged and dropped, so the caller never learns of them;
                // other Throwables are not caught here.
                handleDataSourceAction(entry, action, dataSourceAction);
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(VFSFoundation.class).warn("async {} of {} failed", action, entry, e);
            }
        });
    }

    /**
     * The entry at the path: from the cache, else resolved (and then cached).
     */
    private DSEntry resolve(Path path) {
        // A hit returns without opening or calling the data source.
        DSEntry cached = mCache.getEntry(path);
        if (cached != null) {
            return cached;
        }
        return handleDataSourceAction(null, AuthenticationContext.Action.READ, ds -> {
            DSEntry entry = ds.resolve(path);
            // The entry is stored under the token current when the action runs.
            mCache.putEntry(mDeltaToken, entry);
            return entry;
        });
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        // The root comes from resolving a Path built with no arguments.
        DSEntry root = resolve(new Path());
        if (!(root instanceof DSContainer)) {
            throw new FileSystemException("the root is no container: " + root);
        }
        // The root is wrapped with a null parent.
        return new VDOFndContainer(this, null, (DSContainer) root);
    }

    /**
     * Resolves the uri's path from the root down, so the wrapped object knows its parents.
     */
    @Override
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
        if (uri == null) {
            return null;
        }
        if (!mUID.equals(uri.getUID())) {
            throw new FileSystemException("uri not supported: " + uri);
        }
        // The root is resolved on every call, from the cache when it holds it.
        VirtualDataObject vdo = getRoot();
        // "/a/b" walks root, then a, then b; a URI with no segments returns the root itself.
        for (String segment : uri.getPathSegments()) {
            vdo = vdo.getChild(segment);
            // Covers getChild returning null for a missing name; a getChild that throws passes its
            // exception up instead.
            if (vdo == null) {
                throw new FileSystemException("no entry for " + uri);
            }
        }
        return vdo;
    }

    @Override
    public synchronized void destroy() throws Exception {
        // A second call returns at once, so close runs at most once.
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        // shutdown still runs queued actions, but they fail in ensureOpen because mDestroyed was
        // set first.
        mAsync.shutdown();
        if (mOpened) {
            // The source is closed only if it was opened successfully.
            mDataSource.close();
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }
}
