/*
 * Serves a fixed list of Android resources as a flat, read-only virtual file system: one root
 * container whose children are the list entries. A child URI holds the entry's type and id as two
 * path segments, e.g. type 1 and id 42 give "1" and "42". wrap parses these back and hands the
 * matching entry to a VDOResource. Both wrap and the navigation tree treat a URI without a first
 * path segment as the root. Copies made by VDOResource go into a per-UID folder under the app's
 * external cache, which the constructor creates and can empty first.
 */
package de.brilaro.android.vfsresources;

import android.content.Context;

import de.brilaro.core.collections.LazyImmutableAdapterList;
import de.brilaro.core.collections.ListAdapter;
import de.brilaro.core.io.UtilFile;
import de.brilaro.vfs.AbsDataFileSystem;
import de.brilaro.vfs.AbsDataObject;
import de.brilaro.vfs.EntityNotFoundException;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.NavigationTree;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.io.File;
import java.util.List;

public class VFSResources extends AbsDataFileSystem {
    /**
     * Used in every URI and in the cache folder name "vfs_android_resources".
     */
    public static final String UID = "android_resources";
    /**
     * Kept by reference, so later changes to the caller's list show up in listings and in wrap.
     */
    private List<Resource> mModel;
    private Context mContext;
    /**
     * Volatile so the unlocked first check in destroy sees a write made on another thread.
     */
    private volatile boolean mDestroyed;
    private File mCacheDir;

    public VFSResources(Context ctx, List<Resource> model, boolean clearCacheIfExists) {
        this.mModel = model;
        this.mContext = ctx;
        this.mCacheDir = new File(ctx.getExternalCacheDir(), "vfs_" + getUID());
        // Clearing drops copies from earlier runs. Otherwise VDOResource.getFile reuses them,
        // because it copies only when the file is missing.
        if (clearCacheIfExists) {
            UtilFile.delete(mCacheDir);
        }

        // Runs after a possible delete, so the folder exists once construction ends.
        UtilFile.mkDirs(mCacheDir);
    }

    @Override
    public VirtualDataObject wrap(VFSURI vfsuri) throws FileSystemException, EntityNotFoundException {
        if (vfsuri == null) {
            return null;
        }
        if (vfsuri.getPathSegment(0) == null) {
            return new VDORoot(this);
        } else {
            String typeS = vfsuri.getPathSegment(0);
            // Segment 0 is the type and segment 1 the id, the same order getChildren writes. A
            // non-numeric segment throws NumberFormatException, which is not caught here.
            int id = Integer.parseInt(vfsuri.getPathSegment(1));
            int type = Integer.parseInt(typeS);
            // The matching model entry is used so its ungzip flag is kept. A new Resource is built
            // from the URI alone only if no entry matches.
            Resource res = new Resource(id, type);
            // Linear scan in which the first match wins if the model holds duplicates.
            for (Resource r : mModel) {
                if (r.getId() == id && r.getType() == type) {
                    res = r;
                    break;
                }
            }
            // The type string becomes the object's name, so type 1 gives the name "1" whatever the
            // id.
            return new VDOResource(this, vfsuri, typeS, false, res);
        }
    }

    public File getCacheDir() {
        return mCacheDir;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    protected NavigationTree<VFSURI> createNavigationURI() {
        // Tree of depth one: a root and leaves.
        return new NavigationTree<VFSURI>() {

            @Override
            public VFSURI getChild(VFSURI parent, String childName) throws Exception, FileSystemException {
                // Lookup by name is refused for every parent, the root included; children are only
                // reached through getChildren.
                throw new FileSystemException("leaf cannot have a child");
            }

            @Override
            public boolean hasChild(VFSURI parent, String childName) throws Exception, FileSystemException {
                return getChild(parent, childName) != null;
            }

            @Override
            public List<VFSURI> getChildren(VFSURI parent) throws Exception, FileSystemException {
                if (parent.getPathSegment(0) == null) {
                    // Each URI is built when it is read, from the model's current entry at that
                    // index, and the size follows mModel.size().
                    return new LazyImmutableAdapterList<>(new ListAdapter<VFSURI>() {
                        @Override
                        public VFSURI get(int index) {
                            return VFSURI.create(getUID(), Integer.toString(mModel.get(index).getType()), Integer.toString(mModel.get(index).getId()));
                        }

                        @Override
                        public int getCount() {
                            return mModel.size();

                        }

                        @Override
                        public void close() {

                        }
                    });
                } else {
                    // Resource URIs are leaves.
                    throw new FileSystemException("cannot have children " + parent);
                }
            }

            @Override
            public VFSURI getParent(VFSURI child) throws Exception, FileSystemException {
                // Every resource sits directly under the single root container, which has no
                // parent.
                return child.getPathSegment(0) == null ? null : getRoot();
            }

            @Override
            public boolean isContainer(VFSURI vfsuri) throws Exception, FileSystemException {
                // Uses the same root test as wrap.
                return vfsuri.getPathSegment(0) == null;
            }

            @Override
            public VFSURI getRoot() throws Exception, FileSystemException {
                // Uses the same URI that VDORoot is created with.
                return VFSURI.create(getUID(), "/");

            }
        };
    }

    @Override
    public void destroy() throws Exception {
        // The quick check avoids locking once destroyed, and the check under the lock lets only
        // one caller set the flag. Destroying only sets the flag.
        if (mDestroyed) return;
        synchronized (this) {
            if (mDestroyed) return;
            mDestroyed = true;
        }
    }

    @Override
    public String getUID() {
        return UID;
    }

    /**
     * Mutable description of one model entry. ungzip starts false and changes only through its
     * setter, so an entry that wrap builds from a URI alone is never un-gzipped.
     */
    public static class Resource {
        /**
         * Type codes, written into URIs as decimal strings such as "0" and "1".
         */
        public static final int DRAWABLE_BITMAP = 0;
        public static final int RAW = 1;
        private int id;
        private int type;
        private boolean ungzip;

        public Resource(int id, int type) {
            this.id = id;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public boolean isUngzip() {
            return ungzip;
        }

        public void setUngzip(boolean ungzip) {
            this.ungzip = ungzip;
        }
    }

    /**
     * Root container with no abstractions: hasAbstraction is false for every class and
     * getAbstraction throws.
     */
    private class VDORoot extends AbsDataObject {

        protected VDORoot(AbsDataFileSystem abstractDataFileSystem) {
            super(abstractDataFileSystem, VFSURI.create(VFSResources.this.getUID(), "/"), "/", true);
        }

        @Override
        public <E> E getAbstraction(Class<E> tClass) {
            throw new UnkownAbstractionException(tClass, getClass());
        }

        @Override
        public <E> boolean hasAbstraction(Class<E> tClass) {

            return false;

        }


    }

}
