/*
 * Keeps the content as the first mSize bytes of a byte array that grows on demand, with a position
 * that can go past the content. A write past the end zero-fills the gap, and reads there hit the
 * end. Every write and truncate sets the changed flag; only reconfigure and setChangedFlag clear
 * it. sync and close do nothing.
 */
package io;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * A {@link RandomAccess} on a growable byte array. The content is the first
 * {@link #getBufferSize()} bytes of {@link #getBuffer()}.
 */
public class RandomAccessArray extends AbsRandomAccess {
    private byte[] mBuffer;
    private int mSize;
    private int mPosition;
    /**
     * Set by every write and truncate; it lets a caller tell whether the content was touched since
     * the last reconfigure or setChangedFlag(false).
     */
    private boolean mChanged;

    public RandomAccessArray() {
        // Starts empty, with room for 256 bytes before the first growth.
        this(new byte[256], 0);
    }

    /**
     * Uses the given array as buffer, of which the first size bytes are the content.
     */
    public RandomAccessArray(byte[] buffer, int size) {
        // The array is stored as given, so the caller and this instance share its bytes until a
        // growth replaces it.
        mBuffer = buffer;
        mSize = size;
    }

    /**
     * Reuses this instance with another buffer.
     *
     * @param size   the content length in the buffer
     * @param offset the new position
     */
    public void reconfigure(byte[] buffer, int size, int offset) {
        mBuffer = buffer;
        mSize = size;
        // Replaces all state and clears the changed flag, so the instance starts over as unchanged
        // on the new buffer.
        mPosition = offset;
        mChanged = false;
    }

    /**
     * @return the backing array (may be longer than the content)
     */
    public byte[] getBuffer() {
        return mBuffer;
    }

    /**
     * @return the content length
     */
    public int getBufferSize() {
        return mSize;
    }

    public boolean isChanged() {
        return mChanged;
    }

    public void setChangedFlag(boolean changed) {
        mChanged = changed;
    }

    private void ensureCapacity(long needed) throws IOException {
        // Sizes are capped just below Integer.MAX_VALUE. Growth takes the larger of the need and
        // double plus 16, e.g. a 256-byte buffer needing 300 becomes 528.
        if (needed > Integer.MAX_VALUE - 8) {
            throw new IOException("array too large: " + needed);
        }
        if (needed > mBuffer.length) {
            long n = Math.max(needed, Math.min(Integer.MAX_VALUE - 8L, mBuffer.length * 2L + 16));
            mBuffer = Arrays.copyOf(mBuffer, (int) n);
        }
    }

    @Override
    public void truncate(long size) throws IOException {
        if (size < 0) {
            throw new IOException("negative size " + size);
        }
        ensureCapacity(size);
        if (size > mSize) {
            // Growing the content zero-fills the new bytes, since the buffer may hold old data
            // past mSize.
            Arrays.fill(mBuffer, mSize, (int) size, (byte) 0);
        }
        mSize = (int) size;
        // Shrinking pulls the position back inside the new content.
        mPosition = Math.min(mPosition, mSize);
        mChanged = true;
    }

    /**
     * Same as {@link #truncate(long)}.
     */
    public void setLength(long size) throws IOException {
        truncate(size);
    }

    @Override
    public long getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(long pos) throws IOException {
        seek(pos, Origin.SEEK_SET);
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
                p = mSize + offset;
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(origin));
        }
        // The position may go past mSize, up to the cap; reads there hit the end, and the next
        // write fills the gap with zeros.
        if (p < 0 || p > Integer.MAX_VALUE - 8) {
            throw new IOException("invalid position " + p);
        }
        mPosition = (int) p;
    }

    @Override
    public long length() {
        return mSize;
    }

    @Override
    public void sync() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        // When the position is past mSize this is negative, so the -1 end result covers that case
        // too.
        int n = Math.min(len, mSize - mPosition);
        if (n <= 0) {
            return -1;
        }
        System.arraycopy(mBuffer, mPosition, b, off, n);
        mPosition += n;
        return n;
    }

    @Override
    public byte readByte() throws IOException {
        if (mPosition >= mSize) {
            throw new EOFException();
        }
        return mBuffer[mPosition++];
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        if (len < 0 || off < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        // The long sum keeps position plus len from overflowing int before the comparison.
        if ((long) mPosition + len > mSize) {
            throw new EOFException();
        }
        System.arraycopy(mBuffer, mPosition, b, off, len);
        mPosition += len;
    }

    @Override
    public int skipBytes(int n) {
        // A negative n, or a position past the end, gives 0 and leaves the position as it is.
        int m = Math.max(0, Math.min(n, mSize - mPosition));
        mPosition += m;
        return m;
    }

    @Override
    public void write(int b) throws IOException {
        ensureCapacity(mPosition + 1L);
        // E.g. size 4, position 6: bytes 4 and 5 are zeroed, the byte goes to 6, and the size
        // becomes 7.
        if (mPosition > mSize) {
            Arrays.fill(mBuffer, mSize, mPosition, (byte) 0);
        }
        mBuffer[mPosition++] = (byte) b;
        mSize = Math.max(mSize, mPosition);
        mChanged = true;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len < 0 || off < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity((long) mPosition + len);
        // Same gap zero-filling as write(int), so the bytes between the old end and the position
        // always read as 0.
        if (mPosition > mSize) {
            Arrays.fill(mBuffer, mSize, mPosition, (byte) 0);
        }
        System.arraycopy(b, off, mBuffer, mPosition, len);
        mPosition += len;
        mSize = Math.max(mSize, mPosition);
        mChanged = true;
    }
}
