/*
 * Provides the same leaf file wrapper as the eager variant, but is built from an entry id only:
 * populateFile fetches the RFile from VFSScaff on first use and keeps it in mFile. Most accessors
 * call populateFile before touching the entry, so creating many instances, as folder
 * representatives do, costs no entry lookups until one is read. getId and getURI work from the id
 * alone. Content, thumbnails, parent lookup and deletion are delegated to the shared VFSScaff
 * instance, and every abstraction handed out is this object itself.
 */
package de.brilaro.vfs.scaff;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageFlip;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.vfs.AbstractionImageInfo;

import de.brilaro.vfs.AbstractionCachedLocalFile;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.AbstractionThumbnail;
import de.brilaro.vfs.AbstractionVersion;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A basic FileStream object that resolves its file entry lazily by id and does not hold an open stream
 */
@Deprecated
class VDOStreamFileLazy implements VirtualDataObject, AbstractionDisplayName, OperationLocalFile, OperationMeta,
        OperationStreamRead, AbstractionREntry, OperationDelete, AbstractionThumbnail,
        AbstractionCachedLocalFile, AbstractionVersion, AbstractionImageInfo {

    private final VFSScaff mVFS;
    /**
     * Identity of the entry and the only entry data needed at construction.
     */
    private final String mId;
    /**
     * Typed as VDOStreamFolder here; given by the parent-aware constructor or replaced by
     * getParent.
     */
    VDOStreamFolder mParent;
    private final VFSURI mURI;
    /**
     * True only when built without a parent; makes getParent ask the file system.
     */
    private boolean mLazyParent;
    private boolean mDestroyed;


    /**
     * Loaded lazily by populateFile; null until the first accessor that needs the entry.
     */
    private RFile mFile;

    private ImageInfo mImageInfo;

    VDOStreamFileLazy(VFSScaff vfs, VDOStreamFolder parent, String id) {
        mVFS = vfs;
        mId = id;
        mParent = parent;
        mURI = VFSURI.create(vfs.getUID(), id);
    }

    VDOStreamFileLazy(VFSScaff vfs, String id) {
        mLazyParent = true;
        mVFS = vfs;
        mId = id;
        mURI = VFSURI.create(vfs.getUID(), id);
    }

    /**
     * Loads at most once per non-null result: later calls keep the cached entry, but if getEntry
     * returns null mFile stays null and the next call tries again.
     */
    private void populateFile() {
        if (mFile == null) {
            mFile = (RFile) mVFS.getEntry(mId);
        }
    }

    @Override
    public List<VirtualDataObject> getChildren() throws FileSystemException {
        throw new FileSystemException("only for container");
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public VFSURI getURI() throws FileSystemException {
        return mURI;
    }


    @Override
    public VirtualDataObject getParent() throws FileSystemException {
        checkState();
        populateFile();
        // With mLazyParent set, each call asks the file system again; the first listed parent
        // folder is wrapped and stored in mParent.
        if (mLazyParent) {
            try {
                List<RFolder> tmp = mVFS.getParents(getId());
                if (tmp.size() == 0) {
                    // no parent, return null
                    return null;
                }

                mParent = new VDOStreamFolder(mVFS, tmp.get(0));
            } catch (Exception e) {
                // Any failure of the parent lookup is rethrown as a FileSystemException.
                throw new FileSystemException(e);
            }
        }
        return mParent;
    }

    @Override
    public ImageInfo getImageInfo() {
        // The entry must be loaded first, as width, height and rotation are read from it.
        populateFile();
        if (mImageInfo == null) {
            int w = mFile.getLong("width", 0L).intValue();
            int h = mFile.getLong("height", 0L).intValue();

            // A missing or non-positive dimension (default 0) yields null and caches nothing.
            if (w <= 0 || h <= 0) {
                return null;
            }

            int rot = mFile.getLong("rotation", 0L).intValue();
            ImageOrientation orientation = ImageOrientation.TopLeftSide;
            // Values above 8 are taken as degrees and matched to the unflipped orientation with
            // that degree, e.g. 90 picks the one whose getDegree() is 90 and getFlipping() is
            // None; with no match TopLeftSide stays. Values up to 8 go to fromExif.
            if (rot > 8) {
                for (ImageOrientation possibility : ImageOrientation.values()) {
                    if (possibility.getDegree() == rot && possibility.getFlipping() == ImageFlip.None) {
                        orientation = possibility;
                        break;
                    }
                }
            } else {
                orientation = ImageOrientation.fromExif(rot);
            }
            mImageInfo = new ImageInfo(new Dimension(w, h), orientation);
        }
        return mImageInfo;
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
        // These six abstractions are answered without loading the entry; only the checks below
        // call populateFile.
        if (c == AbstractionDisplayName.class ||
                c == OperationLocalFile.class ||
                c == OperationMeta.class ||
                c == OperationStreamRead.class ||
                c == AbstractionREntry.class ||
                c == AbstractionVersion.class) {
            return true;
        }
        populateFile();
        if (c == AbstractionThumbnail.class && mVFS.supportsThumb(mFile)) {
            return true;
        }

        // Asking for image info computes and caches it as a side effect.
        if (c == AbstractionImageInfo.class){
            if (getImageInfo() != null){
                return true;
            }
        }
        // OperationDelete is granted only while the file system is writeable, so
        // getAbstraction(OperationDelete.class) throws UnkownAbstractionException on a read-only
        // one.
        if (mVFS.isWriteable()) {
            if (c == OperationDelete.class) {
                return true;
            }
        }

        return false;
    }

    @Override
    public VirtualFileSystem getContext() {
        return mVFS;
    }

    @Override
    public VirtualDataObject getChild(String name) throws FileSystemException {
        throw new FileSystemException("cannot have children");
    }

    public boolean hasChild(String name) throws FileSystemException {
        throw new FileSystemException("cannot have children");
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void destroy() throws Exception {
    }

    public InputStream readStream() throws IOException {
        checkState();
        populateFile();
        // The caller owns the returned stream and must close it.
        return new FileInputStream(getFile());
    }

    @Override
    public long getLastModified() {
        // Unlike the other accessors this one does not load the entry: until something else has
        // populated mFile it reports 0, the same value used when the key is missing.
        if (mFile != null) {
            return mFile.getLong("lastModified", 0L);
        } else {
            return 0;
        }
    }

    @Override
    public boolean isContainer() throws FileSystemException {
        return false;
    }

    public long getCreatedAt() {
        populateFile();
        return mFile.getLong("createdAt", 0L);
    }

    @Override
    public long getBlobSize() throws FileSystemException {
        populateFile();
        Long numBytes = mFile.getLong("numBytes", null);
        // A stored numBytes value wins; without it the size is the length of the local file from
        // getFile, which is 0 for a file that does not exist.
        if (numBytes == null){
            return getFile().length();
        } else {
            return numBytes;
        }
    }

    public String getVersion() {
        populateFile();
        return mFile.getVersion();
    }

    @Override
    public File getFile() {
        checkState();
        populateFile();
        // Passes true to VFSScaff.getFile, whereas isLocalFileAvailable passes false.
        return mVFS.getFile(mFile, true);
    }

    public String getAbsolutePath() {
        return getFile().getAbsolutePath();
    }

    @Override
    public String getDisplayName() {
        populateFile();
        return mFile.getName();

    }

    @Override
    public REntry getREntry() {
        populateFile();
        return mFile;
    }

    @Override
    public void delete() throws FileSystemException {
        checkState();
        populateFile();
        mVFS.delete(mFile);
    }


    /**
     * Throws without a throws clause, so FileSystemException is unchecked.
     */
    private void checkState() {
        if (mDestroyed) {
            throw new FileSystemException("already destroyed (" + getId() + ")");
        }
    }

    public boolean hasThumbnailInCache(int state) {
        populateFile();
        // Passes false to getThumbFile, unlike getThumbnailAsFile which passes true, and only
        // tests whether that file exists.
        File cachedFile = mVFS.getThumbFile(mFile, state, false);
        return cachedFile.exists();
    }

    public InputStream getThumbnail(int state) {
        populateFile();
        try {
            // An IOException from opening the thumbnail file, such as a missing file, is rethrown
            // as FileSystemException.
            return new FileInputStream(getThumbnailAsFile(state));
        } catch (IOException e) {
            throw new FileSystemException(e);
        }

    }

    @Override
    public File getThumbnailAsFile(int state) {
        populateFile();
        return mVFS.getThumbFile(mFile, state, true);
    }


    public boolean isLocalFileAvailable() {
        populateFile();
        // Asks for the file with false and reports only whether it exists on disk.
        return mVFS.getFile(mFile, false).exists();
    }
}
