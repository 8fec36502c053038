/*
 * Wraps a file entry (RFile) of the VFSScaff file system as a leaf VirtualDataObject, and is
 * itself the object handed out for each abstraction it advertises. Name, size, timestamps, version
 * and image dimensions are read from the entry's stored values, while content, the local file and
 * thumbnails are resolved through the shared VFSScaff instance. The parent is either given by the
 * creating folder or looked up from the file system on demand. Child operations always throw,
 * because a file is never a container.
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
 * A basic VirtualDataObject implementation, not allocating any list upfront.
 */
@Deprecated
class VDOStreamFile implements VirtualDataObject, AbstractionDisplayName, OperationLocalFile, OperationMeta,
        OperationStreamRead, AbstractionREntry, OperationDelete, AbstractionThumbnail,
        AbstractionCachedLocalFile, AbstractionVersion, AbstractionImageInfo {

    /**
     * Shared file system; content, thumbnail, parent, support and delete lookups all go through
     * it.
     */
    private final VFSScaff mVFS;
    private final RFile mFile;
    /**
     * Set by the constructor that receives a parent, or filled by getParent when mLazyParent is
     * true.
     */
    VirtualDataObject mParent;
    private final VFSURI mURI;
    /**
     * True only when built without a parent; makes getParent ask the file system.
     */
    private boolean mLazyParent;
    /**
     * Checked by checkState before parent, content, local file and delete access.
     */
    private boolean mDestroyed;
    /**
     * Cached result of getImageInfo; stays null while the entry lacks a positive width and height.
     */
    private ImageInfo mImageInfo;

    VDOStreamFile(VFSScaff vfs, VirtualDataObject parent, RFile file) {
        mVFS = vfs;
        mFile = file;
        mParent = parent;
        // Built once from the file system UID and the entry id and never changes afterwards.
        mURI = VFSURI.create(vfs.getUID(), file.getId());
    }

    VDOStreamFile(VFSScaff vfs, RFile file) {
        mLazyParent = true;
        mVFS = vfs;
        mFile = file;
        mURI = VFSURI.create(vfs.getUID(), file.getId());
    }

    @Override
    public List<VirtualDataObject> getChildren() throws FileSystemException {
        throw new FileSystemException("only for container");
    }

    @Override
    public String getId() {
        return mFile.getId();
    }

    @Override
    public VFSURI getURI() throws FileSystemException {
        return mURI;
    }


    @Override
    public VirtualDataObject getParent() throws FileSystemException {
        checkState();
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
        if (mImageInfo == null) {
            int w = mFile.getLong("width", 0L).intValue();
            int h = mFile.getLong("height", 0L).intValue();

            // A missing or non-positive dimension (default 0) yields null and caches nothing, so
            // the entry is read again on the next call.
            if (w <= 0 || h <= 0) {
                return null;
            }

            int rot = mFile.getLong("rotation", 0L).intValue();
            ImageOrientation orientation = ImageOrientation.TopLeftSide;
            // Values above 8 are taken as degrees and matched to the unflipped orientation with
            // that degree, e.g. 90 picks the one whose getDegree() is 90 and getFlipping() is
            // None; with no match the default TopLeftSide stays. Values up to 8 go to fromExif.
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
        // Every supported abstraction is implemented by this class, so the cast hands back this
        // very instance.
        if (hasAbstraction(c)) {
            return (E) this;
        } else {
            throw new UnkownAbstractionException(this, c);
        }
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> c) {
        if (c == AbstractionDisplayName.class ||
                c == OperationLocalFile.class ||
                c == OperationMeta.class ||
                c == OperationStreamRead.class ||
                c == AbstractionREntry.class ||
                c == AbstractionVersion.class) {
            return true;
        }
        // Thumbnail support is decided by the file system for this particular entry.
        if (c == AbstractionThumbnail.class && mVFS.supportsThumb(mFile)) {
            return true;
        }

        // Asking for image info computes and caches it as a side effect; it is offered only when
        // width and height are both positive.
        if (c == AbstractionImageInfo.class){
            if (getImageInfo() != null){
                return true;
            }
        }
        // Delete is offered only while the file system reports itself writeable.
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
        // The caller owns the returned stream and must close it.
        checkState();
        return new FileInputStream(getFile());
    }

    @Override
    public long getLastModified() {
        return mFile.getLong("lastModified", 0L);
    }

    @Override
    public boolean isContainer() throws FileSystemException {
        return false;
    }

    public long getCreatedAt() {
        return mFile.getLong("createdAt", 0L);
    }

    @Override
    public long getBlobSize() throws FileSystemException {
        Long numBytes = mFile.getLong("numBytes", null);
        // A stored numBytes value wins; without it the size is the length of the local file from
        // getFile, and File.length() gives 0 for a file that does not exist.
        if (numBytes == null){
            return getFile().length();
        } else {
            return numBytes;
        }
    }

    public String getVersion() {
        return mFile.getVersion();
    }

    @Override
    public File getFile() {
        checkState();
        // Passes true to VFSScaff.getFile, whereas isLocalFileAvailable passes false.
        return mVFS.getFile(mFile, true);
    }

    public String getAbsolutePath() {
        return getFile().getAbsolutePath();
    }

    @Override
    public String getDisplayName() {

        return mFile.getName();

    }

    @Override
    public REntry getREntry() {
        return mFile;
    }

    @Override
    public void delete() throws FileSystemException {
        checkState();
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
        // Passes false to getThumbFile, unlike getThumbnailAsFile which passes true, and only
        // tests whether that file exists.
        File cachedFile = mVFS.getThumbFile(mFile, state, false);
        return cachedFile.exists();
    }

    public InputStream getThumbnail(int state) {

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
        return mVFS.getThumbFile(mFile, state, true);
    }


    public boolean isLocalFileAvailable() {
        // Asks for the file with false and reports only whether it exists on disk.
        return mVFS.getFile(mFile, false).exists();
    }
}
