/*
 * Writes a new zip archive sequentially while exposing it as a tree of data objects. Creating a
 * child writes its zip entry header straight into the single ZipOutputStream. A container entry is
 * closed at once as an empty directory entry, while a leaf stays the open entry until its stream
 * is closed or another child is created. openLeaf, shared by all nodes, tracks the one leaf that
 * may still be written, and only once. wrap walks the in-memory tree that createChild builds, and
 * destroy flushes, syncs and closes the file to finish the archive.
 */
package de.brilaro.vfs.filesystem;

import de.brilaro.core.io.DelegatedOutputStream;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A VFS which only allows to wrap and create streams on zip file leafs - no removal or write back (i.e. changes) are
 * allowed. Working on Zip files is not multi threaded itself, therefore it is up to you to enforce a single writer.
 */
public class VFS_ZipFileWriteOnly implements VirtualFileSystem {
	private final String uid;
	private final File file;
	private boolean destroyed;
	/**
	 * The one stream shared by every node; entries land in the archive in the order they are
	 * created.
	 */
	private final ZipOutputStream zout;
	private VDOEntry root;
	/**
	 * 0 means deflate without compression and 9 means maximum compression.
	 */
	private int level;
	private final FileOutputStream fout;
	/**
	 * The latest leaf created; creating a container resets it to null, and writeStream refuses any
	 * other node.
	 */
	private VDOEntry openLeaf;

	public VFS_ZipFileWriteOnly(String uid, File file, boolean uncompressed) throws FileNotFoundException {
		this.uid = uid;
		this.file = file;
		this.level = uncompressed ? 0 : 9;
		this.fout = new FileOutputStream(file);
		this.zout = new ZipOutputStream(fout);
		// The root has no parent and no zip entry of its own; its path and name are both "/".
		root = new VDOEntry(null, true, "/", "/");
		zout.setLevel(level);
	}

	/**
	 * Wrap will only return entries, which have been inserted so far. I.e. the root or just some children. Addressing
	 * child entries requires parents to exist. You should always use {@link VDOEntry#createChild(String, boolean)} and
	 * then work on the returned instance.
	 */
	@Override
	public VirtualDataObject wrap(VFSURI fileid) throws FileSystemException {
		if (fileid == null) {
			return null;
		}

		if (!fileid.getUID().equals(getUID())) {
			throw new FileSystemException("unsupported uri " + fileid);
		}

		VDOEntry current = root;
		// Descends one segment at a time, so "/a/b" resolves as root.getChild("a").getChild("b").
		// Passing through a leaf throws "not a container" from getChild.
		for (String seg : (List<String>) (List) fileid.getPathSegments()) {
			current = current.getChild(seg);
			if (current == null) {
				break;
			}
		}

		if (current == null) {
			throw new FileSystemException("not found " + fileid);
		}

		return current;
	}

	@Override
	public void destroy() throws Exception {
		destroyed = true;
		// ensure everything is written
		zout.flush();
		fout.flush();
		fout.getFD().sync();
		// Closing the ZipOutputStream writes the archive's central directory.
		zout.close();
		fout.close();
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public VirtualDataObject getRoot() throws FileSystemException {
		return root;
	}

	@Override
	public String getUID() {
		return uid;
	}

	private class VDOEntry implements VirtualDataObject, OperationCreate, OperationStreamWrite {
		private final boolean container;
		/**
		 * A TreeMap, so getChildren returns the children sorted by name, not in creation order; it
		 * is null for leaves.
		 */
		private Map<String, VDOEntry> children;
		private final VDOEntry parent;
		private boolean alreadyWritten;
		private final String path;
		private final String name;

		public VDOEntry(VDOEntry parent, boolean container, String path, String name) {
			this.container = container;
			this.parent = parent;
			this.path = path;
			this.name = name;
			if (container) {
				this.children = new TreeMap<>();
			}
		}

		@Override
		public List<VirtualDataObject> getChildren() throws FileSystemException {
			if (!container) {
				throw new FileSystemException("not a container");
			}
			return new ArrayList<>(children.values());
		}

		@Override
		public String getId() {
			return name;
		}

		@Override
		public VFSURI getURI() throws FileSystemException {
			// Built from the parent's path plus this node's own name.
			return VFSURI.create(getUID(), new String[]{path, name});
		}

		@Override
		public boolean isContainer() throws FileSystemException {
			return container;
		}

		@Override
		public VirtualDataObject getParent() throws FileSystemException {
			return parent;
		}

		@Override
		public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException, FileSystemException {
			if (!hasAbstraction(clazz)) {
				throw new UnkownAbstractionException(this, clazz);
			}
			return (E) this;
		}

		@Override
		public <E> boolean hasAbstraction(Class<E> clazz) {
			// A container offers only creation and a leaf offers only writing.
			if (container) {
				return clazz == OperationCreate.class;
			}

			return clazz == OperationStreamWrite.class;
		}

		@Override
		public VirtualFileSystem getContext() {
			return VFS_ZipFileWriteOnly.this;
		}

		@Override
		public VDOEntry getChild(String name) throws FileSystemException {
			if (!isContainer()) {
				throw new FileSystemException("not a container");
			}
			return children.get(name);
		}

		public boolean hasChild(String name) throws FileSystemException {
			return children.get(name) != null;
		}

		@Override
		public VirtualDataObject createChild(String name, boolean container) throws FileSystemException {
			if (!isContainer()) {
				throw new FileSystemException("not a container");
			}

			if (hasChild(name)) {
				throw new FileSystemException("child " + name + " already contained");
			}

			try {
				// A zip entry counts as a directory when its name ends in "/", so container paths
				// get a trailing slash.
				String childPath = VFSURI.create(getUID(), new String[]{getURI().getPath(), name}).getPath();
				if (container) {
					if (!childPath.endsWith("/")) {
						childPath += "/";
					}
				}
				ZipEntry e = new ZipEntry(childPath);

				e.setMethod(ZipEntry.DEFLATED);

				// putNextEntry closes any entry still open, which is why an earlier leaf can no
				// longer be written once a new child exists.
				zout.putNextEntry(e);
				if (container) {
					zout.closeEntry(); // mark as container
				}
				VDOEntry entry = new VDOEntry(this, container, getURI().getPath(), name);
				// Only the newest leaf stays writable. For example, after creating leaf A and then
				// leaf B, A.writeStream throws while B.writeStream works.
				openLeaf = container ? null : entry;
				children.put(name, entry);
				return entry;
			} catch (Exception e) {
				throw new FileSystemException("a not recoverable zip output exception", e);
			}
		}

		@Override
		public OutputStream writeStream() throws IOException {
			if (isContainer()) {
				throw new FileSystemException("can only write on a non-container");
			}
			if (alreadyWritten) {
				throw new IOException("already written data - cannot do it again");
			}
			if (openLeaf != this) {
				throw new IOException("zip entry was closed by a later entry - cannot write it anymore");
			}

			// Set before the stream is returned, so a second call fails even if the first stream
			// was never used.
			alreadyWritten = true;

			return new DelegatedOutputStream(zout) {

				@Override
				public void close() throws IOException {
					// Closes only the current zip entry and leaves the shared stream open for
					// later entries; the archive itself is finished in destroy.
					zout.closeEntry();
				}
			};
		}

		@Override
		public String toString() {
			return "VDOEntry [path=" + path + ", name=" + name + ", getURI()=" + getURI() + "]";
		}

		@Override
		public void destroy() throws Exception {
			// nothing to do
		}

		@Override
		public boolean isDestroyed() {
			return false;
		}
	}
}
