package io;

import java.util.Arrays;

import std.None;
import std.Result;

/**
 * A {@link Writer} collecting the bytes in memory.
 */
public class ByteArrayWriter implements Writer {
    private byte[] mBuf = new byte[256];
    private int mSize;

    @Override
    public Result<None, IOErr.IOErrType> write(byte[] b, int off, int len) {
        if (mSize + len > mBuf.length) {
            mBuf = Arrays.copyOf(mBuf, Math.max(mSize + len, mBuf.length * 2));
        }
        System.arraycopy(b, off, mBuf, mSize, len);
        mSize += len;
        return Result.none();
    }

    /**
     * @return a copy of the bytes written so far
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(mBuf, mSize);
    }
}
