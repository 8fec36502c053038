package de.brilaro.vfs;

/**
 * Reloads an object.
 */
public interface AbstractionRefresh {
    /**
     * The object read again from its source.
     */
    VirtualDataObject refresh() throws FileSystemException;
}
