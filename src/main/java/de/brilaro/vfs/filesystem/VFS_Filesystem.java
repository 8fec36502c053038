/*
 * Local-disk file system exposed as one shared instance that wraps each file in a data object
 * reporting which operations it supports. Each data object works out once from its lower-cased
 * path suffix whether it is an image and whether it is a JPEG, and caches that. It then lazily
 * decodes the pixel size (raw and rotation-adjusted) and the EXIF attributes through the bitmap
 * factory, caching each result on the object.
 */
package de.brilaro.vfs.filesystem;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.vfs.AbsDataFileSystem;
import de.brilaro.vfs.AbsLocalFileSystem;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCRUD;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationImageSize;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationReadExif;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class VFS_Filesystem extends AbsLocalFileSystem {

	/**
	 * Created eagerly when the class loads, and handed out by getInstance.
	 */
	private static VFS_Filesystem sInstance = new VFS_Filesystem();

	private VFS_Filesystem() {
		// singleton
	}

	public static VFS_Filesystem getInstance() {
		return sInstance;
	}

	/**
	 * Orders by the natural ordering of File, which compares abstract path names.
	 */
	protected void sortFiles(File[] files) {
		Arrays.sort(files);

	}

	@Override
	public String getUID() {
		return "local-fs";
	}

	@Override
	protected LocalFSDataObject createDataObject(File file, VFSURI uri, String name, boolean validate) {
		return new VirtualDataObject_File(this, file, uri, name, validate);
	}

	protected class VirtualDataObject_File extends LocalFSDataObject implements OperationLocalFile, OperationStreamRead,
			OperationStreamWrite, OperationDelete, OperationImageSize, OperationReadExif, OperationCreate, OperationCRUD,
			OperationMeta {

		private Dimension mImageSizePhysical;
		private Dimension mImageSizeRotated;
		private Map<String, String> mExifAttributes;
		/**
		 * Boxed so that null means the suffix check has not run yet.
		 */
		private Boolean mIsImage;
		/**
		 * Only meaningful after isImage has run, which is why isJpg calls isImage first.
		 */
		private boolean mIsJpg = false;

		protected VirtualDataObject_File(AbsDataFileSystem fileSystem, File file, VFSURI vfsuri, String name, boolean validate) {
			super(fileSystem, file, vfsuri, name, validate);
		}

		@Override
		public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException {
			if (!hasAbstraction(clazz)) {
				throw new UnkownAbstractionException(this, clazz);
			}

			return (E) this;
		}

		@Override
		public <E> boolean hasAbstraction(Class<E> clazz) {
			// Image size is offered only for jpg, jpeg and png suffixes, and EXIF only for jpg and
			// jpeg; OperationCreate and OperationMeta appear only through the superclass check.
			return super.hasAbstraction(clazz) || (clazz == OperationImageSize.class && isImage())
					|| clazz == OperationCRUD.class || (clazz == OperationReadExif.class && isJpg()) || clazz == OperationLocalFile.class
					|| clazz == OperationStreamRead.class || clazz == OperationStreamWrite.class || clazz == OperationDelete.class;
		}

		private boolean isJpg() {
			if (!isImage()) {
				return false;
			}
			return mIsJpg;
		}

		private boolean isImage() {
			if (mIsImage != null) {
				return mIsImage;
			}

			// The suffix test has no dot, so "/x/B.JPEG" lower-cases to "/x/b.jpeg" and counts as
			// a JPEG, and so would any path merely ending in "jpg".
			String path = getFile().getAbsolutePath().toLowerCase();
			mIsJpg = path.endsWith("jpg") || path.endsWith("jpeg");
			mIsImage = mIsJpg || path.endsWith("png");

			return mIsImage;
		}

		@Override
		public Dimension getImageSize() {
			try {
				if (mImageSizePhysical == null) {
					// The flag passed here is false, while getImageSizeRotated passes true.
					// Nothing is cached on failure, so the next call decodes again.
					mImageSizePhysical = BitmapFactoryFactory.getInstance().getBitmapFactory().decodeBitmapSize(getAbsolutePath(), false);
				}

				return mImageSizePhysical;
			} catch (Exception e) {
				throw new FileSystemException(e);
			}
		}

		@Override
		public Dimension getImageSizeRotated() {
			try {
				if (mImageSizeRotated == null) {
					mImageSizeRotated = BitmapFactoryFactory.getInstance().getBitmapFactory().decodeBitmapSize(getAbsolutePath(), true);
				}
				return mImageSizeRotated;
			} catch (Exception e) {
				throw new FileSystemException(e);
			}
		}

		@Override
		public Map<String, String> getExifAttributes() {
			// On an IOException an empty map is cached, so a failed read is not retried for this
			// object.
			if (mExifAttributes == null) {
				try {
					mExifAttributes = BitmapFactoryFactory.getInstance().getBitmapFactory().readExifAttributes(getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
					mExifAttributes = new TreeMap<String, String>();
				}
			}

			return mExifAttributes;
		}
	}
}
