/*
 * Routes every call on a prepared statement to the JDBCExecutor's single worker thread, so the
 * underlying statement, like its connection, is touched only there, with one exception. Each
 * method captures its arguments in an anonymous Callable, submits it with executeSQL and blocks
 * until the delegate returns. Results come back exactly as the delegate produced them: primitives
 * are unboxed, and void calls return null. Two methods differ: getConnection answers from a stored
 * field without queuing, and cancel calls the delegate directly on the caller's thread. Setting
 * parameters, executing and reading results therefore reach the delegate in the order callers
 * submit them.
 */
package de.brilaro.core.jdbc.queue;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * A statement whose calls run on the {@link JDBCExecutor}'s thread.
 */
class QueuedPreparedStatement implements PreparedStatement {

    /**
     * Every queued call in this class is submitted to this executor and waits for it.
     */
    private final JDBCExecutor mExec;
    /**
     * The wrapper given to the constructor; getConnection returns it so callers keep going through
     * the queue instead of reaching the raw connection.
     */
    private final QueuedConnection mConnection;
    /**
     * The real statement; only the worker thread uses it, except in cancel.
     */
    private final PreparedStatement mDelegate;

    /**
     * Package-private; the three references are stored as given and never replaced.
     */
    QueuedPreparedStatement(JDBCExecutor exec, QueuedConnection connection, PreparedStatement delegate) {
        mExec = exec;
        mConnection = connection;
        mDelegate = delegate;
    }

    /**
     * Answered without the executor: it returns a stored field and never touches the delegate, so
     * it cannot wait behind a long-running statement.
     */
    @Override
    public Connection getConnection() {
        return mConnection;
    }

    /**
     * Adds the parameters set so far as one batch entry. Every setX call blocked until the worker
     * finished it, so all of them are applied before this runs.
     */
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

    /**
     * Queued like the other batch calls, so entries enter the batch in the order their calls
     * complete.
     */
    @Override
    public void addBatch(final java.lang.String sql) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.addBatch(sql);
                return null;
            }
        });
    }

    /**
     * Runs directly on the caller's thread. The worker is busy while a statement executes, so a
     * cancel queued behind that statement would run only after it had finished.
     */
    @Override
    public void cancel() throws java.sql.SQLException {
        mDelegate.cancel();
    }

    /**
     * Empties the delegate's batch on the worker; a later executeBatch sends only entries added
     * after this call.
     */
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

    /**
     * Parameter values otherwise stay in force across executions, so this is how to drop them all
     * at once before rebinding.
     */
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

    /**
     * Once this has run, getWarnings reports null until the delegate records a new warning.
     */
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

    /**
     * Waits behind any work already queued and then closes the delegate on the worker, so a
     * statement that is running finishes first.
     */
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

    /**
     * Asks the delegate to close itself once all its dependent result sets are closed. Those
     * result sets are returned unwrapped, so their close is not queued.
     */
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

    /**
     * Even quoting helpers go through the queue, so a call made during a long statement waits
     * until that statement ends.
     */
    @Override
    public java.lang.String enquoteIdentifier(final java.lang.String identifier, final boolean alwaysQuote) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.lang.String>() {
            @Override
            public java.lang.String call() throws Exception {
                return mDelegate.enquoteIdentifier(identifier, alwaysQuote);
            }
        });
    }

    /**
     * Nothing is cached in this wrapper, so each quoting call is another round trip to the worker
     * and back.
     */
    @Override
    public java.lang.String enquoteLiteral(final java.lang.String val) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.lang.String>() {
            @Override
            public java.lang.String call() throws Exception {
                return mDelegate.enquoteLiteral(val);
            }
        });
    }

    /**
     * Queued in the same way as enquoteLiteral, returning the delegate's national-character form
     * of val.
     */
    @Override
    public java.lang.String enquoteNCharLiteral(final java.lang.String val) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.lang.String>() {
            @Override
            public java.lang.String call() throws Exception {
                return mDelegate.enquoteNCharLiteral(val);
            }
        });
    }

    /**
     * Returns true when the first result is a result set; fetch it with getResultSet, or read the
     * count with getUpdateCount. Both of those are queued as well.
     */
    @Override
    public boolean execute() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.execute();
            }
        });
    }

    /**
     * The columnIndexes array is read by the delegate on the worker while the calling thread stays
     * blocked, so that thread cannot change it mid-call.
     */
    @Override
    public boolean execute(final java.lang.String sql, final int[] columnIndexes) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.execute(sql, columnIndexes);
            }
        });
    }

    /**
     * Same as the index form, but it names the generated-key columns; the keys are read afterwards
     * through getGeneratedKeys.
     */
    @Override
    public boolean execute(final java.lang.String sql, final java.lang.String[] columnNames) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.execute(sql, columnNames);
            }
        });
    }

    @Override
    public boolean execute(final java.lang.String sql, final int autoGeneratedKeys) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.execute(sql, autoGeneratedKeys);
            }
        });
    }

    /**
     * Runs the given SQL text rather than the prepared text. The boxed Boolean from the worker is
     * unboxed on return.
     */
    @Override
    public boolean execute(final java.lang.String sql) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.execute(sql);
            }
        });
    }

    /**
     * Sends every entry collected by addBatch in one worker call. The array holds one update count
     * per entry, so three addBatch calls give an array of length 3.
     */
    @Override
    public int[] executeBatch() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                return mDelegate.executeBatch();
            }
        });
    }

    /**
     * Same as executeBatch, but with long counts for entries whose update count may exceed
     * Integer.MAX_VALUE.
     */
    @Override
    public long[] executeLargeBatch() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                return mDelegate.executeLargeBatch();
            }
        });
    }

    /**
     * Returns the row count for the prepared SQL with its current parameters, as a Long that is
     * unboxed on return.
     */
    @Override
    public long executeLargeUpdate() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.executeLargeUpdate();
            }
        });
    }

    /**
     * Column indexes choose which generated keys the delegate keeps for a later getGeneratedKeys
     * call.
     */
    @Override
    public long executeLargeUpdate(final java.lang.String sql, final int[] columnIndexes) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.executeLargeUpdate(sql, columnIndexes);
            }
        });
    }

    /**
     * Like the index form, but it selects the generated-key columns by name.
     */
    @Override
    public long executeLargeUpdate(final java.lang.String sql, final java.lang.String[] columnNames) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.executeLargeUpdate(sql, columnNames);
            }
        });
    }

    /**
     * The key flag is forwarded unchanged; the long result covers counts above Integer.MAX_VALUE.
     */
    @Override
    public long executeLargeUpdate(final java.lang.String sql, final int autoGeneratedKeys) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.executeLargeUpdate(sql, autoGeneratedKeys);
            }
        });
    }

    /**
     * Runs plain SQL text instead of the prepared text, returning a long row count.
     */
    @Override
    public long executeLargeUpdate(final java.lang.String sql) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.executeLargeUpdate(sql);
            }
        });
    }

    /**
     * The result set is handed back unwrapped, so calls on it such as next run on the caller's
     * thread, outside the queue.
     */
    @Override
    public java.sql.ResultSet executeQuery() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSet>() {
            @Override
            public java.sql.ResultSet call() throws Exception {
                return mDelegate.executeQuery();
            }
        });
    }

    /**
     * Runs the given SQL text and returns the delegate's result set, also unwrapped.
     */
    @Override
    public java.sql.ResultSet executeQuery(final java.lang.String sql) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSet>() {
            @Override
            public java.sql.ResultSet call() throws Exception {
                return mDelegate.executeQuery(sql);
            }
        });
    }

    /**
     * Returns the row count for the current parameters; for example, an update that touches five
     * rows returns 5.
     */
    @Override
    public int executeUpdate() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.executeUpdate();
            }
        });
    }

    /**
     * The generated-key column indexes are forwarded as given; the int count is unboxed from the
     * worker's Integer.
     */
    @Override
    public int executeUpdate(final java.lang.String sql, final int[] columnIndexes) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.executeUpdate(sql, columnIndexes);
            }
        });
    }

    /**
     * The generated-key columns are chosen by name; otherwise this matches the index overload.
     */
    @Override
    public int executeUpdate(final java.lang.String sql, final java.lang.String[] columnNames) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.executeUpdate(sql, columnNames);
            }
        });
    }

    /**
     * The key flag is forwarded as given, and the count comes back as an int.
     */
    @Override
    public int executeUpdate(final java.lang.String sql, final int autoGeneratedKeys) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.executeUpdate(sql, autoGeneratedKeys);
            }
        });
    }

    /**
     * Executes plain SQL text and returns the number of affected rows.
     */
    @Override
    public int executeUpdate(final java.lang.String sql) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.executeUpdate(sql);
            }
        });
    }

    /**
     * Reads the delegate's current fetch direction on the worker, reflecting any earlier
     * setFetchDirection call.
     */
    @Override
    public int getFetchDirection() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getFetchDirection();
            }
        });
    }

    /**
     * Even simple getters are queued. No value is kept in this wrapper, so each read reflects the
     * delegate at the moment the worker runs it.
     */
    @Override
    public int getFetchSize() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getFetchSize();
            }
        });
    }

    /**
     * Meaningful only after an execution that asked for keys; the key result set is returned
     * unwrapped.
     */
    @Override
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSet>() {
            @Override
            public java.sql.ResultSet call() throws Exception {
                return mDelegate.getGeneratedKeys();
            }
        });
    }

    /**
     * Long form of getMaxRows; 0 means that no row limit is set.
     */
    @Override
    public long getLargeMaxRows() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.getLargeMaxRows();
            }
        });
    }

    /**
     * Count for the current result as a long, as positioned by execute and getMoreResults on the
     * same worker.
     */
    @Override
    public long getLargeUpdateCount() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mDelegate.getLargeUpdateCount();
            }
        });
    }

    /**
     * Byte limit per column value, as set by setMaxFieldSize; 0 means no limit.
     */
    @Override
    public int getMaxFieldSize() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getMaxFieldSize();
            }
        });
    }

    /**
     * Row cap that applies to result sets from this statement; 0 means no cap.
     */
    @Override
    public int getMaxRows() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getMaxRows();
            }
        });
    }

    /**
     * The metadata object is the delegate's own and is not routed through the executor afterwards.
     */
    @Override
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSetMetaData>() {
            @Override
            public java.sql.ResultSetMetaData call() throws Exception {
                return mDelegate.getMetaData();
            }
        });
    }

    /**
     * Moves the delegate to its next result. The order of getResultSet, getUpdateCount and
     * getMoreResults matters, and the queue keeps the order in which one thread makes these calls.
     */
    @Override
    public boolean getMoreResults() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.getMoreResults();
            }
        });
    }

    /**
     * current is passed straight through and tells the delegate what to do with the result sets it
     * leaves behind.
     */
    @Override
    public boolean getMoreResults(final int current) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.getMoreResults(current);
            }
        });
    }

    /**
     * Describes the placeholders of the prepared SQL; the returned object is not wrapped.
     */
    @Override
    public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ParameterMetaData>() {
            @Override
            public java.sql.ParameterMetaData call() throws Exception {
                return mDelegate.getParameterMetaData();
            }
        });
    }

    /**
     * Timeout in seconds as last set through setQueryTimeout; 0 means no limit.
     */
    @Override
    public int getQueryTimeout() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getQueryTimeout();
            }
        });
    }

    /**
     * Returns the current result set unwrapped, or whatever the delegate returns when the current
     * result is a count.
     */
    @Override
    public java.sql.ResultSet getResultSet() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.ResultSet>() {
            @Override
            public java.sql.ResultSet call() throws Exception {
                return mDelegate.getResultSet();
            }
        });
    }

    /**
     * The concurrency, holdability and type getters each make their own queued round trip and read
     * settings fixed when the statement was created.
     */
    @Override
    public int getResultSetConcurrency() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getResultSetConcurrency();
            }
        });
    }

    /**
     * Holdability tells whether the delegate's result sets stay open across commit; the value is
     * read from the delegate on each call.
     */
    @Override
    public int getResultSetHoldability() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getResultSetHoldability();
            }
        });
    }

    /**
     * Scroll type of the result sets this statement produces, read from the delegate on the
     * worker.
     */
    @Override
    public int getResultSetType() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getResultSetType();
            }
        });
    }

    /**
     * Count for the current result; it relies on execute and getMoreResults having positioned the
     * delegate earlier in the queue.
     */
    @Override
    public int getUpdateCount() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mDelegate.getUpdateCount();
            }
        });
    }

    /**
     * Returns the first warning in the delegate's chain; the chain itself is not wrapped.
     */
    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<java.sql.SQLWarning>() {
            @Override
            public java.sql.SQLWarning call() throws Exception {
                return mDelegate.getWarnings();
            }
        });
    }

    /**
     * Reports whether closeOnCompletion was set on the delegate.
     */
    @Override
    public boolean isCloseOnCompletion() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.isCloseOnCompletion();
            }
        });
    }

    /**
     * Queued too, so a close submitted earlier from any thread has completed before this is
     * answered.
     */
    @Override
    public boolean isClosed() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.isClosed();
            }
        });
    }

    /**
     * Poolable flag as last set through setPoolable on the delegate.
     */
    @Override
    public boolean isPoolable() throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.isPoolable();
            }
        });
    }

    /**
     * Asks the delegate whether the identifier needs no quoting; the answer comes back unboxed.
     */
    @Override
    public boolean isSimpleIdentifier(final java.lang.String identifier) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.isSimpleIdentifier(identifier);
            }
        });
    }

    /**
     * Asks the delegate, not this wrapper, so a true answer describes the real statement's types.
     */
    @Override
    public boolean isWrapperFor(final java.lang.Class<?> iface) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.isWrapperFor(iface);
            }
        });
    }

    /**
     * parameterIndex counts placeholders from 1, as JDBC defines; for example, the second ? in the
     * SQL text is index 2.
     */
    @Override
    public void setArray(final int parameterIndex, final java.sql.Array x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setArray(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The int and long length overloads forward to the matching delegate overload, so the delegate
     * sees the length type the caller chose.
     */
    @Override
    public void setAsciiStream(final int parameterIndex, final java.io.InputStream x, final int length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setAsciiStream(parameterIndex, x, length);
                return null;
            }
        });
    }

    /**
     * Long length form of the ASCII stream setter, forwarded unchanged.
     */
    @Override
    public void setAsciiStream(final int parameterIndex, final java.io.InputStream x, final long length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setAsciiStream(parameterIndex, x, length);
                return null;
            }
        });
    }

    /**
     * Without a length, the delegate reads the stream until it ends.
     */
    @Override
    public void setAsciiStream(final int parameterIndex, final java.io.InputStream x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setAsciiStream(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The BigDecimal reference is captured as given and bound on the worker.
     */
    @Override
    public void setBigDecimal(final int parameterIndex, final java.math.BigDecimal x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBigDecimal(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * Binds length bytes of the stream; the int overload is forwarded to the delegate's own int
     * overload.
     */
    @Override
    public void setBinaryStream(final int parameterIndex, final java.io.InputStream x, final int length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBinaryStream(parameterIndex, x, length);
                return null;
            }
        });
    }

    /**
     * Long length form, for streams longer than Integer.MAX_VALUE bytes.
     */
    @Override
    public void setBinaryStream(final int parameterIndex, final java.io.InputStream x, final long length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBinaryStream(parameterIndex, x, length);
                return null;
            }
        });
    }

    /**
     * Without a length, the delegate reads the stream to its end.
     */
    @Override
    public void setBinaryStream(final int parameterIndex, final java.io.InputStream x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBinaryStream(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * Binds length bytes of the stream as the blob value of the placeholder.
     */
    @Override
    public void setBlob(final int parameterIndex, final java.io.InputStream inputStream, final long length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBlob(parameterIndex, inputStream, length);
                return null;
            }
        });
    }

    /**
     * Stream form without a length; the delegate reads the stream to its end.
     */
    @Override
    public void setBlob(final int parameterIndex, final java.io.InputStream inputStream) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBlob(parameterIndex, inputStream);
                return null;
            }
        });
    }

    /**
     * The Blob object is passed as given, not unwrapped or copied.
     */
    @Override
    public void setBlob(final int parameterIndex, final java.sql.Blob x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBlob(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The primitive is captured by value, so the worker binds exactly what was passed in.
     */
    @Override
    public void setBoolean(final int parameterIndex, final boolean x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBoolean(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The byte is captured by value when the Callable is created.
     */
    @Override
    public void setByte(final int parameterIndex, final byte x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setByte(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * Only the array reference is captured, not a copy; the delegate reads it on the worker while
     * the caller is blocked.
     */
    @Override
    public void setBytes(final int parameterIndex, final byte[] x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setBytes(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The int and long overloads keep their own length type all the way to the delegate.
     */
    @Override
    public void setCharacterStream(final int parameterIndex, final java.io.Reader reader, final int length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setCharacterStream(parameterIndex, reader, length);
                return null;
            }
        });
    }

    /**
     * Long length form of the character stream setter.
     */
    @Override
    public void setCharacterStream(final int parameterIndex, final java.io.Reader reader, final long length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setCharacterStream(parameterIndex, reader, length);
                return null;
            }
        });
    }

    /**
     * Without a length, the delegate reads the reader until it ends.
     */
    @Override
    public void setCharacterStream(final int parameterIndex, final java.io.Reader reader) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setCharacterStream(parameterIndex, reader);
                return null;
            }
        });
    }

    /**
     * Binds length characters from the reader as a character large object.
     */
    @Override
    public void setClob(final int parameterIndex, final java.io.Reader reader, final long length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setClob(parameterIndex, reader, length);
                return null;
            }
        });
    }

    /**
     * Reader form without a length, read to its end by the delegate.
     */
    @Override
    public void setClob(final int parameterIndex, final java.io.Reader reader) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setClob(parameterIndex, reader);
                return null;
            }
        });
    }

    /**
     * The Clob object is forwarded as given.
     */
    @Override
    public void setClob(final int parameterIndex, final java.sql.Clob x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setClob(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The cursor name affects the result sets of later executions, which this queue orders after
     * this call.
     */
    @Override
    public void setCursorName(final java.lang.String name) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setCursorName(name);
                return null;
            }
        });
    }

    /**
     * The Calendar tells the delegate which time zone to use when building the DATE value; the
     * overload without it uses the delegate's default.
     */
    @Override
    public void setDate(final int parameterIndex, final java.sql.Date x, final java.util.Calendar cal) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setDate(parameterIndex, x, cal);
                return null;
            }
        });
    }

    /**
     * Uses the delegate's default time zone for the date.
     */
    @Override
    public void setDate(final int parameterIndex, final java.sql.Date x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setDate(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The primitive double is captured by value.
     */
    @Override
    public void setDouble(final int parameterIndex, final double x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setDouble(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * Affects how the delegate treats escape syntax in later executions.
     */
    @Override
    public void setEscapeProcessing(final boolean enable) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setEscapeProcessing(enable);
                return null;
            }
        });
    }

    /**
     * The direction is a hint to the delegate, which may ignore it.
     */
    @Override
    public void setFetchDirection(final int direction) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setFetchDirection(direction);
                return null;
            }
        });
    }

    /**
     * A hint for how many rows the delegate fetches at a time; for example, 100 asks for rows in
     * groups of 100.
     */
    @Override
    public void setFetchSize(final int rows) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setFetchSize(rows);
                return null;
            }
        });
    }

    /**
     * The primitive float is captured by value.
     */
    @Override
    public void setFloat(final int parameterIndex, final float x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setFloat(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * For example, setInt(1, 42) binds 42 to the first ? in the prepared SQL.
     */
    @Override
    public void setInt(final int parameterIndex, final int x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setInt(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * Long form of setMaxRows, for limits above Integer.MAX_VALUE; 0 means no limit.
     */
    @Override
    public void setLargeMaxRows(final long max) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setLargeMaxRows(max);
                return null;
            }
        });
    }

    /**
     * The primitive long is captured by value.
     */
    @Override
    public void setLong(final int parameterIndex, final long x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setLong(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * Byte limit per column value for the types the delegate applies it to; 0 means no limit.
     */
    @Override
    public void setMaxFieldSize(final int max) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setMaxFieldSize(max);
                return null;
            }
        });
    }

    /**
     * Caps the rows in any result set from this statement; for example, 10 drops rows past the
     * tenth, and 0 removes the cap.
     */
    @Override
    public void setMaxRows(final int max) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setMaxRows(max);
                return null;
            }
        });
    }

    /**
     * Binds length national characters from the reader.
     */
    @Override
    public void setNCharacterStream(final int parameterIndex, final java.io.Reader value, final long length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNCharacterStream(parameterIndex, value, length);
                return null;
            }
        });
    }

    /**
     * Reader form without a length, read to its end.
     */
    @Override
    public void setNCharacterStream(final int parameterIndex, final java.io.Reader value) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNCharacterStream(parameterIndex, value);
                return null;
            }
        });
    }

    /**
     * Binds length characters from the reader as an NCLOB.
     */
    @Override
    public void setNClob(final int parameterIndex, final java.io.Reader reader, final long length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNClob(parameterIndex, reader, length);
                return null;
            }
        });
    }

    /**
     * Reader form without a length, read to its end.
     */
    @Override
    public void setNClob(final int parameterIndex, final java.io.Reader reader) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNClob(parameterIndex, reader);
                return null;
            }
        });
    }

    /**
     * The NClob object is forwarded as given.
     */
    @Override
    public void setNClob(final int parameterIndex, final java.sql.NClob value) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNClob(parameterIndex, value);
                return null;
            }
        });
    }

    /**
     * Binds the string as national-character data on the worker.
     */
    @Override
    public void setNString(final int parameterIndex, final java.lang.String value) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNString(parameterIndex, value);
                return null;
            }
        });
    }

    /**
     * typeName is for user-defined and REF types; other types use the two-argument form.
     */
    @Override
    public void setNull(final int parameterIndex, final int sqlType, final java.lang.String typeName) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNull(parameterIndex, sqlType, typeName);
                return null;
            }
        });
    }

    /**
     * sqlType is a java.sql.Types code, forwarded unchanged.
     */
    @Override
    public void setNull(final int parameterIndex, final int sqlType) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setNull(parameterIndex, sqlType);
                return null;
            }
        });
    }

    /**
     * scaleOrLength is the number of digits after the decimal point for DECIMAL and NUMERIC
     * targets, or the length for streams and readers.
     */
    @Override
    public void setObject(final int parameterIndex, final java.lang.Object x, final int targetSqlType, final int scaleOrLength) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
                return null;
            }
        });
    }

    /**
     * The delegate converts x to the given SQL type code.
     */
    @Override
    public void setObject(final int parameterIndex, final java.lang.Object x, final int targetSqlType) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setObject(parameterIndex, x, targetSqlType);
                return null;
            }
        });
    }

    /**
     * SQLType form of the four-argument setObject.
     */
    @Override
    public void setObject(final int parameterIndex, final java.lang.Object x, final java.sql.SQLType targetSqlType, final int scaleOrLength) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
                return null;
            }
        });
    }

    /**
     * SQLType form without scale or length.
     */
    @Override
    public void setObject(final int parameterIndex, final java.lang.Object x, final java.sql.SQLType targetSqlType) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setObject(parameterIndex, x, targetSqlType);
                return null;
            }
        });
    }

    /**
     * The delegate chooses the SQL type from x's Java class.
     */
    @Override
    public void setObject(final int parameterIndex, final java.lang.Object x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setObject(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * Only a hint to the delegate about whether the statement should be pooled.
     */
    @Override
    public void setPoolable(final boolean poolable) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setPoolable(poolable);
                return null;
            }
        });
    }

    /**
     * Timeout in seconds for later executions; 0 means no limit.
     */
    @Override
    public void setQueryTimeout(final int seconds) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setQueryTimeout(seconds);
                return null;
            }
        });
    }

    /**
     * The Ref object is forwarded as given.
     */
    @Override
    public void setRef(final int parameterIndex, final java.sql.Ref x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setRef(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The RowId object is forwarded as given.
     */
    @Override
    public void setRowId(final int parameterIndex, final java.sql.RowId x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setRowId(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The SQLXML object is forwarded as given and read by the delegate on the worker.
     */
    @Override
    public void setSQLXML(final int parameterIndex, final java.sql.SQLXML xmlObject) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setSQLXML(parameterIndex, xmlObject);
                return null;
            }
        });
    }

    /**
     * The primitive short is captured by value.
     */
    @Override
    public void setShort(final int parameterIndex, final short x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setShort(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The string reference, including null, is forwarded as is; the delegate decides how to bind
     * it.
     */
    @Override
    public void setString(final int parameterIndex, final java.lang.String x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setString(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The Calendar supplies the time zone used to build the TIME value.
     */
    @Override
    public void setTime(final int parameterIndex, final java.sql.Time x, final java.util.Calendar cal) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setTime(parameterIndex, x, cal);
                return null;
            }
        });
    }

    /**
     * Uses the delegate's default time zone for the time.
     */
    @Override
    public void setTime(final int parameterIndex, final java.sql.Time x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setTime(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The Calendar supplies the time zone used to build the TIMESTAMP value.
     */
    @Override
    public void setTimestamp(final int parameterIndex, final java.sql.Timestamp x, final java.util.Calendar cal) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setTimestamp(parameterIndex, x, cal);
                return null;
            }
        });
    }

    /**
     * Uses the delegate's default time zone for the timestamp.
     */
    @Override
    public void setTimestamp(final int parameterIndex, final java.sql.Timestamp x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setTimestamp(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * The URL object is forwarded as given.
     */
    @Override
    public void setURL(final int parameterIndex, final java.net.URL x) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setURL(parameterIndex, x);
                return null;
            }
        });
    }

    /**
     * Forwarded like the other stream setters; length counts the bytes of the stream.
     */
    @Override
    public void setUnicodeStream(final int parameterIndex, final java.io.InputStream x, final int length) throws java.sql.SQLException {
        mExec.executeSQL(new java.util.concurrent.Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDelegate.setUnicodeStream(parameterIndex, x, length);
                return null;
            }
        });
    }

    /**
     * Returns what the delegate unwraps, so the object obtained lies outside the queue, and calls
     * on it run on the caller's thread.
     */
    @Override
    public <T> T unwrap(final java.lang.Class<T> iface) throws java.sql.SQLException {
        return mExec.executeSQL(new java.util.concurrent.Callable<T>() {
            @Override
            public T call() throws Exception {
                return mDelegate.unwrap(iface);
            }
        });
    }

}
