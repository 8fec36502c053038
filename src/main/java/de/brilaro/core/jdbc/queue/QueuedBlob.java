/*
 * Routes every Blob call to the shared JDBCExecutor, so the delegate is used only on its single
 * worker thread while the caller blocks until the result comes back. Each method captures its
 * final arguments in an anonymous Callable and submits it with executeSQL. Values come back as the
 * delegate produced them, boxed numbers are unboxed, and a SQLException from the delegate passes
 * through unchanged.
 */
package de.brilaro.core.jdbc.queue;

import java.sql.Blob;

/**
 * A blob whose calls run on the {@link JDBCExecutor}'s thread.
 */
class QueuedBlob implements Blob {

    private final JDBCExecutor mExec;
    private final Blob mDelegate;

    /**
     * Package-private, so only this package creates the wrapper; both references stay fixed for
     * its lifetime.
     */
    QueuedBlob(JDBCExecutor exec, Blob delegate) {
        mExec = exec;
        mDelegate = delegate;
    }

    @Override
    public void free() throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.free();
                return null;
            }
        });
    }

    /**
     * The stream is the delegate's own and is returned unwrapped, so reads from it run on the
     * caller's thread, outside the queue.
     */
    @Override
    public java.io.InputStream getBinaryStream() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.io.InputStream>() {
            @Override
            public java.io.InputStream call() throws Exception {
                return mDelegate.getBinaryStream();
            }
        });
    }

    /**
     * pos is 1-based, as JDBC numbers blob bytes; for example, pos 1 with length 4 covers the
     * first four bytes.
     */
    @Override
    public java.io.InputStream getBinaryStream(final long pos, final long length) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.io.InputStream>() {
            @Override
            public java.io.InputStream call() throws Exception {
                return mDelegate.getBinaryStream(pos, length);
            }
        });
    }

    @Override
    public byte[] getBytes(final long pos, final int length) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return mDelegate.getBytes(pos, length);
            }
        });
    }

    /**
     * The Long built on the worker is unboxed on return; it comes from a primitive, so it is never
     * null.
     */
    @Override
    public long length() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.length();
            }
        });
    }

    /**
     * start is 1-based like every offset here, and the found position is reported the same way, or
     * -1 when the pattern is absent.
     */
    @Override
    public long position(final byte[] pattern, final long start) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.position(pattern, start);
            }
        });
    }

    @Override
    public long position(final java.sql.Blob pattern, final long start) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.position(pattern, start);
            }
        });
    }

    /**
     * Like getBinaryStream, the returned stream is unwrapped, so writing to it is not queued.
     */
    @Override
    public java.io.OutputStream setBinaryStream(final long pos) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.io.OutputStream>() {
            @Override
            public java.io.OutputStream call() throws Exception {
                return mDelegate.setBinaryStream(pos);
            }
        });
    }

    /**
     * Writes len bytes of bytes, starting at offset, into the blob at pos; for example, offset 2
     * and len 3 take bytes[2] through bytes[4]. The number of bytes written is returned.
     */
    @Override
    public int setBytes(final long pos, final byte[] bytes, final int offset, final int len) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.setBytes(pos, bytes, offset, len);
            }
        });
    }

    @Override
    public int setBytes(final long pos, final byte[] bytes) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.setBytes(pos, bytes);
            }
        });
    }

    @Override
    public void truncate(final long len) throws java.sql.SQLException {
        // Callable needs a return value even for void work, hence the null; the result of
        // executeSQL is discarded.
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.truncate(len);
                return null;
            }
        });
    }

}
