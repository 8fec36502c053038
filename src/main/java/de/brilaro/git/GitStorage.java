/*
 * Manages a repository folder holding objects, refs, heads and tmp subfolders, with one shared
 * instance per absolute path. New objects are first written compressed into tmp, hashed, and then
 * renamed to objects/xy/rest after their SHA-1. Heads are also written into tmp and renamed into
 * place. Objects handed out carry a callback that removes them from the open-object list when
 * closed. destroy, or finding the objects folder gone, closes any unclosed objects still in that
 * list. Head access locks the instance, the open list locks itself, and the registry locks the
 * static map.
 */
package de.brilaro.git;

import de.brilaro.core.collections.WeakLinkedList;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * Provides access to any git repository of type files.
 */
public class GitStorage {

    /**
     * Registry keyed by absolute path; every access synchronizes on the map.
     */
    private static Map<String, GitStorage> sActiveFileStores = new TreeMap<>();
    private File mBase;
    private File mObjects;
    private File mHeads;
    private File mRefs;
    private File mTmp;
    /**
     * Source of unique tmp names (1.tmp, 2.tmp, …); clearTmp resets it to zero.
     */
    private AtomicLong mTmpCounter = new AtomicLong();
    /**
     * Guarded by synchronizing on itself. Entries are removed by mObjectCallback, and
     * internalDestroy skips null entries while iterating.
     */
    private WeakLinkedList<GitObject> mOpenObjects = new WeakLinkedList<GitObject>();
    /**
     * Defaults to deleteOnCorruption false.
     */
    private StorageOptions mStorageOptions = new StorageOptions();


    private GitObject.ObjectCallback mObjectCallback;


    /**
     * A GitException from init propagates out of getInstance before the instance is registered.
     */
    private GitStorage(File base) {
        init(base);
        mObjectCallback = new GitObject.ObjectCallback() {
            @Override
            public void onClose(GitObject object) {
                synchronized (mOpenObjects) {
                    mOpenObjects.remove(object);
                }
            }
        };
    }

    /**
     * The lookup and the insert run under the map lock, so concurrent callers with the same
     * absolute path receive the same instance. A null base throws IllegalArgumentException.
     */
    public static GitStorage getInstance(File base) throws GitException {
        if (base == null) {
            throw new IllegalArgumentException();
        }
        /**
         * one Filestore does not allow multiple implementations on the same base! The
         * implementation may hold a write lock for files, which then can be removed. However,
         * block-files for the same repository must be shared.
         */
        synchronized (sActiveFileStores) {
            GitStorage fs = sActiveFileStores.get(base.getAbsolutePath());
            if (fs != null) {
                return fs;
            }
            fs = new GitStorage(base);
            sActiveFileStores.put(base.getAbsolutePath(), fs);
            return fs;

        }

    }

    /**
     * Updates the given head with the given content, probably a object id.
     */
    public void writeHead(String headName, String content) throws GitException {
        File out = new File(mHeads, headName);
        // The content is written into a tmp file first, so the head file is only ever replaced by
        // a rename of a fully written file.
        File tmp = nextTmp();
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                // getBytes uses the platform default charset.
                fos.write(content.getBytes());
                fos.write('\n');
            } finally {
                fos.close();
            }

            synchronized (GitStorage.this) {
                // The old head is deleted before the rename. Both steps hold the instance lock,
                // which readHead also takes, so a reader cannot see the gap between them.
                out.delete();
                if (tmp.renameTo(out)) {
                    return;
                }

                throw new GitException("not able to update " + out);
            }
        } catch (Exception e) {
            // Any failure, including the failed-rename GitException just thrown, deletes the tmp
            // file and is wrapped in a new GitException.
            tmp.delete();
            throw new GitException(e);
        }

    }

    /**
     * Reads and returns the content of a head with the given name.
     *
     * @return null if not available
     */
    public String readHead(String headName) {
        synchronized (GitStorage.this) {
            try {
                // trim drops the newline that writeHead appends; a missing or unreadable head
                // yields null.
                return UtilText.readUTF(new File(mHeads, headName)).trim();
            } catch (Exception e) {
                //not available
                return null;
            }
        }

    }

    /**
     * Creates each folder when needed and fails if it is still not a directory afterwards. tmp is
     * emptied on every init, which discards leftovers from interrupted writes.
     */
    private void init(File base) throws GitException {
        mBase = base;
        mBase.mkdirs();
        if (!mBase.isDirectory()) {
            throw new GitException("base folder is not accessible " + mBase);
        }
        mObjects = new File(mBase, "objects");
        mObjects.mkdirs();
        if (!mObjects.isDirectory()) {
            throw new GitException("objects folder is not accessible " + mObjects);
        }
        mRefs = new File(mBase, "refs");
        mRefs.mkdirs();
        if (!mRefs.isDirectory()) {
            throw new GitException("refs folder is not accessible " + mRefs);
        }
        mHeads = new File(mBase, "heads");
        mHeads.mkdirs();
        if (!mHeads.isDirectory()) {
            throw new GitException("heads folder is not accessible " + mHeads);
        }
        mTmp = new File(mBase, "tmp");
        clearTmp();
    }

    private void clearTmp() {
        //clean up any lost temporary files
        mTmp.mkdirs();
        for (File child : mTmp.listFiles()) {
            if (!child.delete()) {
                // A tmp file that cannot be deleted aborts init with a RuntimeException.
                throw new RuntimeException("cannot delete " + child);
            }
        }
        // Restarting at zero cannot collide, because the folder was just emptied.
        mTmpCounter.set(0);
    }

    /**
     * If the objects folder no longer exists, this closes listed objects and rebuilds the folder
     * layout under the instance lock.
     */
    private void checkForDeletion() {
        if (!mObjects.isDirectory()) {
            synchronized (GitStorage.this) {
                LoggerFactory.getLogger(getClass()).error("folder is absent {}, will reset storage", mObjects);
                internalDestroy();
                init(mBase);
            }
        }
    }

    private void notifyUnexpectedError(Throwable e) {
        checkForDeletion();
    }

    /**
     * Generates the SHA-1 of the given Stream and stores it as a blob object.
     */
    public void hashObject(long size, InputStream data) throws GitException {
        // Stores the content as a blob without reopening it; the created object is not returned.
        hashObject(ObjectType.BLOB, size, data, false);
    }

    private File nextTmp() {
        return new File(mTmp, (mTmpCounter.incrementAndGet()) + ".tmp");
    }

    /**
     * Generates the SHA-1 of the given Stream and writes it as type object.
     */
    public GitObject hashObject(ObjectType type, long size, InputStream data, boolean openOnFinish) throws GitException {
        File outFile = nextTmp();
        try {
            /**
             * First write the compressed content into a temporary file. Calculate the sha1 and leave
             * the temporary file open (althoug not needed).
             */
            GitObject obj = GitObject.create(outFile, type, size, data, openOnFinish);
            // The callback is attached before the move, so an opened object reports its closing to
            // this storage.
            obj.setInternalCallback(mObjectCallback);
            /**
             * try to look up the hash
             */
            File finalFile = lookupObject(obj.calculateSha1(), true);
            if (outFile.renameTo(finalFile)) {
                // setFile points getFile and later calculateSha1 calls at the final path.
                obj.setFile(finalFile);
                return obj;
            }
            throw new GitException("cannot move " + outFile + "->" + finalFile);
        } catch (Exception e) {
            // On any failure the tmp copy is deleted and the error is wrapped.
            outFile.delete();
            throw new GitException(e);
        }
    }

    /**
     * Returns null if not found. Must be explicitly closed!
     */
    public GitObject getObject(String id) {
        try {
            // Fewer than three characters would leave no file name after the two-character folder.
            if (id == null || id.length() < 3) {
                return null;
            }
            File fObj = lookupObject(id, false);

            // A missing file returns null without logging.
            if (fObj.isFile()) {
                GitObject file = GitObject.open(fObj);
                file.setInternalCallback(mObjectCallback);
                return file;

            }
        } catch (Exception e) {
            // A failure while opening, such as a bad header, is logged. The file is optionally
            // deleted, and the storage checks whether its objects folder was lost.
            LoggerFactory.getLogger(getClass()).warn("unexpected error", e);
            if (mStorageOptions.isDeleteOnCorruption()) {
                lookupObject(id, false).delete();
            }
            notifyUnexpectedError(e);

        }
        return null;
    }

    /**
     * Returns null for a missing object or one that is not a tree. The object is always closed,
     * and GitTree.parse has read every entry before that happens.
     */
    public GitTree getTree(String id) {
        GitObject object = getObject(id);
        if (object == null) {
            return null;
        }
        try {
            if (object.getType() != ObjectType.TREE) {
                return null;
            }

            return GitTree.parse(object.getContentStream());
        } finally {
            object.close();
        }
    }


    /**
     * Each still-open object is logged and closed; a failure to close one is logged and does not
     * stop the loop.
     */
    private void internalDestroy() {
        synchronized (mOpenObjects) {
            for (GitObject o : mOpenObjects) {
                if (o == null) {
                    continue;
                }
                if (!o.isClosed()) {
                    LoggerFactory.getLogger(getClass()).warn("unclosed stream {}", o);
                    try {
                        o.close();
                    } catch (Exception e) {
                        LoggerFactory.getLogger(getClass()).warn("failed to close object", e);
                    }
                }
            }
        }
    }

    /**
     * Closes all streams and removes all cached data.
     * Access to this object may cause a runtime exception
     */
    public void destroy() {
        // After removal, getInstance for this path builds a fresh instance.
        internalDestroy();
        synchronized (sActiveFileStores) {
            sActiveFileStores.remove(mBase.getAbsolutePath());
        }

    }


    public File getObjectFile(String id) {
        return lookupObject(id, false);
    }

    /**
     * folder is splitted in 2 parts like
     * <p/>
     * xy/zzzz
     */
    private File lookupObject(String id, boolean mkTL) {
        StringBuilder buf = new StringBuilder();
        buf.append(id.charAt(0));
        buf.append(id.charAt(1));
        buf.append("/");
        buf.append(id.substring(2));
        if (mkTL) {
            // buf.substring(3) skips the "xy/" prefix, leaving only the file name inside the
            // created folder.
            File fxy = new File(mObjects, buf.substring(0, 2));
            fxy.mkdirs();
            return new File(fxy, buf.substring(3));
        } else {
            return new File(mObjects, buf.toString());
        }
    }

    public static class StorageOptions {
        private boolean deleteOnCorruption;

        public boolean isDeleteOnCorruption() {
            return deleteOnCorruption;
        }

        public void setDeleteOnCorruption(boolean deleteOnCorruption) {
            this.deleteOnCorruption = deleteOnCorruption;
        }
    }
}
