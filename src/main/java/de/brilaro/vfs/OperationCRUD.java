package de.brilaro.vfs;

/**
 * Marker: the object can be created, read, updated and deleted.
 */
public interface OperationCRUD {
}
