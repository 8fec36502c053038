/*
 * Wraps a real JDBC connection taken from ConnectionPoolSimple so that a caller's close() gives it
 * back to that pool instead of ending it. Every other Connection method forwards straight to the
 * wrapped connection and returns its result unchanged. close() is the only place that touches the
 * pool. It marks this wrapper closed first. A connection left in manual-commit mode is then reset
 * by rolling back and restoring auto-commit, and finally the real connection is passed to
 * returnObject.
 */
package de.brilaro.core.jdbc.simplepool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pooled connection: every call goes to the real connection, except {@link #close()}, which hands the real
 * connection back to the pool (once).
 */
class ConnectionDelegate implements Connection {

    /**
     * Pool that receives the real connection in close(); it is used nowhere else in this class.
     */
    private final ConnectionPoolSimple mPool;
    /**
     * The real connection: every forwarded call goes here, and it is the object handed back to the
     * pool, never this wrapper.
     */
    private final Connection mDelegate;
    /**
     * Set by the first close() and never cleared, so a wrapper is single-use; it is read and
     * written only inside the synchronized close() and isClosed().
     */
    private boolean mClosed;

    /**
     * Package-private, so only code in this package creates wrappers; neither argument is checked
     * for null here, so a null shows up only on the first call that uses it.
     */
    ConnectionDelegate(ConnectionPoolSimple pool, Connection delegate) {
        mPool = pool;
        mDelegate = delegate;
    }

    @Override
    public synchronized void close() throws SQLException {
        // The flag makes close() idempotent: a second call, even one made after the first threw,
        // finds mClosed set and does nothing, so this wrapper never hands the connection back
        // twice.
        if (!mClosed) {
            // Setting the flag before any reset work means the wrapper counts as closed even when
            // the reset below throws.
            mClosed = true;
            try {
                // Only a connection in manual-commit mode can carry an unfinished transaction. For
                // example, a caller that turned auto-commit off, ran two updates and closed
                // without commit() has both updates discarded by this rollback. Auto-commit is
                // then switched back on, so the next borrower starts in the default mode.
                // Connections already in auto-commit skip both calls.
                if (!mDelegate.getAutoCommit()) {
                    mDelegate.rollback();
                    mDelegate.setAutoCommit(true);
                }
            } catch (SQLException e) {
                // a connection that could not be reset is closed, so the pool does not reuse it
                mDelegate.close();
                // The original reset error reaches the caller after the real connection is closed,
                // but the finally block below runs before it propagates.
                throw e;
            } finally {
                // Runs on success and failure alike, so the pool always gets the real connection
                // back, including one just closed in the catch block; what returnObject does with
                // it is decided by the pool.
                mPool.returnObject(mDelegate);
            }
        }
    }

    @Override
    public synchronized boolean isClosed() throws SQLException {
        // Reports closed as soon as this wrapper has been closed, even though the real connection
        // may still be open in the pool; before that it reflects the real connection's own state.
        return mClosed || mDelegate.isClosed();
    }

    @Override
    public void abort(final java.util.concurrent.Executor executor) throws java.sql.SQLException {
        // Forwards directly without setting mClosed or telling the pool, so after abort only a
        // later close() of this wrapper hands the real connection back.
        mDelegate.abort(executor);
    }

    /**
     * From here on every method forwards without looking at mClosed, so calls made after close()
     * still reach the real connection.
     */
    @Override
    public void beginRequest() throws java.sql.SQLException {
        mDelegate.beginRequest();
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {
        mDelegate.clearWarnings();
    }

    @Override
    public void commit() throws java.sql.SQLException {
        mDelegate.commit();
    }

    @Override
    public java.sql.Array createArrayOf(final java.lang.String typeName, final java.lang.Object[] elements) throws java.sql.SQLException {
        return mDelegate.createArrayOf(typeName, elements);
    }

    @Override
    public java.sql.Blob createBlob() throws java.sql.SQLException {
        return mDelegate.createBlob();
    }

    @Override
    public java.sql.Clob createClob() throws java.sql.SQLException {
        return mDelegate.createClob();
    }

    @Override
    public java.sql.NClob createNClob() throws java.sql.SQLException {
        return mDelegate.createNClob();
    }

    @Override
    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
        return mDelegate.createSQLXML();
    }

    @Override
    public java.sql.Statement createStatement() throws java.sql.SQLException {
        // Statements come from the real connection and are not tracked here, so close() does not
        // close them.
        return mDelegate.createStatement();
    }

    @Override
    public java.sql.Statement createStatement(final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws java.sql.SQLException {
        return mDelegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.Statement createStatement(final int resultSetType, final int resultSetConcurrency) throws java.sql.SQLException {
        return mDelegate.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.Struct createStruct(final java.lang.String typeName, final java.lang.Object[] attributes) throws java.sql.SQLException {
        return mDelegate.createStruct(typeName, attributes);
    }

    @Override
    public void endRequest() throws java.sql.SQLException {
        mDelegate.endRequest();
    }

    @Override
    public boolean getAutoCommit() throws java.sql.SQLException {
        return mDelegate.getAutoCommit();
    }

    @Override
    public java.lang.String getCatalog() throws java.sql.SQLException {
        return mDelegate.getCatalog();
    }

    @Override
    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return mDelegate.getClientInfo();
    }

    @Override
    public java.lang.String getClientInfo(final java.lang.String name) throws java.sql.SQLException {
        return mDelegate.getClientInfo(name);
    }

    @Override
    public int getHoldability() throws java.sql.SQLException {
        return mDelegate.getHoldability();
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
        return mDelegate.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws java.sql.SQLException {
        return mDelegate.getNetworkTimeout();
    }

    @Override
    public java.lang.String getSchema() throws java.sql.SQLException {
        return mDelegate.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws java.sql.SQLException {
        return mDelegate.getTransactionIsolation();
    }

    @Override
    public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
        return mDelegate.getTypeMap();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return mDelegate.getWarnings();
    }

    @Override
    public boolean isReadOnly() throws java.sql.SQLException {
        return mDelegate.isReadOnly();
    }

    @Override
    public boolean isValid(final int timeout) throws java.sql.SQLException {
        return mDelegate.isValid(timeout);
    }

    @Override
    public boolean isWrapperFor(final java.lang.Class<?> iface) throws java.sql.SQLException {
        return mDelegate.isWrapperFor(iface);
    }

    @Override
    public java.lang.String nativeSQL(final java.lang.String sql) throws java.sql.SQLException {
        return mDelegate.nativeSQL(sql);
    }

    @Override
    public java.sql.CallableStatement prepareCall(final java.lang.String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws java.sql.SQLException {
        return mDelegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.CallableStatement prepareCall(final java.lang.String sql, final int resultSetType, final int resultSetConcurrency) throws java.sql.SQLException {
        return mDelegate.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.CallableStatement prepareCall(final java.lang.String sql) throws java.sql.SQLException {
        return mDelegate.prepareCall(sql);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String sql, final int[] columnIndexes) throws java.sql.SQLException {
        return mDelegate.prepareStatement(sql, columnIndexes);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String sql, final java.lang.String[] columnNames) throws java.sql.SQLException {
        return mDelegate.prepareStatement(sql, columnNames);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws java.sql.SQLException {
        return mDelegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String sql, final int resultSetType, final int resultSetConcurrency) throws java.sql.SQLException {
        return mDelegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String sql, final int autoGeneratedKeys) throws java.sql.SQLException {
        return mDelegate.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String sql) throws java.sql.SQLException {
        return mDelegate.prepareStatement(sql);
    }

    @Override
    public void releaseSavepoint(final java.sql.Savepoint savepoint) throws java.sql.SQLException {
        mDelegate.releaseSavepoint(savepoint);
    }

    @Override
    public void rollback() throws java.sql.SQLException {
        mDelegate.rollback();
    }

    @Override
    public void rollback(final java.sql.Savepoint savepoint) throws java.sql.SQLException {
        mDelegate.rollback(savepoint);
    }

    @Override
    public void setAutoCommit(final boolean autoCommit) throws java.sql.SQLException {
        // Turning auto-commit off here is what makes close() roll back later; while it stays on,
        // close() does no reset at all.
        mDelegate.setAutoCommit(autoCommit);
    }

    @Override
    public void setCatalog(final java.lang.String catalog) throws java.sql.SQLException {
        mDelegate.setCatalog(catalog);
    }

    @Override
    public void setClientInfo(final java.lang.String name, final java.lang.String value) throws java.sql.SQLClientInfoException {
        mDelegate.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(final java.util.Properties properties) throws java.sql.SQLClientInfoException {
        mDelegate.setClientInfo(properties);
    }

    @Override
    public void setHoldability(final int holdability) throws java.sql.SQLException {
        mDelegate.setHoldability(holdability);
    }

    @Override
    public void setNetworkTimeout(final java.util.concurrent.Executor executor, final int milliseconds) throws java.sql.SQLException {
        mDelegate.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public void setReadOnly(final boolean readOnly) throws java.sql.SQLException {
        mDelegate.setReadOnly(readOnly);
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        return mDelegate.setSavepoint();
    }

    @Override
    public java.sql.Savepoint setSavepoint(final java.lang.String name) throws java.sql.SQLException {
        return mDelegate.setSavepoint(name);
    }

    @Override
    public void setSchema(final java.lang.String schema) throws java.sql.SQLException {
        mDelegate.setSchema(schema);
    }

    @Override
    public void setShardingKey(final java.sql.ShardingKey shardingKey, final java.sql.ShardingKey superShardingKey) throws java.sql.SQLException {
        mDelegate.setShardingKey(shardingKey, superShardingKey);
    }

    @Override
    public void setShardingKey(final java.sql.ShardingKey shardingKey) throws java.sql.SQLException {
        mDelegate.setShardingKey(shardingKey);
    }

    @Override
    public boolean setShardingKeyIfValid(final java.sql.ShardingKey shardingKey, final int timeout) throws java.sql.SQLException {
        return mDelegate.setShardingKeyIfValid(shardingKey, timeout);
    }

    @Override
    public boolean setShardingKeyIfValid(final java.sql.ShardingKey shardingKey, final java.sql.ShardingKey superShardingKey, final int timeout) throws java.sql.SQLException {
        return mDelegate.setShardingKeyIfValid(shardingKey, superShardingKey, timeout);
    }

    @Override
    public void setTransactionIsolation(final int level) throws java.sql.SQLException {
        mDelegate.setTransactionIsolation(level);
    }

    @Override
    public void setTypeMap(final java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
        mDelegate.setTypeMap(map);
    }

    @Override
    public <T> T unwrap(final java.lang.Class<T> iface) throws java.sql.SQLException {
        // unwrap and isWrapperFor ask the real connection, so their answers describe it rather
        // than this wrapper, and anything unwrap returns bypasses this wrapper's close().
        return mDelegate.unwrap(iface);
    }

}
