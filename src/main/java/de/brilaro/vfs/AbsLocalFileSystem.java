/*
 * Maps the local disk into the virtual file system by using a VFSURI's path directly as an
 * absolute file path. wrap turns a URI into a LocalFSDataObject, and the navigation tree answers
 * root, parent and child questions straight from java.io.File. Every answer rereads the disk and
 * nothing is cached, so existence and folder status can change between calls. Subclasses change
 * the order of listings through sortFiles and the kind of object returned through
 * createDataObject. Destruction only sets a flag that isDestroyed reports.
 */
package de.brilaro.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The local file system: the path of a VFSURI is the absolute file path ("/" is the file system
 * root).
 */
public abstract class AbsLocalFileSystem extends AbsDataFileSystem {

    /**
     * Volatile so a destroy on one thread is seen by isDestroyed on others; it is only a flag and
     * blocks no further use.
     */
    private volatile boolean mDestroyed;

    /**
     * The uid is ignored, so the caller must already have checked that the URI belongs to this
     * file system; the root URI "/" gives new File("/").
     */
    public static File toFile(VFSURI uri) {
        return new File(uri.getPath());
    }

    /**
     * The absolute path gives relative files a full path; VFSURI.create splits it on "/" and drops
     * empty segments, so "/home/a/" becomes the path "/home/a".
     */
    public VFSURI toURI(File file) {
        return VFSURI.create(getUID(), file.getAbsolutePath());
    }

    /**
     * Order of listed children; none by default.
     */
    protected void sortFiles(File[] files) {
    }

    /**
     * The data object of a file; subclasses return their own kinds.
     */
    protected LocalFSDataObject createDataObject(File file, VFSURI uri, String name, boolean validate) {
        // With validate set, the constructor throws EntityNotFoundException for a path that does
        // not exist.
        return new LocalFSDataObject(this, file, uri, name, validate);
    }

    @Override
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
        if (uri == null) {
            return null;
        }
        // A URI of another file system is rejected rather than read as a local path.
        if (!getUID().equals(uri.getUID())) {
            throw new FileSystemException("uri not supported: " + uri);
        }
        File file = toFile(uri);
        // new File("/").getName() is empty, so the root gets the name "/"; any other file gets its
        // last path segment.
        String name = file.getName().isEmpty() ? "/" : file.getName();
        // validate is true, so wrapping the URI of a missing file throws instead of returning an
        // object for a file yet to be written.
        return createDataObject(file, uri, name, true);
    }

    @Override
    protected NavigationTree<VFSURI> createNavigationURI() {
        return new NavigationTree<VFSURI>() {
            @Override
            public VFSURI getChild(VFSURI parent, String childName) {
                File child = new File(toFile(parent), childName);
                // Unlike hasChild, a missing child is an error here, not a false result.
                if (!child.exists()) {
                    throw new EntityNotFoundException("no such file: " + child);
                }
                return toURI(child);
            }

            @Override
            public boolean hasChild(VFSURI parent, String childName) {
                return new File(toFile(parent), childName).exists();
            }

            @Override
            public List<VFSURI> getChildren(VFSURI parent) {
                // listFiles returns null when the parent is no directory or cannot be read; that
                // case yields an empty list, not an error.
                File[] files = toFile(parent).listFiles();
                List<VFSURI> result = new ArrayList<>();
                if (files != null) {
                    // The array is sorted in place before URIs are built, so the list follows the
                    // subclass's order; the default keeps the order listFiles gave.
                    sortFiles(files);
                    for (File f : files) {
                        result.add(toURI(f));
                    }
                }
                return result;
            }

            @Override
            public VFSURI getParent(VFSURI child) {
                // getParentFile of "/" is null, so the root has no parent, as
                // NavigationTree.getParent requires.
                File parent = toFile(child).getParentFile();
                return parent == null ? null : toURI(parent);
            }

            @Override
            public boolean isContainer(VFSURI node) {
                return toFile(node).isDirectory();
            }

            @Override
            public VFSURI getRoot() {
                // The root is always "/", whatever the platform's roots are.
                return VFSURI.create(getUID(), "/");
            }
        };
    }

    @Override
    public void destroy() throws Exception {
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * A local file or folder.
     */
    protected class LocalFSDataObject extends AbsDataObject implements OperationLocalFile, OperationStreamRead, OperationStreamWrite,
            OperationDelete, OperationCreate, OperationMeta {

        private final File mFile;

        /**
         * @param validate when set, a missing file is an EntityNotFoundException
         */
        protected LocalFSDataObject(AbsDataFileSystem fileSystem, File file, VFSURI uri, String name, boolean validate) {
            // Folder status is taken once here, while hasAbstraction checks the disk again on
            // every call.
            super(fileSystem, uri, name, file.isDirectory());
            if (validate && !file.exists()) {
                throw new EntityNotFoundException("no such file: " + file);
            }
            mFile = file;
        }

        @Override
        public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException {
            if (!hasAbstraction(clazz)) {
                throw new UnkownAbstractionException(this, clazz);
            }
            // The unchecked cast holds because hasAbstraction only admits interfaces this class
            // implements.
            return (E) this;
        }

        /**
         * Files offer their meta data, folders the creation of children.
         */
        @Override
        public <E> boolean hasAbstraction(Class<E> clazz) {
            // Checked live: a missing path is neither file nor folder, so it offers neither meta
            // data nor creation.
            if (clazz == OperationMeta.class) {
                return mFile.isFile();
            }
            if (clazz == OperationCreate.class) {
                return mFile.isDirectory();
            }
            // These four are offered whether or not the path exists.
            return clazz == OperationLocalFile.class || clazz == OperationStreamRead.class
                    || clazz == OperationStreamWrite.class || clazz == OperationDelete.class;
        }

        @Override
        public File getFile() {
            return mFile;
        }

        @Override
        public String getAbsolutePath() {
            return mFile.getAbsolutePath();
        }

        @Override
        public InputStream readStream() throws IOException {
            return new FileInputStream(mFile);
        }

        @Override
        public OutputStream writeStream() throws IOException {
            File parent = mFile.getParentFile();
            // Missing parent folders are made first so a new path deep below can be written; if
            // they still don't exist, opening the FileOutputStream throws.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // FileOutputStream opens for overwrite and truncates an existing file at once.
            return new FileOutputStream(mFile);
        }

        @Override
        public void delete() throws FileSystemException {
            // Success is judged by existence afterwards, because deleteRecursive ignores the
            // results of File.delete.
            deleteRecursive(mFile);
            if (mFile.exists()) {
                throw new FileSystemException("unable to delete " + mFile);
            }
        }

        private void deleteRecursive(File f) {
            // listFiles is null for plain files, which ends the recursion; children go first
            // because a non-empty folder cannot be deleted.
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursive(c);
                }
            }
            f.delete();
        }

        /**
         * A container is created as a folder, a file as an empty file.
         */
        @Override
        public VirtualDataObject createChild(String name, boolean container) throws FileSystemException {
            File child = new File(mFile, name);
            try {
                if (container) {
                    // An existing folder counts as success, so creating a folder twice is allowed;
                    // mkdirs also creates missing parents.
                    if (!child.isDirectory() && !child.mkdirs()) {
                        throw new FileSystemException("unable to create folder " + child);
                    }
                } else if (!child.exists() && !child.createNewFile()) {
                    throw new FileSystemException("unable to create file " + child);
                }
            } catch (IOException e) {
                // The IOException of createNewFile is wrapped so callers only ever see the
                // unchecked FileSystemException.
                throw new FileSystemException("unable to create " + child, e);
            }
            // Built through createDataObject so subclasses return their own kind; validate checks
            // once more that the entry exists.
            return createDataObject(child, toURI(child), name, true);
        }

        @Override
        public long getBlobSize() throws FileSystemException {
            // File.length returns 0 for a missing file, so this never fails.
            return mFile.length();
        }

        @Override
        public long getLastModified() {
            // File.lastModified returns 0 for a missing file.
            return mFile.lastModified();
        }

        /**
         * Local files keep no creation time; the modification time stands in for it.
         */
        @Override
        public long getCreatedAt() {
            return mFile.lastModified();
        }
    }
}
