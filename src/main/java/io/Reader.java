package io;

import std.Result;

/**
 * A source of bytes that reports failures as results.
 */
public interface Reader {
    /**
     * Reads up to len bytes into b at off.
     *
     * @return the number of bytes read, -1 at the end
     */
    Result<Integer, IOErr.IOErrType> read(byte[] b, int off, int len);
}
