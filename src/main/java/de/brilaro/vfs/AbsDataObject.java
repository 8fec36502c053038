/*
 * Base data object that stores its file system, URI, name and container flag. It answers every
 * navigation question by asking the file system's navigation tree with its own URI and wrapping
 * the URIs returned. Failures from the tree or from wrapping reach callers as FileSystemException.
 */
package de.brilaro.vfs;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the data objects of an AbsDataFileSystem: children and parent come from the file
 * system's navigation tree, and are wrapped by the file system.
 */
public abstract class AbsDataObject implements VirtualDataObject {

    private final AbsDataFileSystem mFileSystem;
    private final VFSURI mURI;
    private final String mName;
    private final boolean mContainer;
    private boolean mDestroyed;

    protected AbsDataObject(AbsDataFileSystem fileSystem, VFSURI uri, String name, boolean container) {
        mFileSystem = fileSystem;
        mURI = uri;
        mName = name;
        mContainer = container;
    }

    /**
     * Keeps a FileSystemException as it is, so it is not nested inside another, and wraps anything
     * else.
     */
    private static FileSystemException wrapErr(Exception e) {
        return e instanceof FileSystemException ? (FileSystemException) e : new FileSystemException(e);
    }

    @Override
    public List<VirtualDataObject> getChildren() throws FileSystemException {
        // Checked before the tree is touched, so a leaf fails with its URI in the message.
        if (!isContainer()) {
            throw new FileSystemException("not a container: " + mURI);
        }
        try {
            List<VirtualDataObject> result = new ArrayList<>();
            // A fresh list is built on each call, in the tree's order, with each child wrapped by
            // the file system.
            for (VFSURI child : mFileSystem.getNavigationURI().getChildren(mURI)) {
                result.add(mFileSystem.wrap(child));
            }
            return result;
        } catch (Exception e) {
            throw wrapErr(e);
        }
    }

    @Override
    public VirtualDataObject getChild(String id) throws FileSystemException {
        try {
            // What happens for an unknown id is decided by the tree and by wrap. Any exception
            // comes back as FileSystemException.
            return mFileSystem.wrap(mFileSystem.getNavigationURI().getChild(mURI, id));
        } catch (Exception e) {
            throw wrapErr(e);
        }
    }

    @Override
    public boolean hasChild(String id) throws FileSystemException {
        try {
            return mFileSystem.getNavigationURI().hasChild(mURI, id);
        } catch (Exception e) {
            throw wrapErr(e);
        }
    }

    @Override
    public VirtualFileSystem getContext() {
        return mFileSystem;
    }

    @Override
    public String getId() {
        // The id is the name given at construction, not a part of the URI.
        return mName;
    }

    @Override
    public VirtualDataObject getParent() throws FileSystemException {
        try {
            return mFileSystem.wrap(mFileSystem.getNavigationURI().getParent(mURI));
        } catch (Exception e) {
            throw wrapErr(e);
        }
    }

    @Override
    public VFSURI getURI() throws FileSystemException {
        return mURI;
    }

    @Override
    public boolean isContainer() throws FileSystemException {
        return mContainer;
    }

    @Override
    public void destroy() throws Exception {
        // Only sets the flag; nothing else is released.
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mURI + "}";
    }
}
