/*
 * Wraps a data source blob as a file-like virtual data object that gives access to its content,
 * thumbnails, EXIF data and metadata. When the VFS has a file cache, content and previews are
 * served as local files. On a cache miss they are downloaded under a per-path lock with a second
 * cache check. Without a file cache they are read fully into memory through a data source action.
 * A preview size is first mapped to a DSPreview, and when none maps, the original blob stands in
 * as its own thumbnail. Which abstractions are offered depends on the data source extensions
 * present and on whether the blob is a DSImage.
 */
package de.brilaro.vfs.foundation;

import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.vfs.AbstractionImageInfo;
import com.brilaro.wdg.vfs.AbstractionTypedExifRead;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.vfs.AbstractionCachedLocalFile;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.AbstractionThumbnail;
import de.brilaro.vfs.AbstractionVersion;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionDelete;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionExif;
import de.brilaro.vfs.foundation.extension.DataSourceExtensionPreview;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * file virtual data object central handles easy access to the blob data.
 */
class VDOFndFile extends VDOFnD implements VirtualDataObject, AbstractionDisplayName, OperationLocalFile, OperationMeta, OperationStreamRead, OperationDelete, AbstractionThumbnail, AbstractionCachedLocalFile, AbstractionVersion, AbstractionImageInfo, AbstractionTypedExifRead {

    /**
     * Same entry object that the constructor hands to the superclass, kept here as a blob for
     * size, version and path queries.
     */
    private final DSBlob mBlob;


    /**
     * Takes the VFS from the parent container, so a file always shares its container's VFS, cache
     * and locks.
     */
    VDOFndFile(VDOFndContainer parent, DSBlob blob) {
        super(parent.mVFS, parent, blob);
        mBlob = blob;
    }

    public boolean isLocalFileAvailable() {
        checkDestroyed();
        // Only checks the cache and never starts a download.
        return mVFS.getCache().getBlob(mBlob.getPath()) != null;
    }

    @Override
    public ImageInfo getImageInfo() {
        checkDestroyed();
        // Only DSImage entries carry image info, and for any other blob this throws instead of
        // returning null.
        if (!(mBlob instanceof DSImage)) {
            throw new FileSystemException(mBlob + " is not an image");
        }

        return ((DSImage) mBlob).getImageInfo();
    }

    public boolean hasThumbnailInCache(int approximateSize) throws FileSystemException {
        checkDestroyed();
        if (!mVFS.hasDataSourceExtension(DataSourceExtensionPreview.class)) {
            throw new FileSystemException("AbstractionThumbnail is not supported: " + mBlob);
        }


        // A null mapping means no preview is available at this size, so whether a thumbnail is
        // cached depends on whether the original blob is cached.
        final DSPreview t = mVFS.mapPreview(mBlob, approximateSize);
        if (t == null) {
            return isLocalFileAvailable();  // the original file is the thumbnail then
        }

        // Previews are cached under the blob path plus the mapped width and height, not the
        // requested size. Two requested sizes that map to the same preview therefore share one
        // cache entry.
        return mVFS.getCache().getBlobPreview(mBlob.getPath(), t.getWidth(), t.getHeight()) != null;
    }

    public InputStream getThumbnail(final int squareSizeLongestSide) throws FileSystemException {
        checkDestroyed();
        // With a file cache the thumbnail is always served through getThumbnailAsFile, which fills
        // the cache if needed. I/O failures are wrapped in FileSystemException.
        if (mVFS.hasFileCache()) {
            try {
                return new FileInputStream(getThumbnailAsFile(squareSizeLongestSide));
            } catch (IOException ex) {
                throw new FileSystemException(ex);
            }
        }

        if (!mVFS.hasDataSourceExtension(DataSourceExtensionPreview.class)) {
            throw new FileSystemException("AbstractionThumbnail is not supported: " + mBlob);
        }

        return mVFS.handleDataSourceAction(mBlob, AuthenticationContext.Action.READ, new VFSFoundation.DataSourceAction<InputStream>() {
            @Override
            public InputStream run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {

                // The buffer starts at the full blob size, which also bounds a preview read into
                // it without growing.
                ByteArrayOutputStream bout = new ByteArrayOutputStream((int) mBlob.getSize());
                DataSourceExtensionPreview aPreview = dataSource.getExtension(DataSourceExtensionPreview.class);
                // The same value is passed as width and height, so the preview is mapped for a
                // square bounding box of that side.
                DSPreview p = aPreview.mapPreview(mBlob, squareSizeLongestSide, squareSizeLongestSide, null);
                if (p == null) {
                    // no preview available, provide the regular stream instead
                    try {
                        // Falls back to readStream, which without a file cache opens its own READ
                        // action on the data source.
                        return VDOFndFile.this.readStream();
                    } catch (IOException e) {
                        throw new FileSystemException(e);
                    }
                } else {
                    dataSource.readStream(p, bout);
                    // Only the first getSize bytes of the backing buffer are exposed, so spare
                    // capacity from the initial sizing is not read.
                    return new ByteArrayInputStream(bout.getBackingBuffer(), 0, bout.getSize());
                }
            }
        });

    }

    @Override
    public File getThumbnailAsFile(final int squareSizeLongestSide) throws FileSystemException {
        checkDestroyed();
        // A file result needs the file cache, so this throws rather than falling back to memory.
        if (!mVFS.hasFileCache()) {
            throw new FileSystemException("there is no file cache backend: not able to provide a file");
        }
        if (!mVFS.hasDataSourceExtension(DataSourceExtensionPreview.class)) {
            throw new FileSystemException("AbstractionThumbnail is not supported: " + mBlob);
        }

        final DSPreview t = mVFS.mapPreview(mBlob, squareSizeLongestSide);
        // With no preview mapped, the full blob file is returned, and getFile may download it.
        if (t == null) {
            return getFile();  // the original file is the thumbnail then
        }

        File f = mVFS.getCache().getBlobPreview(mBlob.getPath(), t.getWidth(), t.getHeight());
        if (f == null) {
            // Double-checked under the per-path lock, so concurrent callers for the same blob
            // download a preview only once and later callers find it in the cache.
            final Lock lock = mVFS.lock(mBlob.getPath());
            try {
                f = mVFS.getCache().getBlobPreview(mBlob.getPath(), t.getWidth(), t.getHeight());
                if (f != null) {
                    return f;
                }

                // The download runs under the THUMB_OF action and streams the preview into the
                // cache through wrapProgress. The entry is stamped with the delta token current at
                // write time.
                mVFS.handleDataSourceAction(mBlob, AuthenticationContext.Action.THUMB_OF, new VFSFoundation.DataSourceAction<Void>() {
                    @Override
                    public Void run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
                        mVFS.getCache().putBlobPreview(mVFS.getCurrentDeltaToken(), mBlob.getPath(), t.getWidth(), t.getHeight(), new VFSFoundationCache.CacheWriteTransaction() {
                            @Override
                            public void write(OutputStream outputStream) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException {
                                dataSource.readStream(t, mVFS.wrapProgress(t, outputStream));
                            }
                        });
                        return null;
                    }
                });

                // Reread from the cache after the write, and if the cache still has no file the
                // call fails instead of returning null.
                File ret = mVFS.getCache().getBlobPreview(mBlob.getPath(), t.getWidth(), t.getHeight());
                if (ret == null) {
                    throw new FileSystemException("not able to provide preview as a file" + mBlob);
                }
                return ret;
            } finally {
                // Released in finally so that a failed download does not leave the path locked.
                lock.unlock();
            }
        }

        return f;
    }

    @Override
    public MetaTags.IExifRead getExif() throws FileSystemException {
        // Requires the EXIF extension, the same condition under which hasAbstraction reports
        // AbstractionTypedExifRead.
        if (!mVFS.hasDataSourceExtension(DataSourceExtensionExif.class)) {
            throw new FileSystemException("exif not supported");
        }

        // EXIF data is fetched by path under the DETAILS_OF action on each call and is not cached
        // by this class.
        return mVFS.handleDataSourceAction(mBlob, AuthenticationContext.Action.DETAILS_OF, new VFSFoundation.DataSourceAction<MetaTags.IExifRead>() {
            @Override
            public MetaTags.IExifRead run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
                return dataSource.getExtension(DataSourceExtensionExif.class).getExif(mBlob.getPath());
            }
        });
    }

    public String getVersion() {
        checkDestroyed();
        // The version comes from the blob entry held here and is not fetched again.
        return mBlob.getVersion();
    }

    @Override
    public File getFile() {
        checkDestroyed();
        // Without a file cache there is no local file to return, so callers must first check
        // hasFileCache or expect this exception.
        if (!mVFS.hasFileCache()) {
            throw new FileSystemException("there is no file cache backend, not able to provide a file");
        }

        File f = mVFS.getCache().getBlob(mBlob.getPath());
        if (f == null) {
            // Same double-checked locking as getThumbnailAsFile, but it caches the whole blob
            // under its path with the READ action.
            final Lock lock = mVFS.lock(mBlob.getPath());
            try {
                f = mVFS.getCache().getBlob(mBlob.getPath());
                if (f != null) {
                    return f;
                }

                mVFS.handleDataSourceAction(mBlob, AuthenticationContext.Action.READ, new VFSFoundation.DataSourceAction<Void>() {
                    @Override
                    public Void run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {
                        mVFS.getCache().putBlob(mVFS.getCurrentDeltaToken(), mBlob.getPath(), new VFSFoundationCache.CacheWriteTransaction() {
                            @Override
                            public void write(OutputStream outputStream) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException {
                                // wrapProgress wraps the cache's output stream before the data
                                // source writes the blob content into it.
                                dataSource.readStream(mBlob, mVFS.wrapProgress(mBlob, outputStream));
                            }
                        });
                        return null;
                    }
                });

                // The cached file is reread after the write, and a cache that did not keep the
                // file leads to an exception rather than a null result.
                File ret = mVFS.getCache().getBlob(mBlob.getPath());
                if (ret == null) {
                    throw new FileSystemException("not able to provide blob as a file" + mBlob);
                }
                return ret;
            } finally {
                lock.unlock();
            }
        }

        return f;
    }

    public String getAbsolutePath() {
        checkDestroyed();
        // Goes through getFile, so asking for the path may download the blob and fails when there
        // is no file cache.
        return getFile().getAbsolutePath();
    }

    @Override
    public long getLastModified() {
        checkDestroyed();
        return mBlob.getLastModified();
    }

    public long getCreatedAt() {
        checkDestroyed();
        return mBlob.getLastModified();
    }

    @Override
    public long getBlobSize() throws FileSystemException {
        checkDestroyed();
        // The size is read from the blob entry. The in-memory read paths also use it as their
        // initial buffer size.
        return mBlob.getSize();
    }

    public InputStream readStream() throws IOException {
        checkDestroyed();
        // With a file cache every read goes through a local file, which getFile downloads first
        // when it is missing.
        if (mVFS.hasFileCache()) {
            try {
                return new FileInputStream(getFile());
            } catch (FileNotFoundException e) {
                // Retries once if the cached file disappears between lookup and open; a second
                // failure is passed on to the caller.
                return new FileInputStream(getFile());
            }
        }

        // no local cache file, operate directly on the data source
        return mVFS.handleDataSourceAction(mBlob, AuthenticationContext.Action.READ, new VFSFoundation.DataSourceAction<InputStream>() {
            @Override
            public InputStream run(DataSource dataSource) throws DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceAccessDeniedException, DataSourceServiceException {

                // Without a file cache the whole blob is read into memory before the stream is
                // returned, so memory use grows with blob size.
                ByteArrayOutputStream bout = new ByteArrayOutputStream((int) mBlob.getSize());
                dataSource.readStream(mBlob, bout);
                return new ByteArrayInputStream(bout.getBackingBuffer(), 0, bout.getSize());
            }
        });
    }

    @Override
    public List<VirtualDataObject> getChildren() throws FileSystemException {
        checkDestroyed();
        // Files have no children, so this throws instead of returning an empty list.
        throw new FileSystemException("not a container");
    }

    @Override
    public boolean isContainer() throws FileSystemException {
        checkDestroyed();
        return false;
    }

    @Override
    public <E> E getAbstraction(Class<E> eClass) throws UnkownAbstractionException, FileSystemException {
        if (!hasAbstraction(eClass)) {
            throw new UnkownAbstractionException(this, eClass);
        }
        // The cast is sound because every type accepted by hasAbstraction is implemented by this
        // class.
        return (E) this;
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> eClass) {
        checkDestroyed();
        // These six abstractions are always available, while EXIF, image info, thumbnails and
        // delete depend on the checks below.
        if (eClass == AbstractionDisplayName.class ||
                eClass == OperationLocalFile.class ||
                eClass == OperationMeta.class ||
                eClass == OperationStreamRead.class ||
                eClass == AbstractionVersion.class ||
                eClass == AbstractionCachedLocalFile.class) {
            return true;
        }
        if (eClass == AbstractionTypedExifRead.class &&
                mVFS.hasDataSourceExtension(DataSourceExtensionExif.class)) {
            return true;
        }
        // Image info depends on the blob's runtime type, not on a data source extension.
        if (eClass == AbstractionImageInfo.class && mBlob instanceof DSImage) {
            return true;
        }
        if (eClass == AbstractionThumbnail.class &&
                mVFS.hasDataSourceExtension(DataSourceExtensionPreview.class)) {
            return true;
        }
        // Delete is offered only when the data source has the delete extension, the same rule the
        // container uses.
        return eClass == OperationDelete.class &&
                mVFS.hasDataSourceExtension(DataSourceExtensionDelete.class);

    }

    @Override
    public VirtualDataObject getChild(String child) throws FileSystemException {
        checkDestroyed();
        // Lookups by name are not supported on files, so this throws instead of returning null.
        throw new FileSystemException("not a container");
    }

    public boolean hasChild(String child) throws FileSystemException {
        checkDestroyed();
        // Throws instead of returning false, so callers cannot use it to ask whether an object is
        // a container.
        throw new FileSystemException("not a container");
    }

}
