/*
 * Wraps a data source container as a virtual data object that lists its children, picks
 * representatives and finds a child by id. getChildren first looks the container up in the VFS
 * cache without a lock. On a miss it takes the per-path lock, checks the cache again, and only
 * then lists through the data source, handing the listed container to an asynchronous cache write.
 * Entries are turned into VirtualDataObjects through two LazyList adapters. CachedVDOList needs
 * every entry already present, while LazyVDOList fetches missing entries through the data source.
 * Results are memoised in fields until clearChildren drops the child list.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.AbstractionRefresh;
import de.brilaro.vfs.AbstractionRepresentatives;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationDataMonitor;
import de.brilaro.vfs.OperationDeferredCreation;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionDelete;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.slf4j.LoggerFactory;

/**
 * a simple virtual data object wrapping a data source provided container
 *
 */
class VDOFndContainer extends VDOFnD implements VirtualDataObject, AbstractionDisplayName, OperationDelete, OperationDeferredCreation, OperationDataMonitor, AbstractionRepresentatives, AbstractionRefresh {

    /**
     * Same entry object that the constructor hands to the superclass, kept here with its container
     * type for path lookups and data source actions.
     */
    private final DSContainer mContainer;
    /**
     * Null until the first getChildren call and again after clearChildren, and that null is what
     * makes the next call rebuild the list.
     */
    private List<VirtualDataObject> mChildren;
    /**
     * Built on the first getRepresentatives call and never reset in this class.
     */
    private List<VirtualDataObject> mRepresentatives;
    /**
     * Set only by getChildren.
     */
    private DSContainerWithChildren mContainerWithChildren;

    VDOFndContainer(VFSFoundation vfs, VDOFndContainer parent, DSContainer container) {
        super(vfs, parent, container);
        mContainer = container;
    }

	/* internals */

    DSContainer getContainer() {
        return mContainer;
    }

    /**
     * The list is built once, so the maxrep of the first call fixes its length and later calls get
     * that same list back whatever maxrep they pass. wrapLazyList decides whether reading an entry
     * may reach the data source.
     */
    public List<VirtualDataObject> getRepresentatives(int maxrep) {
        checkDestroyed();
        if (mRepresentatives == null) {
            LazyList<VirtualDataObject> lazyList = wrapLazyList(mContainer.getRepresentatives());
            mRepresentatives = Collections.asJavaList(Collections.unmodifiableCachedArrayList(lazyList), maxrep);
        }
        return mRepresentatives;
    }

    @Override
    public List<VirtualDataObject> getChildren() throws FileSystemException {
        checkDestroyed();
        if (mChildren == null) {
            // A fast path that reads the cache with no lock, so a container that is already cached
            // needs neither the lock nor the data source. The cast assumes any cache entry under a
            // container path holds its children.
            DSContainerWithChildren dsc = (DSContainerWithChildren) mVFS.getCache().getEntry(mContainer.getPath());
            if (dsc != null) {
                // Reports the cache entry through visitedCache before the children are wrapped.
                visitedCache(dsc);
                // Entries of a cached container are expected to be present, so the non-lazy
                // adapter is used here.
                CachedVDOList list = new CachedVDOList(dsc.getChildren());
                mChildren = Collections.asJavaList(Collections.unmodifiableCachedArrayList(list));
            } else {
                // Another thread may have filled the cache between the first lookup and taking
                // this lock, so the lookup is repeated under the lock before any listing is
                // started.
                final Lock lock = mVFS.lock(mContainer.getPath());
                try {
                    dsc = (DSContainerWithChildren) mVFS.getCache().getEntry(mContainer.getPath());
                    if (dsc != null) {
                        // use the cached entry, single children are resolved lazily through the data source
                        LazyVDOList list = new LazyVDOList(dsc.getChildren());
                        mChildren = Collections.asJavaList(Collections.unmodifiableCachedArrayList(list));
                    } else {
                        // Resolving the container's path through the data source under the LISTING
                        // action yields the container together with its children. Its failures are
                        // left to handleDataSourceAction.
                        dsc = mVFS.handleDataSourceAction(mContainer, AuthenticationContext.Action.LISTING, new VFSFoundation.DataSourceAction<DSContainerWithChildren>() {
                            @Override
                            public DSContainerWithChildren run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
                                return (DSContainerWithChildren) dataSource.resolve(mContainer.getPath());
                            }
                        });

                        // asynchronously put the container with its children into the cache
                        final DSContainerWithChildren listed = dsc;
                        // The cache write runs asynchronously under the READ action, so this
                        // method returns the listing without waiting for it. The listing is
                        // stamped with the delta token current when the task runs.
                        mVFS.handleDataSourceActionAsync(mContainer, AuthenticationContext.Action.READ, new VFSFoundation.DataSourceAction<Void>() {
                            @Override
                            public Void run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException {
                                mVFS.getCache().putEntry(mVFS.getCurrentDeltaToken(), listed);
                                return null;
                            }
                        });

                        // Entries from a fresh listing may still need data source access, so the
                        // lazy adapter is used.
                        LazyVDOList list = new LazyVDOList(dsc.getChildren());

                        mChildren = Collections.asJavaList(Collections.unmodifiableCachedArrayList(list));
                    }
                } finally {
                    // Released in finally so that a failed listing does not leave the path locked
                    // for other threads.
                    lock.unlock();
                }
            }
            // Kept so that later calls, which skip the lookup, can still report the same entry to
            // visitedCache.
            mContainerWithChildren = dsc;
        } else {
            // The memoised list is returned unchanged, and only the cache visit is repeated.
            visitedCache(mContainerWithChildren);
        }
        return mChildren;
    }

    /**
     * helper method to invalidate the cache on container specific invalidations
     */
    void clearChildren() {
        // mContainerWithChildren is not reset here. It is replaced when getChildren rebuilds the
        // list.
        mChildren = null;
    }

	/* deferred creation */

    public OperationDeferredCreation.CreateTransaction prepareCreation(String s) {
        checkDestroyed();
        return null;
    }

    @Override
    public boolean isContainer() throws FileSystemException {
        checkDestroyed();
        return true;
    }

	/* helper transformation stuff */

    /**
     * helper method which wraps a lazy list of blobs and containers: if any single list entry is not available
     * without data source access, a LazyVDOList is returned, otherwise a CachedVDOList.
     */
    private LazyList<VirtualDataObject> wrapLazyList(LazyList<? extends DSEntry> list) {
        // Scans every index with optGet, which reports an entry not yet at hand as null. For
        // example, a three-entry list whose entry 1 is missing yields a LazyVDOList as soon as
        // index 1 is reached.
        for (long i = 0; i < list.size(); i++) {
            if (list.optGet(i) == null) {
                VDOFndContainer.LazyVDOList aList = new VDOFndContainer.LazyVDOList(list);
                return aList;
            }
        }

        // Reached only when every entry came back non-null, so the non-lazy adapter cannot hit a
        // data source exception on get.
        VDOFndContainer.CachedVDOList aList = new VDOFndContainer.CachedVDOList(list);

        return aList;
    }

    /**
     * helper class to bridge a homogenous lazy list with data source entries to a converted instance instead
     */
    private class CachedVDOList implements LazyList<VirtualDataObject> {
        /**
         * Source entries, converted on each access and never stored as converted objects.
         */
        private final LazyList<? extends DSEntry> mEntries;

        private CachedVDOList(LazyList<? extends DSEntry> entries) {
            mEntries = entries;
        }

        @Override
        public long size() {
            return mEntries.size();
        }

        @Override
        public VirtualDataObject get(long l) throws IndexOutOfBoundsException {
            try {
                DSEntry e = mEntries.get(l);

                return convertEntry(VDOFndContainer.this, e);
            } catch (DataSourceConnectionException e1) {
                // The checked data source failures are turned into InternalError because this
                // adapter is only built over entries that are already present, so such a failure
                // breaks that precondition.
                throw new InternalError("only use for non-lazy cache", e1);
            } catch (DataSourceEntryNotFoundException e1) {
                throw new InternalError("only use for non-lazy cache", e1);
            } catch (DataSourceAccessDeniedException e1) {
                throw new InternalError("only use for non-lazy cache", e1);
            }
        }

        @Override
        public VirtualDataObject optGet(long l) throws IndexOutOfBoundsException {
            DSEntry e = mEntries.optGet(l);
            // A missing entry stays null, so callers can tell that an entry is absent without
            // triggering any fetch.
            if (e == null) {
                return null;
            } else {
                return convertEntry(VDOFndContainer.this, e);
            }
        }
    }

    /**
     * helper class to bridge a heterogenous lazy list with data source entries to a converted instance instead
     */
    private class LazyVDOList implements LazyList<VirtualDataObject> {
        private final LazyList<? extends DSEntry> mEntries;

        private LazyVDOList(LazyList<? extends DSEntry> entries) {
            mEntries = entries;
        }

        @Override
        public long size() {
            return mEntries.size();
        }

        @Override
        public VirtualDataObject get(final long index) throws IndexOutOfBoundsException {
            // Unlike CachedVDOList, get here may fetch the entry, so it runs inside a LISTING
            // action on the owning container, and the data source's failures are handled by
            // handleDataSourceAction.
            LoggerFactory.getLogger(getClass()).debug("requesting entry...");
            DSContainer aBlob = mContainer;

            final VFSFoundation.DataSourceAction<DSEntry> entryAction = new VFSFoundation.DataSourceAction<DSEntry>() {
                @Override
                public DSEntry run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException {
                    // The DataSource argument is not used. The lazy list fetches the entry itself,
                    // and the action only supplies the authentication context and error handling.
                    return mEntries.get(index);
                }
            };

            DSEntry entry = mVFS.handleDataSourceAction(aBlob, AuthenticationContext.Action.LISTING, entryAction);


            // Only blobs are written to the cache here. Containers reach the cache through their
            // own getChildren listing.
            if (entry instanceof DSBlob) {
                mVFS.getCache().putEntry(mVFS.getCurrentDeltaToken(), entry);
            }


            return convertEntry(VDOFndContainer.this, entry);
        }

        @Override
        public VirtualDataObject optGet(long l) throws IndexOutOfBoundsException {
            DSEntry e = mEntries.optGet(l);
            if (e == null) {
                return null;
            } else {
                return convertEntry(VDOFndContainer.this, e);
            }
        }
    }

	/* abstractions */

    @Override
    public <E> E getAbstraction(Class<E> aClass) throws UnkownAbstractionException, FileSystemException {
        // The cast is sound because every type that hasAbstraction accepts is implemented by this
        // class.
        checkDestroyed();
        if (!hasAbstraction(aClass)) {
            throw new UnkownAbstractionException(this, aClass);
        }
        return (E) this;
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> aClass) {
        checkDestroyed();
        // Because && binds tighter than ||, the delete-extension condition applies only to
        // OperationDelete. Display name, representatives and refresh are always reported, and the
        // other implemented interfaces are never reported.
        return aClass == AbstractionDisplayName.class ||
                aClass == AbstractionRepresentatives.class ||
                aClass == AbstractionRefresh.class ||
                aClass == OperationDelete.class && mVFS.hasDataSourceExtension(DataSourceExtensionDelete.class);

    }

    @Override
    public void delete() throws FileSystemException {
        super.delete();
    }

	/* children handling */

    @Override
    public VirtualDataObject getChild(String child) throws FileSystemException {
        // Resolves through getChildren, so the first lookup may trigger a full listing through the
        // data source.
        checkDestroyed();
        return getChildInternal(child);
    }

    public boolean hasChild(String child) throws FileSystemException {
        // Calls getChild, so it lists the children just like a lookup and also honours its
        // destroyed check.
        return getChild(child) != null;
    }

    private VirtualDataObject getChildInternal(String child) {
        // A linear scan that compares getId with the given name exactly and returns the first
        // match, or null when no child matches. On an empty container it returns null.
        for (VirtualDataObject r : getChildren()) {
            if (r.getId().equals(child)) {
                return r;
            }
        }
        return null;
    }

}
