/*
 * Presents git object storage as a read-only tree of virtual data objects rooted at the head
 * commit tree of the "master" branch. getRoot wraps the sha1 that mStorage.readHead("master")
 * returns in a TreeVDO. Each TreeVDO loads its GitTree from mStorage on first use and turns
 * directory entries into TreeVDO children and regular-file entries into FileVDO children, each
 * holding a back reference to its parent. FileVDO resolves its content through
 * mStorage.getObjectFile and offers it as a local file and as a read stream. Every node's id is
 * the object sha1, not an entry name.
 */
package de.brilaro.git;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class GitVFS implements VirtualFileSystem {


	private GitStorage mStorage;
	private AtomicLong mIdCounter;

	public GitVFS(GitStorage storage) {
		mStorage = storage;
	}

	public String getUID() {
		return null;
	}

	@Override
	public VirtualDataObject wrap(VFSURI vfsuri) throws FileSystemException {
		return null;
	}

	@Override
	public VirtualDataObject getRoot() throws FileSystemException {
		// Each call builds a new root node, so children cached by one root are not shared with
		// roots from later calls; a null head sha1 gives a root with no children.
		return new TreeVDO(mStorage.readHead("master"), null);
	}

	public <E> boolean hasAbstraction(Class<E> eClass) {
		return false;
	}

	public <E> E getAbstraction(Class<E> eClass) throws UnkownAbstractionException, FileSystemException {
		return null;
	}

	public boolean isDestroyed() {
		return false;
	}

	public void destroy() throws Exception {

	}

	public void rollback(){

	}

	public void commit(String message, boolean all) {

	}

	/**
	 * Directory node whose children are built lazily on the first getChildren call and then kept
	 * for the life of this node.
	 */
	private class TreeVDO implements VirtualDataObject {
		private String mSha1;
		private List<VirtualDataObject> mChildren;
		private VirtualDataObject mParent;
		private GitTree mTree;

		private TreeVDO(String sha1, VirtualDataObject parent) {
			mSha1 = sha1;
			mParent = parent;
		}

		@Override
		public List<VirtualDataObject> getChildren() throws FileSystemException {
			// Returns the same cached list instance on every later call, so any change a caller
			// makes to it changes what later calls see.
			if (mChildren != null) {
				return mChildren;
			}

			// A null sha1 yields a fresh empty list that is not cached, so this check runs again
			// on each call.
			if (mSha1 == null) {
				return new ArrayList<>(0);
			}

			// The tree is kept separately from the children; if getTree returns null, mTree stays
			// null and the lookup is retried on the next call.
			if (mTree == null) {
				mTree = mStorage.getTree(mSha1);
			}

			if (mTree == null) {
				return new ArrayList<>(0);
			}

			// Entries whose mode is neither DIRECTORY nor REGULAR_FILE are skipped, so the list
			// can hold fewer items than the tree has entries.
			mChildren = new ArrayList<>(mTree.getEntries().size());
			for (GitTree.GitTreeEntry t : mTree.getEntries()) {
				switch (t.getMode()) {
					case DIRECTORY:
						mChildren.add(new TreeVDO(t.getSha1(), this));
						break;
					case REGULAR_FILE:
						mChildren.add(new FileVDO(t.getSha1(), this));
						break;
				}
			}
			return mChildren;
		}

		@Override
		public VirtualDataObject getChild(String s) throws FileSystemException {
			// Matches on getId, which is the sha1, so s must be an object sha1; when two entries
			// share a sha1, the first in tree order is returned.
			for (VirtualDataObject vdo : getChildren()) {
				if (vdo.getId().equals(s)) {
					return vdo;
				}
			}
			return null;
		}

		public boolean hasChild(String s) throws FileSystemException {
			return getChild(s) != null;
		}

		@Override
		public String getId() {
			return mSha1;
		}

		@Override
		public boolean isContainer() throws FileSystemException {
			return true;
		}

		@Override
		public VFSURI getURI() throws FileSystemException {
			// The URI pairs the file system uid with the object sha1 alone, so the entry's path is
			// not part of it.
			return VFSURI.create(GitVFS.this.getUID(), mSha1);
		}

		@Override
		public VirtualDataObject getParent() throws FileSystemException {
			return mParent;
		}

		@Override
		public <E> boolean hasAbstraction(Class<E> eClass) {
			return false;
		}

		@Override
		public <E> E getAbstraction(Class<E> eClass) throws UnkownAbstractionException, FileSystemException {
			return null;
		}

		@Override
		public VirtualFileSystem getContext() {
			return GitVFS.this;
		}

		public boolean isDestroyed() {
			return false;
		}

		public void destroy() throws Exception {

		}
	}

	/**
	 * Leaf node for a regular file, addressed by its blob sha1; it has no children and serves as
	 * its own abstraction for local-file and stream access.
	 */
	private class FileVDO implements VirtualDataObject, OperationLocalFile, OperationStreamRead {
		private String mSha1;
		private VirtualDataObject mParent;

		private FileVDO(String sha1, VirtualDataObject parent) {
			mSha1 = sha1;
			mParent = parent;
		}

		@Override
		public List<VirtualDataObject> getChildren() throws FileSystemException {
			throw new FileSystemException("not supported on a file");
		}

		@Override
		public VirtualDataObject getChild(String s) throws FileSystemException {
			throw new FileSystemException("not supported on a file");
		}

		public boolean hasChild(String s) throws FileSystemException {
			throw new FileSystemException("not supported on a file");
		}

		@Override
		public String getId() {
			return mSha1;
		}

		@Override
		public boolean isContainer() throws FileSystemException {
			return false;
		}

		@Override
		public VFSURI getURI() throws FileSystemException {
			return VFSURI.create(GitVFS.this.getUID(), mSha1);
		}

		@Override
		public VirtualDataObject getParent() throws FileSystemException {
			return mParent;
		}

		@Override
		public <E> boolean hasAbstraction(Class<E> eClass) {
			// Only these two abstractions are reported; any other class gives false.
			if (eClass == OperationLocalFile.class) {
				return true;
			} else if (eClass == OperationStreamRead.class) {
				return true;
			}
			return false;
		}

		@Override
		public <E> E getAbstraction(Class<E> eClass) throws UnkownAbstractionException, FileSystemException {
			if (!hasAbstraction(eClass)) {
				throw new UnkownAbstractionException(this, eClass);
			}
			// The unchecked cast holds because the check above admits only interfaces this class
			// implements.
			return (E) this;
		}

		@Override
		public VirtualFileSystem getContext() {
			return GitVFS.this;
		}

		@Override
		public File getFile() {
			// The file is the storage's object file for the sha1, so two entries with the same
			// content resolve to the same file.
			return mStorage.getObjectFile(mSha1);
		}

		public String getAbsolutePath() {
			return getFile().getAbsolutePath();
		}

		public boolean isDestroyed() {
			return false;
		}

		public void destroy() throws Exception {

		}

		public InputStream readStream() throws IOException {
			// Opens a new stream on every call; the caller must close it.
			return new FileInputStream(getFile());
		}
	}


}
