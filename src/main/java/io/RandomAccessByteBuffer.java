/*
 * Keeps a growable in-memory file in a ByteBuffer. The buffer's limit is the file length, and the
 * offset is a separate long, so the buffer's own position is never used. Reads and writes work on
 * duplicate() views placed at that offset. A write that ends past the limit, or truncate to a
 * larger size, goes through resize, which gets a bigger buffer from the reallocator and zeroes the
 * new bytes. Write and truncate set the changed flag, which callers can read and clear.
 */
package io;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A {@link RandomAccess} on a {@link ByteBuffer}, whose limit is the content length. When writing
 * past the limit, the {@link ByteBufferReallocator} provides a buffer of the needed size.
 */
public class RandomAccessByteBuffer extends AbsRandomAccess {

    /**
     * Provides a buffer holding the content of the given one, with its limit set to size; may
     * return the given buffer itself.
     */
    public interface ByteBufferReallocator {
        ByteBuffer realloc(ByteBuffer buffer, int size) throws IOException;
    }

    private final ByteBufferReallocator mReallocator;
    private ByteBuffer mBuffer;
    private long mPosition;
    private boolean mChanged;

    public RandomAccessByteBuffer(ByteBufferReallocator reallocator, ByteBuffer buffer) {
        mReallocator = reallocator;
        mBuffer = buffer;
    }

    /**
     * @return the content length (the buffer's limit)
     */
    public int getBufferSize() {
        return mBuffer.limit();
    }

    public boolean isChanged() {
        return mChanged;
    }

    public void setChangedFlag(boolean changed) {
        mChanged = changed;
    }

    /**
     * Sizes beyond int range fail before the reallocator is called. Zeroing starts at the old
     * limit, so bytes left beyond a limit lowered by truncate are cleared when the content grows
     * again. This needs the returned buffer's limit to reach size, as the reallocator interface
     * states.
     */
    private void resize(long size) throws IOException {
        if (size > Integer.MAX_VALUE) {
            throw new IOException("buffer too large: " + size);
        }
        int old = mBuffer.limit();
        mBuffer = mReallocator.realloc(mBuffer, (int) size);
        for (int i = old; i < size; i++) {
            mBuffer.put(i, (byte) 0);
        }
    }

    @Override
    public void truncate(long size) throws IOException {
        if (size < 0) {
            throw new IOException("negative size " + size);
        }
        if (size <= mBuffer.limit()) {
            mBuffer.limit((int) size);
        } else {
            resize(size);
        }
        mChanged = true;
    }

    @Override
    public long getPosition() {
        return mPosition;
    }

    @Override
    public void seek(long offset, Origin origin) throws IOException {
        long p;
        switch (origin) {
            case SEEK_SET:
                p = offset;
                break;
            case SEEK_CUR:
                p = mPosition + offset;
                break;
            case SEEK_END:
                // E.g. limit 10 and offset -3 give position 7.
                p = mBuffer.limit() + offset;
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(origin));
        }
        if (p < 0) {
            throw new IOException("invalid position " + p);
        }
        // Positions past the limit are allowed: reads there hit EOF, and a write grows the content
        // first.
        mPosition = p;
    }

    @Override
    public long length() {
        return mBuffer.limit();
    }

    @Override
    public void sync() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public byte readByte() throws IOException {
        if (mPosition >= mBuffer.limit()) {
            throw new EOFException();
        }
        return mBuffer.get((int) mPosition++);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        // The whole range is checked first, so a short read consumes nothing and leaves the
        // position unchanged.
        if (mPosition + len > mBuffer.limit()) {
            throw new EOFException();
        }
        // duplicate shares the content but has its own position, so mBuffer's position stays
        // untouched.
        ByteBuffer d = mBuffer.duplicate();
        d.position((int) mPosition);
        d.get(b, off, len);
        mPosition += len;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // E.g. limit 4, position 6 and len 2 give end 8; resize zeroes bytes 4 to 7, the write
        // covers 6 and 7, and 4 and 5 stay zero.
        long end = mPosition + len;
        if (end > mBuffer.limit()) {
            resize(end);
        }
        ByteBuffer d = mBuffer.duplicate();
        d.position((int) mPosition);
        d.put(b, off, len);
        mPosition = end;
        mChanged = true;
    }
}
