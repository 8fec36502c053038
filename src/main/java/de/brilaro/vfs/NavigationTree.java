/*
 * Navigation over addresses of type T, apart from data objects: root, parent, children and folder
 * checks. AbsLocalFileSystem implements it over VFSURIs and checks the disk live on each call;
 * getParent must return null at the root.
 */
package de.brilaro.vfs;

import java.util.List;

/**
 * The structure of a file system over its addresses (e.g. VFSURIs).
 */
public interface NavigationTree<T> {
    T getChild(T parent, String childName) throws Exception, FileSystemException;

    boolean hasChild(T parent, String childName) throws Exception, FileSystemException;

    List<T> getChildren(T parent) throws Exception, FileSystemException;

    /**
     * null for the root
     */
    T getParent(T child) throws Exception, FileSystemException;

    boolean isContainer(T node) throws Exception, FileSystemException;

    T getRoot() throws Exception, FileSystemException;
}
