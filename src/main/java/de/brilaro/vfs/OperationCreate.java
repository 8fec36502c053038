/*
 * Lets a container create a child file or folder by name.
 */
package de.brilaro.vfs;

/**
 * Creates files and containers in a container.
 */
public interface OperationCreate {
    VirtualDataObject createChild(String name, boolean container) throws FileSystemException;
}
