/*
 * FileSystemException raised when a URI or child name matches no entry.
 */
package de.brilaro.vfs;

/**
 * The uri names no entry.
 */
public class EntityNotFoundException extends FileSystemException {
    public EntityNotFoundException(String message) {
        super(message);
    }
}
