package de.brilaro.vfs;

/**
 * Writes the content of a file.
 */
public interface OperationStreamWrite {
    /**
     * The content is replaced when the stream is closed.
     */
    java.io.OutputStream writeStream() throws java.io.IOException;
}
