/*
 * Base file system whose tree of VFSURIs is built once, on first use, by the subclass. getRoot
 * turns the tree's root into a data object through the file system's wrap.
 */
package de.brilaro.vfs;

/**
 * Base of file systems whose structure is given by a NavigationTree over VFSURIs; data objects
 * (AbsDataObject) navigate through it.
 */
public abstract class AbsDataFileSystem implements VirtualFileSystem {

    private NavigationTree<VFSURI> mNavigation;

    protected abstract NavigationTree<VFSURI> createNavigationURI();

    /**
     * Synchronized so that concurrent first calls create the tree only once. A null result is
     * created again on the next call.
     */
    public synchronized NavigationTree<VFSURI> getNavigationURI() {
        if (mNavigation == null) {
            mNavigation = createNavigationURI();
        }
        return mNavigation;
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        try {
            return wrap(getNavigationURI().getRoot());
        } catch (FileSystemException e) {
            throw e;
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }
}
