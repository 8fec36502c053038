/*
 * Unchecked base exception of the virtual file system, so operations fail without checked throws
 * clauses; subclasses mark cancellation, missing entries and unknown abstractions.
 */
package de.brilaro.vfs;

/**
 * Failure of a virtual file system operation (unchecked).
 */
public class FileSystemException extends RuntimeException {
    public FileSystemException(String message) {
        super(message);
    }

    public FileSystemException(Throwable cause) {
        super(cause);
    }

    public FileSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
