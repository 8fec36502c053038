/*
 * Unchecked FileSystemException raised when the user cancels a running operation.
 */
package de.brilaro.vfs;

/**
 * The user cancelled a running operation.
 */
public class CancelledByUserException extends FileSystemException {
    public CancelledByUserException(String message) {
        super(message);
    }
}
