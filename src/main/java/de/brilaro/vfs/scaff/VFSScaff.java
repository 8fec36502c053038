/*
 * Presents a remote service as a VirtualFileSystem. Entry lookups, parent lists, deletions and
 * folder watches go to the ServiceConnection, while file bodies and thumbnails are written into a
 * local StupidFileStore. Every service request passes through call, which is synchronized and
 * refuses work after destroy. It opens the connection lazily with the current RSession. On an
 * AuthException it gets a new session from the ServiceFrontend and reopens the connection before
 * trying once more. wrap turns a VFSURI into a file or folder object by fetching its entry.
 * destroy drops all folder watches and closes the connection only if it was ever opened.
 */
package de.brilaro.vfs.scaff;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;
import de.brilaro.vfs.scaff.exceptions.AuthException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A virtual file system over a ServiceConnection: entries are read from the service, file
 * contents and thumbnails are downloaded into a local file store. When the service asks for
 * authentication, the frontend is asked for a session and the call is tried once more.
 */
@Deprecated
public class VFSScaff implements VirtualFileSystem {

    /**
     * 100 MiB, that is 100 × 1024 × 1024 = 104,857,600 bytes, handed to StupidFileStore.open
     * together with the storage directory.
     */
    private static final long STORE_BYTES = 100L * 1024 * 1024;

    private final String mUID;
    private final ServiceConnection mConnection;
    private final ServiceFrontend mFrontend;
    private final StupidFileStore mStore;
    private final VFSContext mContext;
    /**
     * Callbacks registered for folder notifications, kept so that destroy can unregister each of
     * them. The list is guarded by its own lock, not by this object.
     */
    private final List<NotificationCallback> mWatches = new ArrayList<>();
    /**
     * Replaced by whatever the frontend returns after an authentication failure; every later open
     * uses the replacement.
     */
    private RSession mSession = new RSession();
    /**
     * Set only after an open call returns, so an open that throws is attempted again on the next
     * service request.
     */
    private boolean mOpened;
    /**
     * Volatile because isDestroyed reads it without taking the lock that call and destroy hold.
     */
    private volatile boolean mDestroyed;

    private VFSScaff(String uid, ServiceConnection connection, ServiceFrontend frontend, File storageDir) {
        mUID = uid;
        mConnection = connection;
        mFrontend = frontend;
        mStore = StupidFileStore.open(storageDir, STORE_BYTES);
        mContext = new VFSContext(this);
    }

    /**
     * @param connectionClass needs a public no-argument constructor
     */
    public static VFSScaff create(String uid, Class<? extends ServiceConnection> connectionClass, ServiceFrontend frontend, File storageDir) throws Exception {
        // Creates the storage directory and any missing parents before the store is opened on it.
        // Reflection failures from building the connection leave create as checked exceptions.
        storageDir.mkdirs();
        return new VFSScaff(uid, connectionClass.getDeclaredConstructor().newInstance(), frontend, storageDir);
    }

    private interface ServiceCall<T> {
        T call() throws Exception;
    }

    /**
     * Opens the connection on first use and runs the call; an authentication failure asks the
     * frontend for a session and tries once more.
     */
    private synchronized <T> T call(AuthContext.Action action, ServiceCall<T> serviceCall) {
        // Checked under the same lock that destroy takes, so no request starts once destroy has
        // set the flag.
        if (mDestroyed) {
            throw new FileSystemException("vfs is destroyed: " + mUID);
        }
        try {
            try {
                if (!mOpened) {
                    // The connection is opened with whatever session is current at that moment.
                    mConnection.open(mContext, mSession);
                    mOpened = true;
                }
                return serviceCall.call();
            } catch (AuthException e) {
                // There is exactly one retry. The frontend's session replaces mSession and the
                // connection is reopened even if it was already open. An AuthException from the
                // second attempt falls to the generic catch below and is wrapped.
                mSession = mFrontend.authenticate(new AuthContext(mSession, (REntry) null, action));
                mConnection.open(mContext, mSession);
                mOpened = true;
                return serviceCall.call();
            }
        } catch (FileSystemException e) {
            // FileSystemException is unchecked, since it leaves this method without a throws
            // clause. It is passed on as is, so messages such as the destroyed one are not wrapped
            // twice.
            throw e;
        } catch (Exception e) {
            // Everything else, checked or not, becomes a FileSystemException naming the action and
            // this file system's uid, e.g. "READ failed on <uid>", with the original as its cause.
            throw new FileSystemException(action + " failed on " + mUID, e);
        }
    }

    @Override
    public String getUID() {
        return mUID;
    }

    public REntry getEntry(String id) {
        return getEntry(id, false);
    }

    /**
     * @param refresh the service is asked again (there is no entry cache here, so both read it)
     */
    public REntry getEntry(String id, boolean refresh) {
        return call(AuthContext.Action.DETAILS_OF, () -> mConnection.getEntry(id));
    }

    public RFolderWithChildren getFolder(String id) {
        // Always fetches from the service. Any entry that is not an RFolderWithChildren, including
        // a plain RFolder, is rejected.
        REntry entry = getEntry(id, true);
        if (!(entry instanceof RFolderWithChildren)) {
            throw new FileSystemException("not a folder: " + id);
        }
        return (RFolderWithChildren) entry;
    }

    public List<RFolder> getParents(String id) {
        return call(AuthContext.Action.PARENTS_OF, () -> mConnection.getParents(id));
    }

    /**
     * The local copy of the file's content; with download set it is fetched when missing.
     */
    public File getFile(RFile file, boolean download) {
        // The cache path is computed even when nothing is downloaded, so with download false the
        // returned File may not exist.
        File local = mStore.getCacheFile(file);
        if (download && !local.exists()) {
            VFSURI uri = VFSURI.create(mUID, file.getId());
            // The download runs inside call, so it gets the authentication retry too. On a retry
            // writeCache is called afresh and yields a new stream.
            call(AuthContext.Action.READ, () -> {
                StupidFileStore.CancellableOutputstream out = mStore.writeCache(uri, file, mFrontend);
                try {
                    mConnection.readStream(file, out);
                } finally {
                    // Closing in finally releases the cache stream whether readStream succeeded or
                    // threw; an exception from readStream still reaches call.
                    out.close();
                }
                return null;
            });
        }
        return local;
    }

    public boolean supportsThumb(RFile file) {
        // Probes with size 1; any non-null mapping counts as thumbnail support.
        return mConnection.mapThumbnail(file, 1) != null;
    }

    /**
     * The local thumbnail of about the given size; the file itself when the service offers no
     * thumbnail.
     */
    public File getThumbFile(RFile file, int size, boolean download) {
        RThumb thumb = mConnection.mapThumbnail(file, size);
        if (thumb == null) {
            // Without a thumbnail the full file content is returned, and it is fetched if download
            // is set.
            return getFile(file, download);
        }
        return getFile(thumb, download);
    }

    public boolean isWriteable() {
        return mConnection instanceof ServiceConnectionWriteable;
    }

    public void delete(REntry entry) {
        // Checked before any service request, so a read-only connection fails here without being
        // opened.
        if (!isWriteable()) {
            throw new FileSystemException("read only: " + mUID);
        }
        call(AuthContext.Action.DELETE, () -> {
            ((ServiceConnectionWriteable) mConnection).delete(entry);
            return null;
        });
        // The cached copy is removed only after the service delete has returned. A failed delete
        // throws out of call and leaves the cache untouched. Only files have a cache file here.
        if (entry instanceof RFile) {
            mStore.getCacheFile((RFile) entry).delete();
        }
    }

    public boolean supportsINotifyFolder() {
        return mConnection instanceof ServiceConnectionNotifiableFolder;
    }

    public void registerINotifyFolderWeakly(RFolder folder, NotificationCallback callback) {
        if (!supportsINotifyFolder()) {
            throw new FileSystemException("no folder notifications on " + mUID);
        }
        // The callback is recorded before the connection is asked to watch, so destroy can remove
        // it even if addWatch throws.
        synchronized (mWatches) {
            mWatches.add(callback);
        }
        ((ServiceConnectionNotifiableFolder) mConnection).addWatch(folder, callback);
    }

    public void unregisterINotifyFolderWeakly(NotificationCallback callback) {
        synchronized (mWatches) {
            mWatches.remove(callback);
        }
        // The list is updated even when the connection has no folder notifications; the connection
        // itself is contacted only when it has them.
        if (supportsINotifyFolder()) {
            ((ServiceConnectionNotifiableFolder) mConnection).removeWatch(callback);
        }
    }

    /**
     * Folders first, then files, each by id.
     */
    public List<VirtualDataObject> sort(List<VirtualDataObject> list) {
        // Sorts a copy, so the caller's list keeps its order. Example: [file b, folder z, file a]
        // gives [folder z, file a, file b]. Ids compare as plain strings, so "B" sorts before "a".
        List<VirtualDataObject> sorted = new ArrayList<>(list);
        Collections.sort(sorted, (a, b) -> {
            boolean ca = a.isContainer();
            boolean cb = b.isContainer();
            if (ca != cb) {
                return ca ? -1 : 1;
            }
            return a.getId().compareTo(b.getId());
        });
        return sorted;
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        // The root id comes from the service and goes back through wrap, which fetches its entry
        // in a second request.
        String rootId = call(AuthContext.Action.ROOT_LISTING, mConnection::getRoot);
        return wrap(VFSURI.create(mUID, rootId));
    }

    /**
     * The path of the uri is the entry id.
     */
    @Override
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
        if (uri == null) {
            return null;
        }
        if (!mUID.equals(uri.getUID())) {
            throw new FileSystemException("uri not supported: " + uri);
        }
        // Drops the first character of the path, normally its leading slash: "/abc" gives the id
        // "abc". An empty path makes substring throw.
        String id = uri.getPath().substring(1);
        REntry entry = getEntry(id);
        if (entry instanceof RFile) {
            return new VDOStreamFile(this, (RFile) entry);
        }
        if (entry instanceof RFolder) {
            return new VDOStreamFolder(this, (RFolder) entry);
        }
        // An entry that is neither a file nor a folder is shown as a folder that RFolder.create
        // builds from it.
        return new VDOStreamFolder(this, RFolder.create(entry));
    }

    @Override
    public synchronized void destroy() throws Exception {
        if (mDestroyed) {
            return;
        }
        // Set first, so requests waiting for this lock fail once they get it.
        mDestroyed = true;
        synchronized (mWatches) {
            // Iterates a copy because unregisterINotifyFolderWeakly removes from mWatches. The
            // lock is re-entrant, so the nested synchronized block in that method does not block.
            for (NotificationCallback cb : new ArrayList<>(mWatches)) {
                unregisterINotifyFolderWeakly(cb);
            }
        }
        // The close is skipped when no request ever opened the connection.
        if (mOpened) {
            mConnection.close();
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }
}
