/*
 * Common contract of files and containers in every virtual file system. Callers test
 * hasAbstraction before getAbstraction, which otherwise throws UnkownAbstractionException, and
 * move through the tree by child ids and getParent.
 */
package de.brilaro.vfs;

import java.util.List;

/**
 * A file or container of a virtual file system. What it can do is asked for by abstraction
 * (Operation* and Abstraction* interfaces).
 */
public interface VirtualDataObject {
    <E> boolean hasAbstraction(Class<E> abstraction);

    /**
     * @throws UnkownAbstractionException if hasAbstraction is false
     */
    <E> E getAbstraction(Class<E> abstraction) throws UnkownAbstractionException, FileSystemException;

    List<VirtualDataObject> getChildren() throws FileSystemException;

    /**
     * The id is a child's name as its getId returns it.
     */
    VirtualDataObject getChild(String id) throws FileSystemException;

    boolean hasChild(String id) throws FileSystemException;

    VirtualFileSystem getContext();

    /**
     * the name of the object within its parent
     */
    String getId();

    /**
     * null for the root
     */
    VirtualDataObject getParent() throws FileSystemException;

    VFSURI getURI() throws FileSystemException;

    boolean isContainer() throws FileSystemException;

    void destroy() throws Exception;

    boolean isDestroyed();
}
