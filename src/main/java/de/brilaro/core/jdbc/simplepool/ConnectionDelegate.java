package de.brilaro.core.jdbc.simplepool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pooled connection: every call goes to the real connection, except {@link #close()}, which hands the real
 * connection back to the pool (once).
 */
class ConnectionDelegate implements Connection {

    private final ConnectionPoolSimple mPool;
    private final Connection mDelegate;
    private boolean mClosed;

    ConnectionDelegate(ConnectionPoolSimple pool, Connection delegate) {
        mPool = pool;
        mDelegate = delegate;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (!mClosed) {
            mClosed = true;
            try {
                if (!mDelegate.getAutoCommit()) {
                    mDelegate.rollback();
                    mDelegate.setAutoCommit(true);
                }
            } catch (SQLException e) {
                // a connection that could not be reset is closed, so the pool does not reuse it
                mDelegate.close();
                throw e;
            } finally {
                mPool.returnObject(mDelegate);
            }
        }
    }

    @Override
    public synchronized boolean isClosed() throws SQLException {
        return mClosed || mDelegate.isClosed();
    }

    @Override
    public void abort(final java.util.concurrent.Executor p0) throws java.sql.SQLException {
        mDelegate.abort(p0);
    }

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
    public java.sql.Array createArrayOf(final java.lang.String p0, final java.lang.Object[] p1) throws java.sql.SQLException {
        return mDelegate.createArrayOf(p0, p1);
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
        return mDelegate.createStatement();
    }

    @Override
    public java.sql.Statement createStatement(final int p0, final int p1, final int p2) throws java.sql.SQLException {
        return mDelegate.createStatement(p0, p1, p2);
    }

    @Override
    public java.sql.Statement createStatement(final int p0, final int p1) throws java.sql.SQLException {
        return mDelegate.createStatement(p0, p1);
    }

    @Override
    public java.sql.Struct createStruct(final java.lang.String p0, final java.lang.Object[] p1) throws java.sql.SQLException {
        return mDelegate.createStruct(p0, p1);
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
    public java.lang.String getClientInfo(final java.lang.String p0) throws java.sql.SQLException {
        return mDelegate.getClientInfo(p0);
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
    public boolean isValid(final int p0) throws java.sql.SQLException {
        return mDelegate.isValid(p0);
    }

    @Override
    public boolean isWrapperFor(final java.lang.Class<?> p0) throws java.sql.SQLException {
        return mDelegate.isWrapperFor(p0);
    }

    @Override
    public java.lang.String nativeSQL(final java.lang.String p0) throws java.sql.SQLException {
        return mDelegate.nativeSQL(p0);
    }

    @Override
    public java.sql.CallableStatement prepareCall(final java.lang.String p0, final int p1, final int p2, final int p3) throws java.sql.SQLException {
        return mDelegate.prepareCall(p0, p1, p2, p3);
    }

    @Override
    public java.sql.CallableStatement prepareCall(final java.lang.String p0, final int p1, final int p2) throws java.sql.SQLException {
        return mDelegate.prepareCall(p0, p1, p2);
    }

    @Override
    public java.sql.CallableStatement prepareCall(final java.lang.String p0) throws java.sql.SQLException {
        return mDelegate.prepareCall(p0);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String p0, final int[] p1) throws java.sql.SQLException {
        return mDelegate.prepareStatement(p0, p1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String p0, final java.lang.String[] p1) throws java.sql.SQLException {
        return mDelegate.prepareStatement(p0, p1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String p0, final int p1, final int p2, final int p3) throws java.sql.SQLException {
        return mDelegate.prepareStatement(p0, p1, p2, p3);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String p0, final int p1, final int p2) throws java.sql.SQLException {
        return mDelegate.prepareStatement(p0, p1, p2);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String p0, final int p1) throws java.sql.SQLException {
        return mDelegate.prepareStatement(p0, p1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(final java.lang.String p0) throws java.sql.SQLException {
        return mDelegate.prepareStatement(p0);
    }

    @Override
    public void releaseSavepoint(final java.sql.Savepoint p0) throws java.sql.SQLException {
        mDelegate.releaseSavepoint(p0);
    }

    @Override
    public void rollback() throws java.sql.SQLException {
        mDelegate.rollback();
    }

    @Override
    public void rollback(final java.sql.Savepoint p0) throws java.sql.SQLException {
        mDelegate.rollback(p0);
    }

    @Override
    public void setAutoCommit(final boolean p0) throws java.sql.SQLException {
        mDelegate.setAutoCommit(p0);
    }

    @Override
    public void setCatalog(final java.lang.String p0) throws java.sql.SQLException {
        mDelegate.setCatalog(p0);
    }

    @Override
    public void setClientInfo(final java.lang.String p0, final java.lang.String p1) throws java.sql.SQLClientInfoException {
        mDelegate.setClientInfo(p0, p1);
    }

    @Override
    public void setClientInfo(final java.util.Properties p0) throws java.sql.SQLClientInfoException {
        mDelegate.setClientInfo(p0);
    }

    @Override
    public void setHoldability(final int p0) throws java.sql.SQLException {
        mDelegate.setHoldability(p0);
    }

    @Override
    public void setNetworkTimeout(final java.util.concurrent.Executor p0, final int p1) throws java.sql.SQLException {
        mDelegate.setNetworkTimeout(p0, p1);
    }

    @Override
    public void setReadOnly(final boolean p0) throws java.sql.SQLException {
        mDelegate.setReadOnly(p0);
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        return mDelegate.setSavepoint();
    }

    @Override
    public java.sql.Savepoint setSavepoint(final java.lang.String p0) throws java.sql.SQLException {
        return mDelegate.setSavepoint(p0);
    }

    @Override
    public void setSchema(final java.lang.String p0) throws java.sql.SQLException {
        mDelegate.setSchema(p0);
    }

    @Override
    public void setShardingKey(final java.sql.ShardingKey p0, final java.sql.ShardingKey p1) throws java.sql.SQLException {
        mDelegate.setShardingKey(p0, p1);
    }

    @Override
    public void setShardingKey(final java.sql.ShardingKey p0) throws java.sql.SQLException {
        mDelegate.setShardingKey(p0);
    }

    @Override
    public boolean setShardingKeyIfValid(final java.sql.ShardingKey p0, final int p1) throws java.sql.SQLException {
        return mDelegate.setShardingKeyIfValid(p0, p1);
    }

    @Override
    public boolean setShardingKeyIfValid(final java.sql.ShardingKey p0, final java.sql.ShardingKey p1, final int p2) throws java.sql.SQLException {
        return mDelegate.setShardingKeyIfValid(p0, p1, p2);
    }

    @Override
    public void setTransactionIsolation(final int p0) throws java.sql.SQLException {
        mDelegate.setTransactionIsolation(p0);
    }

    @Override
    public void setTypeMap(final java.util.Map<java.lang.String, java.lang.Class<?>> p0) throws java.sql.SQLException {
        mDelegate.setTypeMap(p0);
    }

    @Override
    public <T> T unwrap(final java.lang.Class<T> p0) throws java.sql.SQLException {
        return mDelegate.unwrap(p0);
    }

}
