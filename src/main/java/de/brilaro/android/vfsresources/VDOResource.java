/*
 * Exposes one Android resource from the VFSResources model as a leaf of that file system. On the
 * first getFile call the resource is copied into a cache file named after its id plus ".bin".
 * Later calls return that file as long as it exists. getAbsolutePath and both image-size methods
 * go through getFile, so asking for a size also creates the copy. OperationLocalFile is offered
 * for every resource, while OperationImageSize depends on isImage, and getAbstraction hands back
 * this object itself.
 */
package de.brilaro.android.vfsresources;

import android.content.res.Resources;
import android.util.TypedValue;

import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.lang.OperationNotSupportedException;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.vfs.AbsDataObject;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationImageSize;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.VFSURI;

import java.io.File;
import java.io.IOException;

public class VDOResource extends AbsDataObject implements OperationLocalFile, OperationImageSize {
    /**
     * Model entry whose id, type and ungzip flag decide what is copied and how.
     */
    private VFSResources.Resource mRes;
    /**
     * Path fixed at construction, e.g. id 42 gives "42.bin" in the cache directory. The file
     * itself is only written by getFile.
     */
    private File mTmpFile;
    /**
     * Null until isImage has run once, then holds its answer.
     */
    private Boolean mIsImage;
    /**
     * Both sizes are decoded once and kept; the physical one passes false to decodeBitmapSize and
     * the rotated one passes true.
     */
    private Dimension mImageSizePhysical;
    private Dimension mImageSizeRotated;

    protected VDOResource(VFSResources abstractDataFileSystem, VFSURI vfsuri, String name, boolean container, VFSResources.Resource res) {
        super(abstractDataFileSystem, vfsuri, name, container);
        this.mRes = res;
        this.mTmpFile = new File(abstractDataFileSystem.getCacheDir(), res.getId() + ".bin");

    }

    @Override
    public <E> E getAbstraction(Class<E> tClass) {
        // The unchecked cast holds because hasAbstraction only admits interfaces this class
        // implements.
        if (hasAbstraction(tClass)) {
            return (E) this;

        } else {
            // Reached for any other class, including OperationImageSize on a resource whose name
            // is not jpg, jpeg or png.
            throw new OperationNotSupportedException();
        }
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> tClass) {
        // OperationImageSize is offered only for jpg, jpeg or png names. Checking this calls
        // isImage(), which looks only at the resource's file name.
        return (tClass == OperationLocalFile.class
                        || (tClass == OperationImageSize.class && isImage())
        );
    }

    @Override
    public File getFile() {
        // The copy is made only when the file is missing, so a copy left from an earlier run is
        // reused as is. The VFSResources constructor keeps old copies unless clearCacheIfExists is
        // set.
        if (!mTmpFile.exists()) {
            File parent = mTmpFile.getParentFile();
            // The cache directory may have been removed since the file system created it.
            if (!parent.exists()) {
                UtilFile.mkDirs(parent);
            }
            // Both supported types are copied the same way, and the entry's ungzip flag is passed
            // on.
            switch (mRes.getType()) {
                case VFSResources.Resource.DRAWABLE_BITMAP:
                    try {
                        UtilsAndroid.copyResourceToFile(((VFSResources) getContext()).getContext().getResources(),
                                        mRes.getId(), mTmpFile, mRes.isUngzip());
                    } catch (IOException e) {
                        Log.e(getClass(), e, "cannot copy resource to temp file");
                        e.printStackTrace();
                        // The IOException is rethrown unchecked because getFile declares no
                        // checked exceptions.
                        throw new RuntimeException("cannot copy resource to temp file");
                    }
                    break;
                case VFSResources.Resource.RAW:
                    try {
                        UtilsAndroid.copyResourceToFile(((VFSResources) getContext()).getContext().getResources(),
                                        mRes.getId(), mTmpFile, mRes.isUngzip());
                    } catch (IOException e) {
                        Log.e(getClass(), e, "cannot copy resource to temp file");
                        e.printStackTrace();
                        throw new RuntimeException("cannot copy resource to temp file");
                    }
                    break;
                default:
                    // A type outside the two known codes ends here. For example, a URI with type
                    // segment "5" that matches no model entry makes wrap build a Resource of type
                    // 5.
                    throw new RuntimeException("unkown type " + mRes.getType());
            }
        }
        return mTmpFile;
    }

    @Override
    public String getAbsolutePath() {
        return getFile().getAbsolutePath();
    }

    @Override
    public Dimension getImageSize() throws FileSystemException {
        try {
            // Any failure, including the RuntimeException from getFile, is wrapped in
            // FileSystemException by the catch below.
            if (mImageSizePhysical == null) {
                mImageSizePhysical = BitmapFactoryFactory.getInstance().getBitmapFactory().decodeBitmapSize(getAbsolutePath(), false);
            }
            return mImageSizePhysical;
        } catch (Exception e) {
            throw new FileSystemException(e);

        }
    }

    @Override
    public Dimension getImageSizeRotated() throws FileSystemException {
        try {
            if (mImageSizeRotated == null) {
                // Cached separately from the physical size, so each is decoded at most once.
                mImageSizeRotated = BitmapFactoryFactory.getInstance().getBitmapFactory().decodeBitmapSize(getAbsolutePath(), true);
            }

            return mImageSizeRotated;
        } catch (Exception e) {
            throw new FileSystemException(e);

        }
    }


    private boolean isImage() {
        if (mIsImage != null) {
            return mIsImage;
        }

        // The check uses the resource's own file name, e.g. "res/drawable/a.png", since the cache
        // file's path always ends in ".bin". The answer is cached.
        String lc = "";
        try {
            TypedValue value = new TypedValue();
            ((VFSResources) getContext()).getContext().getResources().getValue(mRes.getId(), value, true);
            if (value.string != null) {
                lc = value.string.toString().toLowerCase();
            }
        } catch (Resources.NotFoundException e) {
            // The name then stays empty, so the resource counts as no image, and that answer is
            // cached too.
            Log.e(getClass(), e, "cannot find resource");
        }
        // Only the suffix is matched, without a dot. For example, "a.png" gives true and "a.xml"
        // gives false.
        mIsImage = lc.endsWith("jpg") || lc.endsWith("jpeg");
        mIsImage = mIsImage || lc.endsWith("png");
        return mIsImage;
    }

}
