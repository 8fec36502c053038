package de.brilaro.core.jdbc.queue;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * A statement whose calls run on the {@link JDBCExecutor}'s thread.
 */
class QueuedPreparedStatement implements PreparedStatement {

    private final JDBCExecutor mExec;
    private final QueuedConnection mConnection;
    private final PreparedStatement mDelegate;

    QueuedPreparedStatement(JDBCExecutor exec, QueuedConnection connection, PreparedStatement delegate) {
        mExec = exec;
        mConnection = connection;
        mDelegate = delegate;
    }

    @Override
    public Connection getConnection() {
        return mConnection;
    }

    @Override
    public void addBatch() throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.addBatch();
                return null;
            }
        });
    }

    @Override
    public void addBatch(final java.lang.String p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.addBatch(p0);
                return null;
            }
        });
    }

    @Override
    public void cancel() throws java.sql.SQLException {
        mDelegate.cancel();
    }

    @Override
    public void clearBatch() throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.clearBatch();
                return null;
            }
        });
    }

    @Override
    public void clearParameters() throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.clearParameters();
                return null;
            }
        });
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.clearWarnings();
                return null;
            }
        });
    }

    @Override
    public void close() throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.close();
                return null;
            }
        });
    }

    @Override
    public void closeOnCompletion() throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.closeOnCompletion();
                return null;
            }
        });
    }

    @Override
    public java.lang.String enquoteIdentifier(final java.lang.String p0, final boolean p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.lang.String>() {
            @Override
            public java.lang.String call() throws Exception {
                return mDelegate.enquoteIdentifier(p0, p1);
            }
        });
    }

    @Override
    public java.lang.String enquoteLiteral(final java.lang.String p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.lang.String>() {
            @Override
            public java.lang.String call() throws Exception {
                return mDelegate.enquoteLiteral(p0);
            }
        });
    }

    @Override
    public java.lang.String enquoteNCharLiteral(final java.lang.String p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.lang.String>() {
            @Override
            public java.lang.String call() throws Exception {
                return mDelegate.enquoteNCharLiteral(p0);
            }
        });
    }

    @Override
    public boolean execute() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.execute();
            }
        });
    }

    @Override
    public boolean execute(final java.lang.String p0, final int[] p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.execute(p0, p1);
            }
        });
    }

    @Override
    public boolean execute(final java.lang.String p0, final java.lang.String[] p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.execute(p0, p1);
            }
        });
    }

    @Override
    public boolean execute(final java.lang.String p0, final int p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.execute(p0, p1);
            }
        });
    }

    @Override
    public boolean execute(final java.lang.String p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.execute(p0);
            }
        });
    }

    @Override
    public int[] executeBatch() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return mDelegate.executeBatch();
            }
        });
    }

    @Override
    public long[] executeLargeBatch() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                return mDelegate.executeLargeBatch();
            }
        });
    }

    @Override
    public long executeLargeUpdate() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.executeLargeUpdate();
            }
        });
    }

    @Override
    public long executeLargeUpdate(final java.lang.String p0, final int[] p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.executeLargeUpdate(p0, p1);
            }
        });
    }

    @Override
    public long executeLargeUpdate(final java.lang.String p0, final java.lang.String[] p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.executeLargeUpdate(p0, p1);
            }
        });
    }

    @Override
    public long executeLargeUpdate(final java.lang.String p0, final int p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.executeLargeUpdate(p0, p1);
            }
        });
    }

    @Override
    public long executeLargeUpdate(final java.lang.String p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.executeLargeUpdate(p0);
            }
        });
    }

    @Override
    public java.sql.ResultSet executeQuery() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSet>() {
            @Override
            public java.sql.ResultSet call() throws Exception {
                return mDelegate.executeQuery();
            }
        });
    }

    @Override
    public java.sql.ResultSet executeQuery(final java.lang.String p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSet>() {
            @Override
            public java.sql.ResultSet call() throws Exception {
                return mDelegate.executeQuery(p0);
            }
        });
    }

    @Override
    public int executeUpdate() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.executeUpdate();
            }
        });
    }

    @Override
    public int executeUpdate(final java.lang.String p0, final int[] p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.executeUpdate(p0, p1);
            }
        });
    }

    @Override
    public int executeUpdate(final java.lang.String p0, final java.lang.String[] p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.executeUpdate(p0, p1);
            }
        });
    }

    @Override
    public int executeUpdate(final java.lang.String p0, final int p1) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.executeUpdate(p0, p1);
            }
        });
    }

    @Override
    public int executeUpdate(final java.lang.String p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.executeUpdate(p0);
            }
        });
    }

    @Override
    public int getFetchDirection() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getFetchDirection();
            }
        });
    }

    @Override
    public int getFetchSize() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getFetchSize();
            }
        });
    }

    @Override
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSet>() {
            @Override
            public java.sql.ResultSet call() throws Exception {
                return mDelegate.getGeneratedKeys();
            }
        });
    }

    @Override
    public long getLargeMaxRows() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.getLargeMaxRows();
            }
        });
    }

    @Override
    public long getLargeUpdateCount() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.getLargeUpdateCount();
            }
        });
    }

    @Override
    public int getMaxFieldSize() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getMaxFieldSize();
            }
        });
    }

    @Override
    public int getMaxRows() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getMaxRows();
            }
        });
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSetMetaData>() {
            @Override
            public java.sql.ResultSetMetaData call() throws Exception {
                return mDelegate.getMetaData();
            }
        });
    }

    @Override
    public boolean getMoreResults() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.getMoreResults();
            }
        });
    }

    @Override
    public boolean getMoreResults(final int p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.getMoreResults(p0);
            }
        });
    }

    @Override
    public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ParameterMetaData>() {
            @Override
            public java.sql.ParameterMetaData call() throws Exception {
                return mDelegate.getParameterMetaData();
            }
        });
    }

    @Override
    public int getQueryTimeout() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getQueryTimeout();
            }
        });
    }

    @Override
    public java.sql.ResultSet getResultSet() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSet>() {
            @Override
            public java.sql.ResultSet call() throws Exception {
                return mDelegate.getResultSet();
            }
        });
    }

    @Override
    public int getResultSetConcurrency() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getResultSetConcurrency();
            }
        });
    }

    @Override
    public int getResultSetHoldability() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getResultSetHoldability();
            }
        });
    }

    @Override
    public int getResultSetType() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getResultSetType();
            }
        });
    }

    @Override
    public int getUpdateCount() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getUpdateCount();
            }
        });
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.SQLWarning>() {
            @Override
            public java.sql.SQLWarning call() throws Exception {
                return mDelegate.getWarnings();
            }
        });
    }

    @Override
    public boolean isCloseOnCompletion() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.isCloseOnCompletion();
            }
        });
    }

    @Override
    public boolean isClosed() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.isClosed();
            }
        });
    }

    @Override
    public boolean isPoolable() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.isPoolable();
            }
        });
    }

    @Override
    public boolean isSimpleIdentifier(final java.lang.String p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.isSimpleIdentifier(p0);
            }
        });
    }

    @Override
    public boolean isWrapperFor(final java.lang.Class<?> p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.isWrapperFor(p0);
            }
        });
    }

    @Override
    public void setArray(final int p0, final java.sql.Array p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setArray(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setAsciiStream(final int p0, final java.io.InputStream p1, final int p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setAsciiStream(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setAsciiStream(final int p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setAsciiStream(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setAsciiStream(final int p0, final java.io.InputStream p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setAsciiStream(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setBigDecimal(final int p0, final java.math.BigDecimal p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBigDecimal(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setBinaryStream(final int p0, final java.io.InputStream p1, final int p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBinaryStream(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setBinaryStream(final int p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBinaryStream(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setBinaryStream(final int p0, final java.io.InputStream p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBinaryStream(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setBlob(final int p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBlob(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setBlob(final int p0, final java.io.InputStream p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBlob(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setBlob(final int p0, final java.sql.Blob p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBlob(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setBoolean(final int p0, final boolean p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBoolean(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setByte(final int p0, final byte p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setByte(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setBytes(final int p0, final byte[] p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBytes(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setCharacterStream(final int p0, final java.io.Reader p1, final int p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setCharacterStream(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setCharacterStream(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setCharacterStream(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setCharacterStream(final int p0, final java.io.Reader p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setCharacterStream(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setClob(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setClob(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setClob(final int p0, final java.io.Reader p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setClob(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setClob(final int p0, final java.sql.Clob p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setClob(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setCursorName(final java.lang.String p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setCursorName(p0);
                return null;
            }
        });
    }

    @Override
    public void setDate(final int p0, final java.sql.Date p1, final java.util.Calendar p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setDate(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setDate(final int p0, final java.sql.Date p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setDate(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setDouble(final int p0, final double p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setDouble(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setEscapeProcessing(final boolean p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setEscapeProcessing(p0);
                return null;
            }
        });
    }

    @Override
    public void setFetchDirection(final int p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setFetchDirection(p0);
                return null;
            }
        });
    }

    @Override
    public void setFetchSize(final int p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setFetchSize(p0);
                return null;
            }
        });
    }

    @Override
    public void setFloat(final int p0, final float p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setFloat(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setInt(final int p0, final int p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setInt(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setLargeMaxRows(final long p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setLargeMaxRows(p0);
                return null;
            }
        });
    }

    @Override
    public void setLong(final int p0, final long p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setLong(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setMaxFieldSize(final int p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setMaxFieldSize(p0);
                return null;
            }
        });
    }

    @Override
    public void setMaxRows(final int p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setMaxRows(p0);
                return null;
            }
        });
    }

    @Override
    public void setNCharacterStream(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNCharacterStream(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setNCharacterStream(final int p0, final java.io.Reader p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNCharacterStream(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setNClob(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNClob(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setNClob(final int p0, final java.io.Reader p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNClob(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setNClob(final int p0, final java.sql.NClob p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNClob(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setNString(final int p0, final java.lang.String p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNString(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setNull(final int p0, final int p1, final java.lang.String p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNull(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setNull(final int p0, final int p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNull(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setObject(final int p0, final java.lang.Object p1, final int p2, final int p3) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setObject(p0, p1, p2, p3);
                return null;
            }
        });
    }

    @Override
    public void setObject(final int p0, final java.lang.Object p1, final int p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setObject(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setObject(final int p0, final java.lang.Object p1, final java.sql.SQLType p2, final int p3) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setObject(p0, p1, p2, p3);
                return null;
            }
        });
    }

    @Override
    public void setObject(final int p0, final java.lang.Object p1, final java.sql.SQLType p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setObject(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setObject(final int p0, final java.lang.Object p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setObject(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setPoolable(final boolean p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setPoolable(p0);
                return null;
            }
        });
    }

    @Override
    public void setQueryTimeout(final int p0) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setQueryTimeout(p0);
                return null;
            }
        });
    }

    @Override
    public void setRef(final int p0, final java.sql.Ref p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setRef(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setRowId(final int p0, final java.sql.RowId p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setRowId(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setSQLXML(final int p0, final java.sql.SQLXML p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setSQLXML(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setShort(final int p0, final short p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setShort(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setString(final int p0, final java.lang.String p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setString(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setTime(final int p0, final java.sql.Time p1, final java.util.Calendar p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setTime(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setTime(final int p0, final java.sql.Time p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setTime(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setTimestamp(final int p0, final java.sql.Timestamp p1, final java.util.Calendar p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setTimestamp(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public void setTimestamp(final int p0, final java.sql.Timestamp p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setTimestamp(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setURL(final int p0, final java.net.URL p1) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setURL(p0, p1);
                return null;
            }
        });
    }

    @Override
    public void setUnicodeStream(final int p0, final java.io.InputStream p1, final int p2) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setUnicodeStream(p0, p1, p2);
                return null;
            }
        });
    }

    @Override
    public <T> T unwrap(final java.lang.Class<T> p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<T>() {
            @Override
            public T call() throws Exception {
                return mDelegate.unwrap(p0);
            }
        });
    }

}
