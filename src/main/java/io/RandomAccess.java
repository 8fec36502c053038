package io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Random read/write access to a sequence of bytes (a file or a buffer), with a current position.
 */
public interface RandomAccess extends DataInput, DataOutput, Closeable {

    /**
     * Reference point of {@link #seek(long, Origin)}.
     */
    enum Origin {
        /** from the start */
        SEEK_SET,
        /** from the current position */
        SEEK_CUR,
        /** from the end */
        SEEK_END
    }

    /**
     * Sets the length to the given size, cutting off or zero-extending the content.
     */
    void truncate(long size) throws IOException;

    long getPosition() throws IOException;

    void setPosition(long pos) throws IOException;

    /**
     * Moves the position by offset relative to origin.
     */
    void seek(long offset, Origin origin) throws IOException;

    /**
     * Makes written data durable.
     */
    void sync() throws IOException;

    /**
     * @return the length of the content
     */
    long length() throws IOException;

    /**
     * Reads up to len bytes.
     *
     * @return the number of bytes read, -1 at the end
     */
    int read(byte[] b, int off, int len) throws IOException;
}
