package de.brilaro.core.jdbc.queue;

import java.sql.Connection;
import java.sql.Statement;

/**
 * A statement whose calls run on the {@link JDBCExecutor}'s thread.
 */
class QueuedStatement implements Statement {

    private final JDBCExecutor mExec;
    private final QueuedConnection mConnection;
    private final Statement mDelegate;

    QueuedStatement(JDBCExecutor exec, QueuedConnection connection, Statement delegate) {
        mExec = exec;
        mConnection = connection;
        mDelegate = delegate;
    }

    @Override
    public Connection getConnection() {
        return mConnection;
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
    public java.sql.ResultSet executeQuery(final java.lang.String p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSet>() {
            @Override
            public java.sql.ResultSet call() throws Exception {
                return mDelegate.executeQuery(p0);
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
    public <T> T unwrap(final java.lang.Class<T> p0) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<T>() {
            @Override
            public T call() throws Exception {
                return mDelegate.unwrap(p0);
            }
        });
    }

}
