/*
 * Implements java.sql.Connection as a wrapper whose driver work is routed through a JDBCExecutor
 * rather than run directly on the caller. The statement, prepared statement and blob factories
 * build the driver object inside a Callable handed to executeSQL, then wrap it in a queued
 * counterpart that receives the same executor. Client info and validity calls instead use the
 * executor's execute with a JDBCFunction, which is given a Connection by the executor. Auto-commit
 * switches, commit, rollback and close become the executor's transaction start and end calls. Many
 * other operations throw NotYetImplementedException.
 */
package de.brilaro.core.jdbc.queue;

import de.brilaro.core.lang.NotYetImplementedException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * A connection which hands the JDBC requests to a {@link JDBCExecutor} instead of calling the driver directly.
 */
public class QueuedConnection implements Connection {
    private boolean virtuallyClosed;
    /**
     * Executor through which every driver call made after construction is routed; it is also
     * handed to each statement, prepared statement and blob this connection creates.
     */
    private JDBCExecutor mExec;
    /**
     * Driver connection used inside the Callables passed to executeSQL; calls made with execute
     * use the Connection the executor supplies to apply instead.
     */
    private Connection mDelegate;

    /**
     * We store the last autocommit invocation to detect any changes and start or end a transaction accordingly.
     */
    private boolean mLastAutocommit;

    /**
     * Reads the driver's auto-commit directly on the calling thread, not through the executor, so
     * that mLastAutocommit starts in step with the driver; a driver failure propagates as
     * SQLException and no instance is created.
     */
    QueuedConnection(JDBCExecutor exec, Connection conn) throws SQLException {
        mExec = exec;
        mDelegate = conn;
        mLastAutocommit = mDelegate.getAutoCommit();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public Statement createStatement() throws SQLException {
        check();
        // The driver statement is created inside the Callable so that the call runs under the
        // executor; the wrapper is given the executor and this connection rather than the driver
        // connection.
        return mExec.executeSQL(new Callable<Statement>() {
            @Override
            public Statement call() throws Exception {
                JDBCExecutor exec = mExec;
                Statement delegate = mDelegate.createStatement();
                return new QueuedStatement(exec, QueuedConnection.this, delegate);
            }
        });
    }

    @Override
    public PreparedStatement prepareStatement(final String sql) throws SQLException {
        check();
        // Same pattern as createStatement: the driver prepares sql inside the executor's Callable,
        // and the result is wrapped together with this executor and this connection.
        return mExec.executeSQL(new Callable<PreparedStatement>() {
            @Override
            public PreparedStatement call() throws Exception {
                JDBCExecutor exec = mExec;
                PreparedStatement delegate = mDelegate.prepareStatement(sql);
                return new QueuedPreparedStatement(exec, QueuedConnection.this, delegate);
            }
        });
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void setAutoCommit(final boolean autoCommit) throws SQLException {
        check();
        // The tracked value, not the driver, decides whether anything happens: calling with the
        // current value neither touches the transaction nor queues a driver call.
        if (mLastAutocommit == autoCommit) {
            //nothing to do, since the driver is already in that state
            return;
        }
        // Example: mLastAutocommit true and autoCommit false starts a transaction and then queues
        // setAutoCommit(false); false to true ends the transaction first and then queues
        // setAutoCommit(true). The field is updated before the executor call, so it holds the new
        // value even when that later call throws.
        if (mLastAutocommit) {
            //we are going from true to false, thus start a transaction
            mLastAutocommit = autoCommit;
            mExec.startTransaction();
        } else {
            mLastAutocommit = autoCommit;
            mExec.endTransaction();
        }
        // Queued after the transaction call, so the executor sees the transaction boundary before
        // the driver's auto-commit changes.
        mExec.executeSQL(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                mDelegate.setAutoCommit(autoCommit);
                return null;
            }
        });


    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        check();
        // Asks the driver through the executor instead of returning mLastAutocommit, so the result
        // is the driver's reported state.
        return mExec.executeSQL(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.getAutoCommit();
            }
        });
    }

    @Override
    public void commit() throws SQLException {
        check();
        // Issues no driver call of its own; it only ends the executor's transaction, the same call
        // setAutoCommit makes when switching from false to true.
        mExec.endTransaction();


    }

    /**
     * Ends the executor's transaction like commit, but rolls its work back instead of committing
     * it.
     */
    @Override
    public void rollback() throws SQLException {
        check();
        mExec.endTransaction(false);

    }

    @Override
    public void close() throws SQLException {
        // Closing only ends the executor's transaction, through the same call commit uses; the
        // driver connection in mDelegate is not closed here.
        mExec.endTransaction();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return false;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public String getCatalog() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        check();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void clearWarnings() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public int getHoldability() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        check();
        // Creates the prepared statement through the executor in the same way as the one-argument
        // overload, passing sql, resultSetType and resultSetConcurrency to the driver call.
        return mExec.executeSQL(new Callable<PreparedStatement>() {
            @Override
            public PreparedStatement call() throws Exception {
                JDBCExecutor exec = mExec;
                PreparedStatement delegate = mDelegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
                return new QueuedPreparedStatement(exec, QueuedConnection.this, delegate);
            }
        });
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException {
        check();
        return mExec.executeSQL(new Callable<PreparedStatement>() {
            @Override
            public PreparedStatement call() throws Exception {
                JDBCExecutor exec = mExec;
                PreparedStatement delegate = mDelegate.prepareStatement(sql, autoGeneratedKeys);
                return new QueuedPreparedStatement(exec, QueuedConnection.this, delegate);
            }
        });
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException {
        check();
        // Generated columns are named by their indexes here; the driver call and the wrapping
        // follow the same pattern as the other overloads.
        return mExec.executeSQL(new Callable<PreparedStatement>() {
            @Override
            public PreparedStatement call() throws Exception {
                JDBCExecutor exec = mExec;
                PreparedStatement delegate = mDelegate.prepareStatement(sql, columnIndexes);
                return new QueuedPreparedStatement(exec, QueuedConnection.this, delegate);
            }
        });
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final String columnNames[]) throws SQLException {
        check();
        // Same as the index-based overload, but the generated columns are named by column name.
        return mExec.executeSQL(new Callable<PreparedStatement>() {
            @Override
            public PreparedStatement call() throws Exception {
                JDBCExecutor exec = mExec;
                PreparedStatement delegate = mDelegate.prepareStatement(sql, columnNames);
                return new QueuedPreparedStatement(exec, QueuedConnection.this, delegate);
            }
        });

    }

    @Override
    public Clob createClob() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public Blob createBlob() throws SQLException {
        check();
        // The blob is created on the driver inside the executor and wrapped in a QueuedBlob, which
        // receives the executor but not this connection.
        return mExec.executeSQL(new Callable<Blob>() {
            @Override
            public Blob call() throws Exception {
                return new QueuedBlob(mExec, mDelegate.createBlob());
            }
        });
    }

    @Override
    public NClob createNClob() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public boolean isValid(final int timeout) throws SQLException {
        check();
        // Unlike the factories, this uses execute with a JDBCFunction, so the driver check runs on
        // whatever Connection the executor passes to apply; timeout is the JDBC value in seconds.
        return mExec.execute(new JDBCFunction<Connection, Boolean>() {
            @Override
            public Boolean apply(Connection conn) throws Exception {
                return conn.isValid(timeout);
            }
        });
    }

    @Override
    public void setClientInfo(final String name, final String value) throws SQLClientInfoException {
        check();
        // Forwards the name and value pair to the connection supplied by the executor; the
        // function returns null only to satisfy its Void result type.
        mExec.execute(new JDBCFunction<Connection, Void>() {
            @Override
            public Void apply(Connection conn) throws Exception {
                conn.setClientInfo(name, value);
                return null;
            }
        });
    }

    @Override
    public void setClientInfo(final Properties properties) throws SQLClientInfoException {
        check();
        // Same route as the single-name overload, but passes the whole Properties set in one
        // driver call.
        mExec.execute(new JDBCFunction<Connection, Void>() {
            @Override
            public Void apply(Connection conn) throws Exception {
                conn.setClientInfo(properties);
                return null;
            }
        });
    }

    @Override
    public String getClientInfo(final String name) throws SQLException {
        check();
        // Reads a single client info value from the executor-supplied connection and returns it
        // unchanged.
        return mExec.execute(new JDBCFunction<Connection, String>() {
            @Override
            public String apply(Connection conn) throws Exception {
                return conn.getClientInfo(name);
            }
        });
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        check();
        return mExec.execute(new JDBCFunction<Connection, Properties>() {
            @Override
            public Properties apply(Connection conn) throws Exception {
                return conn.getClientInfo();
            }
        });
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        throw new NotYetImplementedException();
    }

    @Override
    public String getSchema() throws SQLException {
        throw new NotYetImplementedException();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw new NotYetImplementedException();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new NotYetImplementedException();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new NotYetImplementedException();
    }

    /**
     * Called first by most public methods, which gives them one shared entry point before any
     * executor or driver work.
     */
    private void check() {
        // currently performs no check
    }
}
