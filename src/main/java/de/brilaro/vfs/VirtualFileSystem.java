/*
 * Entry point of a virtual file system: hands out its root and turns URIs carrying its uid into
 * data objects.
 */
package de.brilaro.vfs;

/**
 * A tree of data objects addressed by VFSURIs with the file system's uid.
 */
public interface VirtualFileSystem {
    VirtualDataObject getRoot() throws FileSystemException;

    String getUID();

    /**
     * The data object of the uri; null for a null uri.
     */
    VirtualDataObject wrap(VFSURI uri) throws FileSystemException;

    void destroy() throws Exception;

    boolean isDestroyed();
}
