/*
 * Wraps a folder entry (RFolder) of the VFSScaff file system as a container VirtualDataObject.
 * Listing and child lookup fetch the folder with its children from VFSScaff on each call and wrap
 * entries in new VDOStreamFolder or VDOStreamFile objects with this folder as parent. Deletion
 * walks the tree depth-first, removing files and sub-folders before the folder itself. Change
 * monitoring registers weakly held callbacks with VFSScaff; a change is forwarded only when the
 * folder's fresh entry differs from the children list last fetched by getChildren. Representatives
 * are handed out as VDOStreamFileLazy objects built from stored ids.
 */
package de.brilaro.vfs.scaff;

import de.brilaro.core.lang.Objects;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.AbstractionRepresentatives;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationDataMonitor;
import de.brilaro.vfs.OperationDeferredCreation;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Standard implementation of a virtual container. Does not allocate a list on construction.
 */
@Deprecated
class VDOStreamFolder implements VirtualDataObject, AbstractionDisplayName, AbstractionREntry,
        OperationDelete, OperationDeferredCreation, OperationDataMonitor, AbstractionRepresentatives {

    private final VFSScaff mVFS;
    private final RFolder mFolder;
    /**
     * Given by the parent-aware constructor or replaced by getParent when mLazyParent is true.
     */
    VDOStreamFolder mParent;
    private final VFSURI mURI;
    /**
     * True only when built without a parent; makes getParent ask the file system.
     */
    private boolean mLazyParent;
    private boolean mDestroyed;
    /**
     * Snapshot from the latest getChildren call, used by InternalNotifyCallback to drop change
     * events that alter nothing.
     */
    private RFolderWithChildren mLastReturnedChildren;
    /**
     * Created on first registration; reads and writes in the register and unregister methods
     * synchronize on this folder.
     */
    private List<InternalNotifyCallback> mNotifyCallbacks;

    VDOStreamFolder(VFSScaff vfs, VDOStreamFolder parent, RFolder folder) {
        mVFS = vfs;
        mParent = parent;
        mFolder = folder;
        mURI = VFSURI.create(vfs.getUID(), folder.getId());
    }

    VDOStreamFolder(VFSScaff vfs, RFolder folder) {
        mLazyParent = true;
        mVFS = vfs;
        mFolder = folder;
        mURI = VFSURI.create(mVFS.getUID(), mFolder.getId());
    }

    @Override
    public List<VirtualDataObject> getChildren() throws FileSystemException {
        checkState();

        // Stored so later change events can be compared with what the caller last listed.
        mLastReturnedChildren = mVFS.getFolder(mFolder.getId());

        ArrayList<VirtualDataObject> result = new ArrayList<>();
        for (REntry entry : mLastReturnedChildren.getChildren()) {
            // Any entry that is not a FOLDER is wrapped as a file, relying on the cast to RFile.
            if (entry.getType() == REntry.EntryType.FOLDER) {
                result.add(new VDOStreamFolder(mVFS, this, (RFolder) entry));
            } else {
                result.add(new VDOStreamFile(mVFS, this, (RFile) entry));
            }
        }
        // Ordering is left to the file system's sort.
        return mVFS.sort(result);
    }

    @Override
    public String getId() {
        return mFolder.getId();
    }

    @Override
    public VFSURI getURI() throws FileSystemException {
        return mURI;
    }


    @Override
    public VirtualDataObject getParent() throws FileSystemException {
        checkState();
        // With mLazyParent set, each call asks the file system again and stores the first listed
        // parent in mParent.
        if (mLazyParent) {
            try {
                List<RFolder> tmp = mVFS.getParents(getId());
                if (tmp.size() == 0) {
                    // no parent, return null
                    return null;
                }

                mParent = new VDOStreamFolder(mVFS, tmp.get(0));
            } catch (Exception e) {
                throw new FileSystemException(e);
            }
        }
        return mParent;
    }

    @Override
    public <E> E getAbstraction(Class<E> c) throws UnkownAbstractionException, FileSystemException {
        if (hasAbstraction(c)) {
            return (E) this;
        } else {
            throw new UnkownAbstractionException(this, c);
        }
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> c) {
        if (c == AbstractionDisplayName.class ||
                c == AbstractionREntry.class ||
                c == AbstractionRepresentatives.class) {
            return true;
        }

        // Delete and deferred creation are offered only while the file system is writeable;
        // monitoring only when it supports folder notifications.
        if (mVFS.isWriteable()) {
            if (c == OperationDelete.class ||
                    c == OperationDeferredCreation.class) {
                return true;
            }
        }
        if (mVFS.supportsINotifyFolder()) {
            if (c == OperationDataMonitor.class) {
                return true;
            }
        }

        return false;
    }

    @Override
    public VFSScaff getContext() {
        return mVFS;
    }

    @Override
    public VirtualDataObject getChild(String name) throws FileSystemException {
        checkState();

        RFolderWithChildren folder = mVFS.getFolder(mFolder.getId());
        for (REntry child : folder.getChildren()) {
            // Children are matched by entry id, not display name; the first match wins, and null
            // is returned when none matches.
            if (child.getId().equals(name)) {
                if (child.getType() == REntry.EntryType.FILE) {
                    return new VDOStreamFile(mVFS, this, (RFile) child);
                } else {
                    return new VDOStreamFolder(mVFS, this, (RFolder) child);
                }
            }
        }
        return null;
    }

    public boolean hasChild(String name) throws FileSystemException {
        checkState();

        for (REntry child : mVFS.getFolder(mFolder.getId()).getChildren()) {
            if (child.getId().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void destroy() throws Exception {
        // After this, checkState makes listing, lookups, parent access, deletion and callback
        // registration throw.
        mDestroyed = true;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public boolean isContainer() throws FileSystemException {
        return true;
    }

    @Override
    public String getDisplayName() {

        return mFolder.getName();
    }

    @Override
    public REntry getREntry() {
        return mFolder;
    }

    @Override
    public void delete() throws FileSystemException {
        checkState();
        // Children are listed fresh; files are deleted through their OperationDelete abstraction,
        // which getAbstraction grants only while the file system is writeable and otherwise throws
        // UnkownAbstractionException. The folder entry itself goes last.
        List<VirtualDataObject> children = getChildren();
        for (VirtualDataObject vdo : children) {
            if (vdo.isContainer()) {
                deleteRecursive(vdo);
            } else {
                vdo.getAbstraction(OperationDelete.class).delete();
            }
        }
        mVFS.delete(mFolder);
    }

    /**
     * Depth-first: for a tree a/b/f, deleteRecursive(b) deletes f and then b, after which a's
     * delete removes a.
     */
    private void deleteRecursive(VirtualDataObject vdo) {
        for (VirtualDataObject child : vdo.getChildren()) {
            if (child.isContainer()) {
                deleteRecursive(child);
            } else {
                child.getAbstraction(OperationDelete.class).delete();
            }
        }

        // The sub-folder's own delete lists and deletes its remaining children once more before
        // removing its entry.
        vdo.getAbstraction(OperationDelete.class).delete();

    }

    private void checkState() {
        if (mDestroyed) {
            throw new FileSystemException("already destroyed (" + getId() + ")");
        }
    }

    /**
     * Bridges VFSScaff folder notifications to a DataMonitorCallback; holding the folder through a
     * WeakReference keeps the registration from keeping the folder alive.
     */
    private static class InternalNotifyCallback implements NotificationCallback {
        private final WeakReference<VDOStreamFolder> wvdo;
        private final DataMonitorCallback cb;
        private final VFSScaff vfs;

        // do not allow external creation
        private InternalNotifyCallback(VFSScaff vfs, VDOStreamFolder wvdo, DataMonitorCallback cb) {
            this.wvdo = new WeakReference<>(wvdo);
            this.cb = cb;
            this.vfs = vfs;
        }

        @Override
        public void onChanged(NotificationEvent event) {
            LoggerFactory.getLogger(getClass()).info("folder changed: " + event);
            // Null once the folder has been garbage-collected.
            VDOStreamFolder vdo = wvdo.get();
            if (vdo == null) {
                LoggerFactory.getLogger(getClass()).info("but vdo was already gc'ed - this is due to a programming error");
                // so unregister us
                vfs.unregisterINotifyFolderWeakly(this);
            } else {
                // Re-reads the folder entry from the file system (passing true) and compares it
                // with the last getChildren snapshot; only a difference reaches the callback.
                REntry entry = vdo.getContext().getEntry(vdo.mFolder.getId(), true);
                if (Objects.equals(vdo.mLastReturnedChildren, entry)) {
                    LoggerFactory.getLogger(getClass()).warn("got a changed event, but nothing changed, discarding");
                } else {
                    cb.onDataChanged(vdo);
                }
            }
        }
    }

    public void registerDataMonitorCallback(DataMonitorCallback cb) throws FileSystemException {
        checkState();
        // Removing any earlier registration of the same callback first leaves a single
        // registration for it.
        unregisterDataMonitorCallback(cb);

        synchronized (this) {
            if (mNotifyCallbacks == null) {
                mNotifyCallbacks = new ArrayList<InternalNotifyCallback>();
            }
            InternalNotifyCallback notify = new InternalNotifyCallback(mVFS, this, cb);
            mNotifyCallbacks.add(notify);
            // The file system keeps this wrapper, while mNotifyCallbacks keeps it reachable for
            // unregistering.
            mVFS.registerINotifyFolderWeakly(mFolder, notify);
        }
    }

    public void unregisterDataMonitorCallback(DataMonitorCallback cb) throws FileSystemException {
        checkState();
        synchronized (this) {
            if (mNotifyCallbacks == null) {
                return;
            }

            Iterator<InternalNotifyCallback> it = mNotifyCallbacks.iterator();
            while (it.hasNext()) {
                InternalNotifyCallback notify = it.next();
                // Matching is by identity, so an equal but distinct callback object is not
                // removed; each match is removed and unregistered from the file system.
                if (notify.cb == cb) {
                    it.remove();
                    mVFS.unregisterINotifyFolderWeakly(notify);
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (mNotifyCallbacks != null) {
                for (InternalNotifyCallback cb : mNotifyCallbacks) {
                    LoggerFactory.getLogger(getClass()).warn("Leak detected: you did not unregister the DataMonitorCallback " + cb.cb + " from " + this + " (" + getURI() + ")");
                    mVFS.unregisterINotifyFolderWeakly(cb);
                }
            }
        } finally {
            super.finalize();
        }
    }

    public CreateTransaction prepareCreation(String name) {

        return null;
    }

    /**
     * Wraps representative ids in stored order as lazy file objects, so no entry is fetched until
     * one is read. The count is checked after each add; e.g. five ids with cnt 2 yield the first
     * two.
     */
    public List<VirtualDataObject> getRepresentatives(int cnt) {

        String[] arr = mFolder.getRepresentatives();
        List<VirtualDataObject> result = new ArrayList<VirtualDataObject>(arr.length);
        int numRepresentatives = 0;
        String representative;
        for (String representativeId : arr) {
            representative = representativeId;
            result.add(new VDOStreamFileLazy(mVFS, this, representative));
            numRepresentatives++;
            if (numRepresentatives >= cnt) {
                break;
            }
        }

        return result;
    }

}
