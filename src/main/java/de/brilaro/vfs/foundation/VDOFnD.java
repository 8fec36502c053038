package de.brilaro.vfs.foundation;

import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.AbstractionRefresh;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationDataMonitor;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionDelete;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionDelta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.LoggerFactory;

/**
 * TODO set a loading flag from VDOFndFile to get the onlyMetaData flag into the cache
 *
 */
abstract class VDOFnD implements VirtualDataObject, AbstractionDisplayName, OperationDelete, OperationDataMonitor, AbstractionRefresh {
    protected final VFSFoundation mVFS; // just a pointer to the current vfs
    protected final VFSURI mURI; // describes the absolute full qualified filesystem URI to this object
    protected final VDOFndContainer mParent; // provides the parent used as context for this virtual data object
    private final DSEntry mEntry; // stores the metadata of all known data object attributes
    private boolean mDestroyed; // stores, if this virtual data object has been destroyed.

    /**
     * The URI is built once from the VFS uid and the entry's path string. It does not change after
     * refresh, which returns a new object instead.
     */
    protected VDOFnD(VFSFoundation context, VDOFndContainer parent, DSEntry entry) {
        mEntry = entry;
        mParent = parent;
        mVFS = context;
        mURI = VFSURI.create(mVFS.getUID(), entry.getPath().toString());
    }

    public DSEntry getEntry() {
        return mEntry;
    }

    @Override
    public String getId() {
        // Returns the last path segment, so a root entry with an empty path gives "".
        checkDestroyed();
        return mEntry.getPath().getName();
    }

    @Override
    public VFSURI getURI() throws FileSystemException {
        checkDestroyed();
        return mURI;
    }

    @Override
    public VirtualDataObject getParent() throws FileSystemException {
        checkDestroyed();
        return mParent;
    }

    /**
     * Does not call checkDestroyed, so it still works on a destroyed object.
     */
    @Override
    public VFSFoundation getContext() {
        return mVFS;
    }

    @Override
    public void delete() throws FileSystemException {
        checkDestroyed();

        // Checked before locking, so an unsupported delete leaves no object destroyed and takes no
        // lock.
        if(!mVFS.hasDataSourceExtension(DataSourceExtensionDelete.class)){
            throw new FileSystemException("delete not supported");
        }

        // The lock is held across destroy, the backend delete and the cache removal. It is
        // released in finally even when the data source action throws.
        Lock writeLock = mVFS.lock(mEntry.getPath());
        try {
            // Marked destroyed before the backend call. If that call fails, this object stays
            // destroyed although the entry may still exist.
            destroy(); // simply set this and all children destroyed
            mVFS.handleDataSourceAction(mEntry, AuthenticationContext.Action.DELETE, new VFSFoundation.DataSourceAction<Void>() {
                @Override
                public Void run(DataSource source) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
                    try {
                        DataSourceExtensionDelete delete = source.getExtension(DataSourceExtensionDelete.class);
                        // A not-found result is swallowed, so deleting an already deleted entry
                        // still clears the cache and succeeds.
                        delete.delete(mEntry.getPath());
                    } catch (DataSourceEntryNotFoundException e) {
                        // is already deleted anyway, so we may ignore it
                    }
                    return null;
                }
            });
            // The cache is cleared only after the backend delete has returned without throwing.
            mVFS.getCache().delete(mEntry.getPath());

        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public VirtualDataObject refresh() throws FileSystemException {
        // if we have an delta extension support, apply all known deltas to the cache before refreshing
        if(mVFS.hasDataSourceExtension(DataSourceExtensionDelta.class)){
            return mVFS.handleDataSourceAction(mEntry, AuthenticationContext.Action.READ, new VFSFoundation.DataSourceAction<VirtualDataObject>() {
                @Override
                public VirtualDataObject run(DataSource dataSource) throws DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {

                    // Read once before the loop, so all updated entries from every delta are
                    // cached under this same token.
                    String newToken = mVFS.getCurrentDeltaToken(true); // token under which the updated entries are cached
                    Set<String> deltas = mVFS.getCache().getDeltaTokens(mEntry.getPath()); // known delta tokens for this entry

                    // With no known tokens the result matches the non-delta path.
                    if(deltas.size()==0){
                        // no known delta tokens, fall back to a plain refresh
                        return internalRefresh(dataSource,mVFS.getOptions().isDestroyOnRefresh());
                    }

                    for(String delta: deltas) {
                        // apply to the caches
                        // iterates the complete event log for the given token.
                        // the paths will be deleted or updated accordingly.
                        // to avoid multiple updates, we just reflect the latest state of an certain
                        // path.
                        Set<Path> removed = new HashSet<Path>();
                        // Keyed by path, so a later UPDATED event for the same path overwrites an
                        // earlier one and only the last state is written.
                        Map<Path,DSEntry> updated = new HashMap<Path,DSEntry>();
                        DataSourceExtensionDelta.Delta myDelta = dataSource.getExtension(DataSourceExtensionDelta.class).getDelta(delta);
                        for (int i = 0; i < myDelta.getEntries().size(); i++) {

                            try {
                                DataSourceExtensionDelta.DeltaEntry entry = myDelta.getEntries().get(i);
                                switch (entry.getEvent()) {
                                    case REMOVED:
                                        removed.add(entry.getPath());
                                        updated.remove(entry.getPath());
                                        break;
                                    case UPDATED:
                                        updated.put(entry.getEntry().getPath(), entry.getEntry());
                                        break;
                                    default:
                                        throw new InternalError();
                                }
                            } catch (DataSourceEntryNotFoundException e) {
                                throw new InternalError("this should never happen", e);// when we just fetch by index
                                // from a list in a delta stack, it is unrealistic that an item has disappeared
                            }
                        }
                        // Within one token, removals are applied before updates. A path that is
                        // removed after its last update is dropped from the updates, so it stays removed.
                        for (Path path : removed) {
                            mVFS.getCache().delete(path);
                        }
                        for (DSEntry entry : updated.values()) {
                            mVFS.getCache().delete(entry.getPath()); // if this is a container which has
                            // already memory children, remove all of this
                            mVFS.getCache().putEntry(newToken, entry);
                        }
                    }
                    // Children are dropped after all deltas are applied, so they are rebuilt from
                    // the updated cache.
                    if (VDOFnD.this instanceof VDOFndContainer) {
                        ((VDOFndContainer) VDOFnD.this).clearChildren();
                    }
                    return internalRefresh(dataSource,mVFS.getOptions().isDestroyOnRefresh());
                }
            });
        }

        // without delta support, resolve the entity again and update the model afterwards.
        // keep in mind, that we might deliver a different virtual object after this action

        return mVFS.handleDataSourceAction(mEntry, AuthenticationContext.Action.READ, new VFSFoundation.DataSourceAction<VirtualDataObject>() {
            @Override
            public VirtualDataObject run(DataSource dataSource) throws DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
                return internalRefresh(dataSource, mVFS.getOptions().isDestroyOnRefresh());
            }
        });

    }


    /**
     * Resolves the entry again, updates the cache and returns the new virtual data object. If the entry no longer
     * exists, the parent is refreshed instead.
     */
    private VirtualDataObject internalRefresh(DataSource dataSource, boolean destroyOnRefresh) throws DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
        try {
            // do use a possible more efficient method here?
            DSEntry newEntry = dataSource.resolve(mEntry.getPath());
            // The stale cache entry is deleted before the new one is stored under the current
            // delta token.
            mVFS.getCache().delete(newEntry.getPath());
            mVFS.getCache().putEntry(mVFS.getCurrentDeltaToken(),newEntry);
            if(VDOFnD.this instanceof VDOFndContainer){
                ((VDOFndContainer) this).clearChildren();
            }
            // The returned object is always a new instance. This one is only marked dead when the
            // option asks for it.
            if(destroyOnRefresh) {
                destroy(); // from now on, this object is dead (even if it has not basically expired)
            }
            return convertEntry(mParent,newEntry);
        } catch (DataSourceEntryNotFoundException e) {
            // A missing root cannot be recovered. Otherwise the refresh climbs through the parents
            // until one still resolves.
            if (mParent == null) {
                throw new InternalError("does not have a parent and cannot refresh myself - as a potential root");
            }
            return mParent.refresh();
        }
    }

    @Override
    public String getDisplayName() {
        checkDestroyed();
         return mEntry.getDisplayName();
    }

    /**
     * Marks this object as destroyed; its children count as destroyed as well, since they check their parent.
     */
    public void destroy(){
        // Sets only this object's flag. isDestroyed also checks the VFS and every ancestor, so its
        // cost grows with depth.
        mDestroyed = true;
    }

    /**
     * returns if this abstract data object is no longer valid. This is the case if it has been destroyed itself,
     * if the virtual file system has been destroyed or if its parent has been destroyed.
     */
    public boolean isDestroyed() {
        if(mDestroyed){
            return true;
        }
        if(mVFS.isDestroyed()){
            return true;
        }
        if(mParent !=null && mParent.isDestroyed()){
            return true;
        }
        return false;
    }

    @Override
    public void registerDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException {
        checkDestroyed();
        // TODO not implemented, lets just todo this

    }

    @Override
    public void unregisterDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException {
        checkDestroyed();
        // TODO not implemented, lets just todo this
    }

    /**
     * FileSystemException is unchecked here, so every public accessor that calls this can throw it
     * without declaring it.
     */
    protected void checkDestroyed() {
        if(isDestroyed()){
            throw new FileSystemException("already destroyed");
        }
    }

    protected void visitedCache(final DSEntry entry) {
        // TODO Categorize the quality of the cache result.
        LoggerFactory.getLogger(this.getClass()).debug("from cache " + entry);
        // An asynchronous update is only done on containers
        if(!mVFS.getOptions().isAlwaysUpdateAsynchronously() || !(entry instanceof DSContainerWithChildren)){
            return;
        }

        mVFS.handleDataSourceActionAsync(entry, AuthenticationContext.Action.READ, new VFSFoundation.DataSourceAction<Void>() {
            @Override
            public Void run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException {
                LoggerFactory.getLogger(this.getClass()).debug("triggering refresh of {}", entry.getPath());
                // Calls this object's full refresh on the async path, so the delta handling
                // applies there too.
                refresh();
                return null;
            }
        });
    }



    /**
     * A null entry throws RuntimeException and an unknown entry type throws FileSystemException.
     * DSBlob is tested before DSContainer, so an entry that is both becomes a file.
     */
    protected VirtualDataObject convertEntry(VDOFndContainer context, DSEntry entry) {
        if(entry==null){
            throw new RuntimeException("contract violation");
        }
        if (entry instanceof DSBlob) {
            return new VDOFndFile(context,(DSBlob) entry);
        } else if(entry instanceof DSContainer){
            return new VDOFndContainer(mVFS,context,(DSContainer) entry);
        } else {
            throw new FileSystemException("cannot convert " + entry);
        }
    }
}
