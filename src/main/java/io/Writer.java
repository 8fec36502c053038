package io;

import std.None;
import std.Result;

/**
 * A sink of bytes that reports failures as results.
 */
public interface Writer {
    /**
     * Writes len bytes of b from off.
     */
    Result<None, IOErr.IOErrType> write(byte[] b, int off, int len);
}
