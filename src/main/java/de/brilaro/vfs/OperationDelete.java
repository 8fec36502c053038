/*
 * Deletes a data object; a container goes with all its content.
 */
package de.brilaro.vfs;

/**
 * Deletes the object (a container with its content).
 */
public interface OperationDelete {
    void delete() throws FileSystemException;
}
