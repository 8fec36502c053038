/*
 * Reports a file's size and its modification and creation times.
 */
package de.brilaro.vfs;

/**
 * Size and times of a file.
 */
public interface OperationMeta {
    long getBlobSize() throws FileSystemException;

    long getLastModified();

    long getCreatedAt();
}
