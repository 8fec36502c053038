/*
 * A wrapper stream forwards every write, flush and close to the stream it is given, and also
 * records the total number of bytes a transfer is expected to carry. Subclasses override the write
 * methods to count or observe bytes, and equality, hash and text are those of the wrapped stream.
 */
package de.brilaro.vfs.scaff;

import de.brilaro.core.io.ExpectedBytesConsumer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This output stream should write to the service.
 */
@Deprecated
public abstract class ServiceOutputStream extends OutputStream implements ExpectedBytesConsumer {

    protected OutputStream out;
    /**
     * Minus one stands for an unknown total; a progress fraction computed against it turns
     * negative.
     */
    private long mExpectedBytes = -1;

    public ServiceOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public long getExpectedTotalBytes()
    {
        return mExpectedBytes;
    }

    @Override
    public void setExpectedTotalBytes(long numBytes)
    {
        this.mExpectedBytes = numBytes;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is decided by the wrapped stream, so a wrapper compared with its own delegate
        // reports true.
        return out.equals(obj);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public int hashCode() {
        return out.hashCode();
    }

    @Override
    public String toString() {
        return out.toString();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Forwarding the whole range at once avoids OutputStream's default of writing one byte at
        // a time.
        out.write(b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    public OutputStream getDelegate()
    {
        return out;
    }
}
