/*
 * Opens an input stream over a file's content; the caller closes it.
 */
package de.brilaro.vfs;

/**
 * Reads the content of a file.
 */
public interface OperationStreamRead {
    java.io.InputStream readStream() throws java.io.IOException;
}
