/*
 * Read-only view of a zip archive. The constructor opens the archive, and parseZip walks every
 * entry once, building a map from path to entry node. It creates directory nodes for parents that
 * have no zip entry of their own and links each child to its parent. wrap resolves a URI carrying
 * this file system's uid by exact lookup in that map, with "/" as the root. Entry nodes offer only
 * stream reading and metadata, and their streams come from the shared ZipFile that destroy closes.
 */
package de.brilaro.vfs.filesystem;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class VFS_ZipFileReadOnly implements VirtualFileSystem {

	private ZipFile zip;
	private String uid;
	/**
	 * Filled once in the constructor. It is keyed both by the parent strings built in parseZip and
	 * by each node's URI path, and it holds "/" for the root.
	 */
	private Map<String, VDO_Entry> parentsChildren;
	private boolean destroyed;

	public VFS_ZipFileReadOnly(String uid, File zipFile) throws ZipException, IOException {
		this.zip = new ZipFile(zipFile);
		// The uid must be set before parseZip runs, because every VDO_Entry built there reads
		// getUID for its URI.
		this.uid = uid;

		parentsChildren = parseZip(zip);
	}

	@Override
	public VDO_Entry wrap(VFSURI uri) throws FileSystemException {
		if (uri == null) {
			return null;
		}

		// A URI of another uid is rejected. An unknown path throws rather than returning null;
		// only a null URI yields null.
		if (!uri.getUID().equals(uid)) {
			throw new FileSystemException("uri not supported: " + uri);
		}

		VDO_Entry virtualDataObject = parentsChildren.get(uri.getPath());
		if (virtualDataObject == null) {
			throw new FileSystemException("no entry for this uri " + uri);
		}

		return virtualDataObject;
	}

	@Override
	public void destroy() throws Exception {
		destroyed = true;
		zip.close();
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public VirtualDataObject getRoot() throws FileSystemException {
		// Works because parseZip guarantees a "/" key, or else fails in the constructor.
		return wrap(VFSURI.create(getUID(), "/"));
	}

	public String getUID() {
		return uid;
	}

	/**
	 * Strips at most one leading and one trailing slash, so "/a/b/" becomes "a/b". Null and
	 * one-character paths, such as "/", are returned unchanged.
	 */
	private static String removeSlashes(String path) {
		if (path == null || path.length() == 1) {
			return path;
		}

		int start = 0;

		if (path.charAt(0) == '/') {
			start = 1;
		}
		int end = path.length();

		if (path.charAt(path.length() - 1) == '/') {
			end--;
		}

		return path.substring(start, end);
	}

	private Map<String, VDO_Entry> parseZip(ZipFile zipFile) {
		Map<String, VDO_Entry> map = new HashMap<String, VDO_Entry>();
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();

			// Example: the entry "a/b/c.txt" gives the parent "a/b", stored as "/a/b"; the
			// top-level entry "x.txt" has no parent and gets "/".
			File f = new File(entry.getName());
			String parent = f.getParent();
			if (parent == null) {
				parent = "/";
			} else {
				if (parent.charAt(0) != '/') {
					parent = "/" + parent;
				}
			}

			VDO_Entry vdo_entry = new VDO_Entry(entry.getName(), entry.isDirectory());
			vdo_entry.entry = entry;

			VDO_Entry oneChild = vdo_entry;
			// Climbs from the entry towards the root, creating missing directory nodes and linking
			// each node into its parent. It stops at "/" or at a parent that already lists a child
			// with this id. For "a/b/c.txt" in an empty map it creates "/a/b" holding c.txt, then
			// "/a" holding b, then "/" holding a. A later "a/b/d.txt" stops after adding d.txt,
			// because "/a" already holds b.
			while (true) {
				// When an archive lists a directory entry such as "a/" after its contents, the
				// root already holds the earlier directory node "a", so that node is kept and the
				// new one is dropped.
				if (map.containsKey(parent) && map.get(parent).hasChild(oneChild.getId())) {
					// mhm, we got to an environment where our parent contains us, ok, we are finished then;
					break;
				} else {
					if (!map.containsKey(parent)) { // ok, parent has not yet been reached, fine, we add it
						map.put(parent, new VDO_Entry(parent, true));
					}

					VDO_Entry parentDO = map.get(parent);
					if (parentDO.hasChild(oneChild.id)) { // that's ok and correct
						parentDO.getChild(oneChild.id).parent = parentDO;
						break;
					} else {
						parentDO.children.add(oneChild);
						oneChild.parent = parentDO;
						// put only just added - previous ones should have been already added;
						map.put(oneChild.getURI().getPath(), oneChild);
					}

					if (parent.equals("/")) {
						break;
					}

					// ok, advance one phase
					oneChild = parentDO;
					// Moves one level up; a missing parent is treated as the root.
					File f2 = new File(parent);
					parent = f2.getParent();
					if (parent == null) {
						parent = "/";
					}
				}
			}
		}

		// The first entry's climb always creates "/", so only an archive without entries reaches
		// this.
		if (!map.containsKey("/")) {
			// mhm, see what, if we in the root case, are no parent but must be handled
			throw new NotYetImplementedException("implement the root to first-child-hierarchy builder");
		}

		return map;
	}

	/**
	 * in a read only fs, we only allow abstractions to read
	 */
	class VDO_Entry implements VirtualDataObject, OperationStreamRead, OperationMeta {

		/**
		 * Kept in the order in which the entries were first met while parsing.
		 */
		List<VDO_Entry> children = new ArrayList<VDO_Entry>();

		/**
		 * Null for the directory nodes that parseZip creates for parents.
		 */
		ZipEntry entry;

		VDO_Entry parent;
		boolean directory;
		String id;
		final VFSURI uri;

		/**
		 * The id is the last name segment. The root path "/" has an empty name, so its id becomes
		 * "/", and getParent uses that id to detect the root.
		 */
		public VDO_Entry(String pathString, boolean directory) {
			String path = removeSlashes(pathString);
			this.directory = directory;
			this.uri = VFSURI.create(getUID(), path);
			File f = new File(path);
			id = f.getName();
			if (id == null || id.length() == 0) {
				id = "/";
			}
		}

		@Override
		public List<VirtualDataObject> getChildren() throws FileSystemException {
			return Collections.unmodifiableList(children);
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public VFSURI getURI() throws FileSystemException {
			return uri;
		}

		@Override
		public boolean isContainer() throws FileSystemException {
			return directory;
		}

		@Override
		public VirtualDataObject getParent() throws FileSystemException {
			if (id.equals("/")) {
				return null;
			}

			// TODO: lazy initialization is not synchronized
			if (parent == null) {
				// parseZip already links every non-root node, so this lookup is only a fallback.
				parent = wrap(VFSURI.create(getUID(), new File(entry.getName()).getParent()));
			}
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
			return clazz == OperationStreamRead.class || clazz == OperationMeta.class;
		}

		@Override
		public VirtualFileSystem getContext() {
			return VFS_ZipFileReadOnly.this;
		}

		@Override
		public VDO_Entry getChild(String childId) throws FileSystemException {
			if (!isContainer()) {
				throw new FileSystemException("only a container may have children");
			}
			for (VDO_Entry o : children) {
				if (o.getId().equals(childId)) {
					return o;
				}
			}
			return null;
		}

		public boolean hasChild(String childId) throws FileSystemException {
			if (!isContainer()) {
				throw new FileSystemException("only a container may have children " + getURI());
			}

			for (VDO_Entry o : children) {
				if (o.getId().equals(childId)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public InputStream readStream() throws IOException {
			// Opened from the shared ZipFile, so this needs the file system not yet destroyed.
			return zip.getInputStream(entry);
		}

		// no child creation possible
		// no write support in read only

		@Override
		public long getLastModified() {
			// A zip entry stores a single time, so this and getCreatedAt report the same value.
			// Nodes without a zip entry report 0.
			if (entry != null) {
				return entry.getTime();
			}
			return 0;
		}

		@Override
		public long getCreatedAt() {
			if (entry != null) {
				return entry.getTime();
			}
			return 0;
		}

		@Override
		public long getBlobSize() throws FileSystemException {
			if (directory) {
				return 0;
			} else {
				// The uncompressed size from the entry, which ZipEntry reports as -1 when unknown.
				return entry.getSize();
			}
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
