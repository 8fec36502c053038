package com.brilaro.wdg.bitmap;

import de.brilaro.jkvc.jdbc.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import std.concurrent.TaskContext;

class InternalHelper {
    private InternalHelper() {
    }

    /// progressStream wraps the given InputStream and notifies the TaskContext with the current
    /// read progress using the TaskContext#publishProgress method. Note, that this requires
    /// that the stream delivers the size by means of available before being converted to a bitmap.
    /// If the TaskContext is interrupted, an InterruptedIOException will be thrown.
    static InputStream progressStream(TaskContext<Float> ctx, InputStream in) {
        return new CountingInputStream(in) {
            @Override
            public int read() throws IOException {
                // A cancelled task is checked before each read, so cancellation takes effect at
                // the next read call rather than mid-read.
                if (ctx != null && ctx.isInterrupted()) {
                    throw new InterruptedIOException("task has been cancelled");
                }
                try {
                    return super.read();
                } finally {
                    // Progress is published even when the read throws; with available() of 0 the
                    // division yields Infinity or NaN rather than an exception.
                    if (ctx != null)
                        ctx.publishProgress(getByteCount() / (float) available());
                }


            }

            @Override
            public int read(byte[] b) throws IOException {
                // Same cancellation check as the single byte read, repeated because each overload
                // reaches the stream on its own.
                if (ctx != null && ctx.isInterrupted()) {
                    throw new InterruptedIOException("task has been cancelled");
                }
                try {
                    return super.read(b);
                } finally {
                    if (ctx != null)
                        ctx.publishProgress(getByteCount() / (float) available());
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Overload with offset and length; same cancellation and progress rules as the
                // other two reads.
                if (ctx != null && ctx.isInterrupted()) {
                    throw new InterruptedIOException("task has been cancelled");
                }
                try {
                    return super.read(b, off, len);
                } finally {
                    if (ctx != null)
                        ctx.publishProgress(getByteCount() / (float) available());
                }
            }
        };
    }
}
