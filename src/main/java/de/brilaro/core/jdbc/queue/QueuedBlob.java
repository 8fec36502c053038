package de.brilaro.core.jdbc.queue;

import java.sql.Blob;

/**
 * A blob whose calls run on the {@link JDBCExecutor}'s thread.
 */
class QueuedBlob implements Blob {

    private final JDBCExecutor mExec;
    private final Blob mDelegate;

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

    @Override
    public java.io.InputStream getBinaryStream() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.io.InputStream>() {
            @Override
            public java.io.InputStream call() throws Exception {
                return mDelegate.getBinaryStream();
            }
        });
    }

    @Override
    public java.io.InputStream getBinaryStream(final long p0, final long p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.io.InputStream>() {
            @Override
            public java.io.InputStream call() throws Exception {
                return mDelegate.getBinaryStream(p0, p1);
            }
        });
    }

    @Override
    public byte[] getBytes(final long p0, final int p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return mDelegate.getBytes(p0, p1);
            }
        });
    }

    @Override
    public long length() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.length();
            }
        });
    }

    @Override
    public long position(final byte[] p0, final long p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.position(p0, p1);
            }
        });
    }

    @Override
    public long position(final java.sql.Blob p0, final long p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.position(p0, p1);
            }
        });
    }

    @Override
    public java.io.OutputStream setBinaryStream(final long p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.io.OutputStream>() {
            @Override
            public java.io.OutputStream call() throws Exception {
                return mDelegate.setBinaryStream(p0);
            }
        });
    }

    @Override
    public int setBytes(final long p0, final byte[] p1, final int p2, final int p3) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.setBytes(p0, p1, p2, p3);
            }
        });
    }

    @Override
    public int setBytes(final long p0, final byte[] p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.setBytes(p0, p1);
            }
        });
    }

    @Override
    public void truncate(final long p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.truncate(p0);
                return null;
            }
        });
    }

}
