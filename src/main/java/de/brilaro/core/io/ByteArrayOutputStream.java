/*
 * Byte collector that exposes its buffer and fill level without the copy that toByteArray makes.
 */
package de.brilaro.core.io;

/**
 * A {@link java.io.ByteArrayOutputStream} which gives access to its buffer without copying.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

    public ByteArrayOutputStream() {
        super();
    }

    public ByteArrayOutputStream(int size) {
        // A negative initial size becomes 0 instead of throwing.
        super(Math.max(size, 0));
    }

    /**
     * The internal buffer; only the first {@link #getSize()} bytes are valid.
     */
    public synchronized byte[] getBackingBuffer() {
        // Later writes may replace this array, so only the reference returned by the latest call
        // reflects current contents.
        return buf;
    }

    public synchronized int getSize() {
        return count;
    }
}
