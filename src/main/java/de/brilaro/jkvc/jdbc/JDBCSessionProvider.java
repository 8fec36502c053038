/*
 * Sessions come from a pool of sessions given back through returnSession, or get a new connection;
 * mAll remembers every session for close. ensureSchema loads the table layout on first use and
 * reloads it whenever a field needs a new column, numbering each layout so that getSchema can find
 * earlier ones. A tracked byte size, -1 until updateTrackedSize sets it, and a separate table lock
 * are kept here for the sessions, which are created with a reference to this provider.
 */
package de.brilaro.jkvc.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.LoggerFactory;

import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionProvider;

/**
 * Sessions on one table of a JDBC database (one connection per session, pooled). The table gets a column per
 * field name as fields are first stored; with a capacity, the least recently accessed rows are removed when
 * the stored bytes exceed it.
 */
public class JDBCSessionProvider implements SessionProvider {

    /**
     * The table layout at a version (the version grows with every added column) and the MERGE statement which
     * writes all its columns, one parameter per column at the column's index.
     */
    static class VersionedSchema {
        final int version;
        final Table table;
        final String sqlMerge;

        VersionedSchema(int version, Table table) {
            this.version = version;
            this.table = table;
            // Columns and placeholders follow the table's field order; e.g. columns id and name
            // give MERGE INTO kvstore (id,name) KEY (id) VALUES (?,?), H2's MERGE form, which
            // inserts or updates the row by id.
            StringBuilder cols = new StringBuilder();
            StringBuilder places = new StringBuilder();
            for (TableField f : table.fieldList) {
                if (cols.length() > 0) {
                    cols.append(',');
                    places.append(',');
                }
                cols.append(f.name);
                places.append('?');
            }
            this.sqlMerge = "MERGE INTO " + table.name + " (" + cols + ") KEY (id) VALUES (" + places + ")";
        }
    }

    private final String mUrl;
    private final String mTable;
    private final long mCapacity;
    /**
     * Idle sessions ready for reuse; a session sits here only between returnSession and the next
     * createSession that takes it.
     */
    private final LinkedList<JDBCSession> mPool = new LinkedList<>();
    /**
     * Every session created, idle or in use, so that close can destroy them all.
     */
    private final List<JDBCSession> mAll = new ArrayList<>();
    /**
     * Every layout by version number; older versions stay reachable through getSchema.
     */
    private final Map<Integer, VersionedSchema> mSchemas = new HashMap<>();
    private final ReentrantLock mTableLock = new ReentrantLock();
    /**
     * Null until the first ensureSchema call.
     */
    private VersionedSchema mCurrent;
    /**
     * -1 means the size is not known yet.
     */
    private long mTrackedSize = -1;

    JDBCSessionProvider(String url, String table, long capacity) {
        mUrl = url;
        mTable = table;
        mCapacity = capacity;
    }

    @Override
    public Session createSession() throws KVCException {
        // Reuses the first idle session; the pool lock is not held while a new connection opens.
        synchronized (mPool) {
            if (!mPool.isEmpty()) {
                return mPool.removeFirst();
            }
        }
        try {
            JDBCSession s = new JDBCSession(this, DriverManager.getConnection(mUrl), mTable);
            synchronized (mPool) {
                mAll.add(s);
            }
            return s;
        } catch (SQLException e) {
            throw new KVCException(e);
        }
    }

    void returnSession(JDBCSession session) {
        synchronized (mPool) {
            // Giving a session back twice leaves a single pool entry, so it cannot be handed to
            // two callers.
            if (!mPool.contains(session)) {
                mPool.add(session);
            }
        }
    }

    /**
     * The current schema, with columns added for fields the table does not have yet (usedFields may be null).
     */
    synchronized VersionedSchema ensureSchema(Connection connection, List<Field> usedFields) throws SQLException {
        if (mCurrent == null) {
            setSchema(Table.create(connection, mTable));
        }
        boolean added = false;
        if (usedFields != null) {
            for (Field f : usedFields) {
                // Names are compared in lower case, the form columns are kept in; Locale.US avoids
                // locale-specific lowering such as the Turkish dotless i.
                if (!mCurrent.table.fields.containsKey(f.getName().toLowerCase(Locale.US))) {
                    Table.addColumn(connection, mTable, f);
                    added = true;
                }
            }
        }
        // The table is read again once, after all additions, so one call gives one new version
        // however many columns it added; e.g. version 2 with two new fields becomes version 3.
        if (added) {
            setSchema(Table.create(connection, mTable));
        }
        return mCurrent;
    }

    private void setSchema(Table table) {
        // The first layout is version 0.
        int version = mCurrent == null ? 0 : mCurrent.version + 1;
        mCurrent = new VersionedSchema(version, table);
        mSchemas.put(version, mCurrent);
    }

    synchronized VersionedSchema getSchema(int version) {
        return mSchemas.get(version);
    }

    String getTableName() {
        return mTable;
    }

    /**
     * The byte capacity, 0 or less for none.
     */
    long getCapacity() {
        return mCapacity;
    }

    synchronized long getTrackedSize() {
        return mTrackedSize;
    }

    synchronized void addTrackedSize(long delta) {
        // Deltas are ignored until a full size has been set, so an unknown size stays -1; once
        // known, e.g. 1000 plus -200 gives 800.
        if (mTrackedSize >= 0) {
            mTrackedSize += delta;
        }
    }

    synchronized void updateTrackedSize(long size) {
        mTrackedSize = size;
    }

    /**
     * Must be paired with tableLeave on the same thread, since ReentrantLock.unlock from another
     * thread throws IllegalMonitorStateException; the same thread may enter more than once.
     */
    void tableEnter() {
        mTableLock.lock();
    }

    void tableLeave() {
        mTableLock.unlock();
    }

    @Override
    public void flush() throws KVCException {
        // Borrows a session for the flush and closes it in finally, so a failing flush still ends
        // the session.
        Session s = createSession();
        try {
            s.flush();
        } finally {
            s.close();
        }
    }

    @Override
    public void close() throws KVCException {
        List<JDBCSession> all;
        // Both lists are emptied under the lock and the sessions are destroyed outside it; a
        // destroy that throws is logged and the others still run.
        synchronized (mPool) {
            all = new ArrayList<>(mAll);
            mAll.clear();
            mPool.clear();
        }
        for (JDBCSession s : all) {
            try {
                s.destroy();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to destroy session", e);
            }
        }
    }
}
