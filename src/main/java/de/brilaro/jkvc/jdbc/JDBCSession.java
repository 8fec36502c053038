/*
 * Stores key-value entries as rows of one JDBC table over a single connection: one column per
 * field, plus the reserved columns id, rowlastaccess and rowsize. put and merge lower-case the key
 * and read the old row through get to learn its stored size. They then bind each field by its
 * type, sending streams, serialized objects and byte buffers as counted binary streams, execute
 * one statement and write the counted bytes into rowsize. The table's total size is kept as a
 * running value in the parent provider: it is adjusted by deltas and re-read from SUM(rowsize)
 * after collection, commit, rollback and every few hundred getSize calls. When a capacity is set
 * and the total exceeds it, rows with the oldest rowlastaccess are deleted first. Results keep
 * their ResultSet and streams open until close, which commits any pending transaction and then
 * either returns the session to the provider or closes the connection.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.core.collections.Maps;
import de.brilaro.core.collections.WeakLinkedList;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.text.UtilText;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.Transaction;
import de.brilaro.jkvc.Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

/**
 * JDBC based session providing basic DataAccess operations.
 * It is bound to a single database connection.
 */
@SuppressWarnings("all")
public class JDBCSession implements Session {

    /**
     * Compile-time switch for the per-column logging in put.
     */
    private static final boolean DEBUG = false;

    //--------------------------------------------
    private Connection connection;

    /**
     * Provider that supplies the schema, capacity, table lock (tableEnter/tableLeave), the shared
     * tracked size and the session pool.
     */
    private JDBCSessionProvider parent;
    /**
     * Streams handed out by ImplResult.getBinaryStream, held here so close(boolean) can close
     * them.
     */
    private List<InputStream> toCloseIn;
    /**
     * Result sets behind rows returned by get; they stay open because ImplResult reads its columns
     * from them on demand.
     */
    private List<ResultSet> toCloseRS;

    //--------------------------------------------
    private ImplTransaction tx;
    /**
     * Table name concatenated into the statements built by the createPS methods; performGC and
     * removeAll use parent.getTableName() instead.
     */
    private String table;
    /**
     * Last schema version recorded by getSchema; -1 means none yet, so the first call always
     * records one, and get uses it to fetch the matching Table.
     */
    private int currentSchemaVersion = -1;

    /**
     * Controls only the info log line written when a collection starts.
     */
    private boolean logGC = true;

    //--------------------------------------------

    JDBCSession(JDBCSessionProvider parent, Connection connection, String table) throws SQLException {

        this.connection = connection;
        this.parent = parent;
        this.toCloseIn = new WeakLinkedList<>();
        this.toCloseRS = new WeakLinkedList<>();
        // With autocommit each statement commits on its own until beginTransaction switches it
        // off.
        connection.setAutoCommit(true);
        this.table = table;
        LoggerFactory.getLogger(getClass()).info("created a new JDBCSession: {}", this);
    }

    /**
     * Returns a prepared statement with the following arguments:
     * 1: String id
     */
    private PreparedStatement createPSDelete() throws SQLException {
        // Callers bind the already lower-cased id, because every key is stored lower-cased.
        return connection.prepareStatement("DELETE FROM " + table + " WHERE id = ?");
    }

    /**
     * Selects all columns, so ImplResult can reach any column by the index its Table maps the name
     * to.
     */
    private PreparedStatement createPSQueryId() throws SQLException {
        return connection.prepareStatement("SELECT * FROM " + table + " WHERE id = ?");
    }

    /**
     * Parameter 1 is the counted byte size, parameter 2 the lower-cased id.
     */
    private PreparedStatement createPSUpdateRowSize() throws SQLException {
        return connection.prepareStatement("UPDATE " + table + " SET rowsize = ? WHERE id = ?");
    }

    /**
     * SUM over an empty table yields SQL NULL, which JDBC getLong reads as 0 in calculateSize.
     */
    private PreparedStatement createPSTotalBytes() throws SQLException {
        return connection.prepareStatement("SELECT SUM(rowsize) AS total FROM " + table);
    }

    /**
     * Only get calls this, and only when a capacity is set; performGC evicts in ascending
     * rowlastaccess order.
     */
    private PreparedStatement createPSUpdateLastAccess() throws SQLException {
        return connection.prepareStatement("UPDATE " + table + " SET rowlastaccess = ? WHERE id = ?");
    }

    @Override
    public Transaction beginTransaction() throws KVCException {
        // Only one transaction per session; commit and rollback clear tx so a new one can begin.
        if (tx != null) {
            throw new KVCException("another transaction is still pending");
        }
        try {
            // With autocommit off, the following statements are grouped until ImplTransaction
            // commits or rolls back.
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KVCException();
        }
        tx = new ImplTransaction();
        return tx;
    }

    /**
     * Returns the current state of the schema and ensures consistency.
     */
    private JDBCSessionProvider.VersionedSchema getSchema(List<Field> usedFields) throws SQLException {
        // The provider gets the entry's fields, or null when called from get, and returns the
        // schema along with its version.
        JDBCSessionProvider.VersionedSchema schema = parent.ensureSchema(connection, usedFields);
        // When the provider reports a new version, the session records it so get builds results
        // against the current Table.
        if (schema.version != currentSchemaVersion) {
            connection.prepareStatement(schema.sqlMerge);
            currentSchemaVersion = schema.version;
        }
        return schema;
    }

    /**
     * Builds a MERGE ... USING (VALUES ...) statement text whose parameter positions follow the
     * iteration order of fieldToIndex's keys, with no placeholder at all for the id key.
     */
    private String buildMergeCmd(Map<String, Integer> fieldToIndex, Map<String, Field> fieldMap) {
        String template = "MERGE INTO ${table} USING( VALUES ${places} ) " +
                "AS vals(${cols}) " +
                " ON ${table}.${id} = vals.${id}" +
                " WHEN MATCHED THEN UPDATE SET ${setClause}" +
                " WHEN NOT MATCHED THEN INSERT (${cols}) " +
                "VALUES ${insertClause}";
        String cols = "";
        String places = "";
        String setClause = "";
        String insertClause = "";
        int i = 0;
        // Per key, a column name, a placeholder, a SET assignment and an INSERT value are
        // appended; e.g. keys id and x of type LONG give cols "id,x" and places "?, CAST(? AS
        // BIGINT) ".
        for (String key : fieldToIndex.keySet()) {
            cols += key;
            if (fieldMap.containsKey(key)) {
                // Typed keys get a CAST so the VALUES row carries a column type; binary kinds
                // become BLOB, and strings or keys unknown to fieldMap stay a plain "?".
                switch (fieldMap.get(key).getType()) {
                    case DOUBLE:
                        places += " CAST(? AS DOUBLE) ";
                        break;
                    case LONG:
                        places += " CAST(? AS BIGINT) ";
                        break;
                    case BOOL:
                        places += " CAST(? AS BOOLEAN) ";
                        break;
                    case OBJECT:
                    case BYTEBUFFER:
                    case STREAM:
                        places += " CAST(? AS BLOB) ";
                        break;
                    default:
                        places += "?";
                }
            } else {
                places += "?";
            }

            setClause += table + "." + key + " = vals." + key;
            insertClause += "vals." + key;

            // A comma follows every entry except the last, tracked by the position counter i.
            if (i < fieldToIndex.size() - 1) {
                cols += ",";
                places += ",";
                setClause += ",";
                insertClause += ",";
            }
            i++;
        }
        // The named placeholders of the template are filled from the map, and id is filled with
        // the literal column name "id".
        String mustLoveJavaAPI = UtilText.replaceNamedPlaceholders('$', template, Maps.mapOf(
                "table", table,
                "id", "id",
                "cols", cols,
                "places", places,
                "setClause", setClause,
                "insertClause", insertClause
        ));
        System.out.println("MERGE STMT mg: " + mustLoveJavaAPI);
        return mustLoveJavaAPI;
    }

    @Override
    public void merge(String id, Entry e) throws KVCException {
        // Ids are case-insensitive: put, get and remove also lower-case the key before binding it.
        String preparedID = id.toLowerCase();
        // The table lock is released in the finally block, so it is released after a failure as
        // well.
        parent.tableEnter();
        try {
            // A capacity above zero switches on row-size tracking and collection for this call.
            boolean usingByteSize = parent.getCapacity() > 0;
            // A missing row gives an old size of 0; when a capacity is set, this lookup also
            // updates rowlastaccess of an existing row.
            Result old = get(preparedID);
            long oldSize = old == null ? 0 : old.getSize();
            List<Field> vals = e.getValues();
            JDBCSessionProvider.VersionedSchema versionedSchema = getSchema(vals);

            int numParams = vals.size();
            // Unlike put, merge builds its own statement naming only the reserved columns and the
            // entry's fields, so other columns are not bound here.
            Table schema = versionedSchema.table;

            StringBuilder cols = new StringBuilder();
            StringBuilder places = new StringBuilder();

            // The three reserved columns always come first and take parameters 1 to 3.
            cols.append("id");
            cols.append(',');
            cols.append("rowlastaccess");
            cols.append(',');
            cols.append("rowsize");
            cols.append(',');

            places.append("?,");
            places.append("?,");
            places.append("?,");
            Map<String, Integer> names = new HashMap<String, Integer>();
            names.put("id", 1);
            names.put("rowlastaccess", 2);
            names.put("rowsize", 3);
            // Entry fields are numbered from 4 in list order; fields a and b give cols
            // "id,rowlastaccess,rowsize,a,b", with a at 4 and b at 5.
            int i = 4;
            Map<String, Field> fieldMap = new TreeMap<>(e.getFields());
            fieldMap.put("id", new Entry.FString("id", ""));
            fieldMap.put("rowlastaccess", new Entry.FLong("rowlastaccess", 0L));
            fieldMap.put("rowsize", new Entry.FLong("rowsize", 0L));

            for (Field value : vals) {
                cols.append(value.getName());
                cols.append(',');
                places.append("?,");
                names.put(value.getName(), i);
                i++;
            }

            // Drops the trailing comma left by the last append.
            cols.deleteCharAt(cols.length() - 1);
            places.deleteCharAt(places.length() - 1);
            String impl = "merge INTO " + schema.name + " (" + cols + ") " +
                    " VALUES (" + places + ")";

            PreparedStatement statement = connection.prepareStatement(impl);
            List<CountingInputStream> toTrackInput = null;

            // Every field is bound at the position that names gave its column.
            for (int idx = 0; idx < numParams; idx++) {
                Field field = vals.get(idx);
                String key = field.getName();
                switch (field.getType()) {
                    case STREAM:
                        Entry.FStream fs = (Entry.FStream) field;
                        // The wrapper counts the bytes the driver reads, so the count is only
                        // complete after execute.
                        CountingInputStream cis = new CountingInputStream(fs.getValue());
                        if (toTrackInput == null) {
                            toTrackInput = new ArrayList<>(1);
                        }
                        toTrackInput.add(cis);
                        statement.setBinaryStream(names.get(key), cis);
                        break;
                    case OBJECT:
                        Entry.FObject fo = (Entry.FObject) field;
                    {

                        // Objects are stored as Java-serialized bytes, which ImplResult.getObject
                        // reads back with an ObjectInputStream.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                        oos.writeObject(fo.getValue());
                        oos.close();

                        CountingInputStream cis2 = new CountingInputStream(new ByteArrayInputStream
                                (bos.toByteArray()));
                        if (toTrackInput == null) {
                            toTrackInput = new ArrayList<>(1);
                        }
                        toTrackInput.add(cis2);
                        statement.setBinaryStream(names.get(key), cis2);
                        break;
                    }

                    case BOOL:
                        Entry.FBool fb = (Entry.FBool) field;
                        statement.setBoolean(names.get(key), fb.getValue());
                        break;
                    case DOUBLE:
                        Entry.FDouble fd = (Entry.FDouble) field;
                        statement.setDouble(names.get(key), fd.getValue());
                        break;
                    case LONG:
                        Entry.FLong fl = (Entry.FLong) field;
                        statement.setLong(names.get(key), fl.getValue());
                        break;
                    case STRING:
                        Entry.FString fstr = (Entry.FString) field;
                        statement.setString(names.get(key), fstr.getValue());
                        break;
                    case BYTEBUFFER:
                        LoggerFactory.getLogger(getClass()).warn("using bytebuffer is very suboptimal");
                        Entry.FByteBuffer fbb = (Entry.FByteBuffer) field;
                        ByteBuffer buf = fbb.getValue();
                        //TODO slow slow slow
                        byte[] raw = new byte[buf.limit() - buf.position()];
                        buf.get(raw);
                        CountingInputStream cis3 = new CountingInputStream(new ByteArrayInputStream(raw));
                        if (toTrackInput == null) {
                            toTrackInput = new ArrayList<>(1);
                        }
                        toTrackInput.add(cis3);
                        statement.setBinaryStream(names.get(key), cis3);
                        break;
                    default:
                        // Reached for a field type that none of the cases above handles.
                        throw new InternalError();
                }
            }
            // The reserved values are bound after the fields, at positions 1 to 3 taken from
            // names.
            statement.setString(names.get("id"), preparedID);
            statement.setLong(names.get("rowlastaccess"), System.currentTimeMillis());
            // Without stream columns the old rowsize is kept, since blob columns not named here
            // stay stored.
            long currentInputStreamSize = toTrackInput == null ? oldSize : 0;
            // rowsize starts at that value and is only corrected below when size tracking is on and at
            // least one stream column was written.
            statement.setLong(names.get("rowsize"), currentInputStreamSize);
            // Executing makes the driver read the counting streams, which fills their byte counts.
            statement.execute();
            statement.clearParameters();
            statement.close();

            if (usingByteSize) {
                // Only when at least one binary column was written is rowsize replaced by their
                // summed counts, e.g. 100 plus 50 gives 150.
                if (toTrackInput != null) {
                    for (int idx = 0; idx < toTrackInput.size(); idx++) {
                        currentInputStreamSize += toTrackInput.get(idx).getByteCount();

                    }

                    PreparedStatement psUpdateRowSize = createPSUpdateRowSize();
                    psUpdateRowSize.setLong(1, currentInputStreamSize);
                    psUpdateRowSize.setString(2, preparedID);
                    psUpdateRowSize.execute();
                    psUpdateRowSize.close();
                }
                //update table size -- may be wrong since update is not fail safe
                long deltaSize = currentInputStreamSize - oldSize;

                if (parent.getTrackedSize() == -1) {
                    getSize();
                }

                parent.addTrackedSize(deltaSize);

                long capacity = parent.getCapacity();
                long tableSize = getSize();

                if (tableSize > capacity) {
                    // Frees the excess plus 30% of capacity, capped at the whole table: capacity
                    // 1000 and size 1200 give min(200 + 300, 1200) = 500 bytes.
                    performGC(Math.min(tableSize - capacity + (long) (capacity * 0.3f), tableSize));
                }

            }
        } catch (KVCException e1) {
            // KVCException passes through unchanged; any other failure, including SQL and
            // serialization errors, is wrapped.
            throw e1;
        } catch (Exception e1) {
            throw new KVCException(e1);
        } finally {
            parent.tableLeave();
        }

    }

    @Override
    public void put(String key, Entry e) throws KVCException {
        // Same lower-casing as merge, so put and merge address the same row.
        String preparedID = key.toLowerCase();
        parent.tableEnter();
        try {
            boolean usingByteSize = parent.getCapacity() > 0;
            // Old size is taken before writing, so the delta below replaces the old row's bytes
            // with the new ones.
            Result old = get(preparedID);
            long oldSize = old == null ? 0 : old.getSize();
            List<Field> vals = e.getValues();
            JDBCSessionProvider.VersionedSchema versionedSchema = getSchema(vals);

            int numParams = vals.size();
            Table schema = versionedSchema.table;

            // The provider's merge SQL has one placeholder per schema column, and each value is
            // bound at the column index found in schema.fields.
            PreparedStatement statement = connection.prepareStatement(versionedSchema.sqlMerge);
            List<CountingInputStream> toTrackInput = null;

            for (int idx = 0; idx < numParams; idx++) {
                Field field = vals.get(idx);
                String key2 = field.getName();
                switch (field.getType()) {
                    case STREAM:
                        Entry.FStream fs = (Entry.FStream) field;
                        CountingInputStream cis = new CountingInputStream(fs.getValue());
                        if (toTrackInput == null) {
                            toTrackInput = new ArrayList<>(1);
                        }
                        toTrackInput.add(cis);
                        // The lookup by field name relies on getSchema(vals) having been given
                        // these fields first.
                        statement.setBinaryStream(schema.fields.get(key2).index, cis);
                        break;
                    case OBJECT:
                        Entry.FObject fo = (Entry.FObject) field;
                    {

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                        oos.writeObject(fo.getValue());
                        oos.close();

                        CountingInputStream cis2 = new CountingInputStream(new ByteArrayInputStream
                                (bos.toByteArray()));
                        if (toTrackInput == null) {
                            toTrackInput = new ArrayList<>(1);
                        }
                        toTrackInput.add(cis2);
                        statement.setBinaryStream(schema.fields.get(key2).index, cis2);
                        break;
                    }

                    case BOOL:
                        Entry.FBool fb = (Entry.FBool) field;
                        statement.setBoolean(schema.fields.get(key2).index, fb.getValue());
                        break;
                    case DOUBLE:
                        Entry.FDouble fd = (Entry.FDouble) field;
                        statement.setDouble(schema.fields.get(key2).index, fd.getValue());
                        break;
                    case LONG:
                        Entry.FLong fl = (Entry.FLong) field;
                        statement.setLong(schema.fields.get(key2).index, fl.getValue());
                        break;
                    case STRING:
                        Entry.FString fstr = (Entry.FString) field;
                        statement.setString(schema.fields.get(key2).index, fstr.getValue());
                        break;
                    case BYTEBUFFER:
                        LoggerFactory.getLogger(getClass()).warn("using bytebuffer is very suboptimal");
                        Entry.FByteBuffer fbb = (Entry.FByteBuffer) field;
                        ByteBuffer buf = fbb.getValue();
                        //TODO slow slow slow
                        byte[] raw = new byte[buf.limit() - buf.position()];
                        buf.get(raw);
                        CountingInputStream cis3 = new CountingInputStream(new ByteArrayInputStream(raw));
                        if (toTrackInput == null) {
                            toTrackInput = new ArrayList<>(1);
                        }
                        toTrackInput.add(cis3);
                        statement.setBinaryStream(schema.fields.get(key2).index, cis3);
                        break;
                    default:
                        throw new InternalError();
                }
            }
            statement.setString(schema.fields.get("id").index, preparedID);
            statement.setLong(schema.fields.get("rowlastaccess").index, System.currentTimeMillis());

            // rowsize is written as 0 here and corrected after execute when binary columns were
            // counted.
            long currentInputStreamSize = 0;
            statement.setLong(schema.fields.get("rowsize").index, 0L);

            // columns neither reserved nor given by the entry are written as NULL
            for (int i = 0; i < schema.fieldList.size(); i++) {
                TableField f = schema.fieldList.get(i);
                // The reserved names are the ones bound above (id, rowlastaccess, rowsize), so
                // they are never nulled.
                boolean isReserved = Type.RESERVED.contains(f.name);
                // A field counts as set only when the entry's map holds a non-null value for its
                // name.
                boolean isSet = e.getFields().get(f.name) != null;

                if (!isReserved && !isSet) {

                    statement.setNull(f.index, f.type);

                } else {

                    if (DEBUG) LoggerFactory.getLogger(getClass()).info("written field {}", f.name);
                }
            }
            statement.execute();
            statement.clearParameters();
            statement.close();

            // Unlike merge, rowsize is corrected whenever binary columns were written, with or
            // without a capacity.
            if (toTrackInput != null) {
                for (int idx = 0; idx < toTrackInput.size(); idx++) {
                    currentInputStreamSize += toTrackInput.get(idx).getByteCount();

                }

                PreparedStatement psUpdateRowSize = createPSUpdateRowSize();
                psUpdateRowSize.setLong(1, currentInputStreamSize);
                psUpdateRowSize.setString(2, preparedID);
                psUpdateRowSize.execute();
                psUpdateRowSize.close();
            }
            //update table size -- may be wrong since update is not fail safe
            long deltaSize = currentInputStreamSize - oldSize;

            if (parent.getTrackedSize() == -1) {
                getSize();
            }
            // The tracked total is adjusted even when no capacity is set, unlike in merge.
            parent.addTrackedSize(deltaSize);

            // Collection only runs when a capacity is configured.
            if (usingByteSize) {
                long capacity = parent.getCapacity();
                long tableSize = getSize();

                if (tableSize > capacity) {
                    performGC(Math.min(tableSize - capacity + (long) (capacity * 0.3f), tableSize));
                }

            }
        } catch (KVCException e1) {
            throw e1;
        } catch (Exception e1) {
            throw new KVCException(e1);
        } finally {
            parent.tableLeave();
        }
    }

    public void setLogGC(boolean log) {
        logGC = log;
    }

    /**
     * Walks rows from the oldest access, summing rowsize until the target is reached, then deletes
     * those rows and recounts; a target of 500 with rows of 300, 150 and 100 removes all three,
     * since 450 is still short.
     */
    private void performGC(long numBytesToRemove) throws SQLException {
        if (logGC) {
            LoggerFactory.getLogger(getClass()).info("cache size exceeded - performing store collection for {} bytes", numBytesToRemove);
        }
        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery("SELECT id, rowsize FROM " + parent.getTableName() + " ORDER BY rowlastaccess ASC");
        List<String> toRemove = new ArrayList<>();
        long bytesToRemove = 0;
        try {
            while (rs.next()) {
                String key = rs.getString(1);
                bytesToRemove += rs.getLong(2);
                toRemove.add(key);
                // The row that crosses the target is already added, so slightly more than asked
                // may be freed.
                if (bytesToRemove >= numBytesToRemove) {
                    break;
                }
            }
        } finally {
            // The cursor is closed before any row is deleted.
            rs.close();
        }
        for (String key : toRemove) {
            // Each remove subtracts its own size from the tracked total, which is then replaced by
            // an exact recount.
            remove(key);
        }
        long size = calculateSize();
        parent.updateTrackedSize(size);
    }

    @Override
    public void remove(String key) throws KVCException {
        String id = key.toLowerCase();
        try {
            Result old = get(id);
            // Removing a missing key is a no-op and leaves the tracked total unchanged.
            if (old == null) {
                return;
            }

            // The size is read while the old row's result set is still open, before the row is
            // deleted.
            long redSize = old.getSize();

            PreparedStatement stmt = createPSDelete();
            stmt.setString(1, id);
            stmt.execute();
            stmt.close();

            // Keeps the running total in step without a full SUM query.
            parent.addTrackedSize(-redSize);
        } catch (SQLException e) {
            throw new KVCException(e);
        }
    }

    @Override
    public void removeAll() throws KVCException {
        try {
            Statement statement = connection.createStatement();
            try {
                statement.execute("DELETE FROM " + parent.getTableName());
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new KVCException(e);
        }
        // After deleting every row, the tracked total is set to 0 directly.
        parent.updateTrackedSize(0);
    }

    @Override
    public ImplResult get(String key) throws KVCException {
        String preparedID = key;
        try {
            // The lock is released in the inner finally block, so it is released on both the found
            // and the not-found path.
            parent.tableEnter();
            try {
                // Called without fields only to refresh currentSchemaVersion for building the
                // result.
                getSchema(null);
                // Touching rowlastaccess before reading is what orders rows for performGC; this
                // happens only when a capacity is set.
                if (parent.getCapacity() > 0) {
                    updateLastAccess(preparedID.toLowerCase());
                }

                PreparedStatement stmt = createPSQueryId();
                stmt.setString(1, preparedID.toLowerCase());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    // The result set stays open and registered, because the returned ImplResult
                    // reads columns from its current row until the session closes.
                    toCloseRS.add(rs);
                    return new ImplResult(parent.getSchema(currentSchemaVersion).table, rs);
                }
                // No row: the cursor is closed and the method falls through to return null.
                rs.close();
            } finally {
                parent.tableLeave();
            }
        } catch (SQLException e) {
            throw new KVCException(e);
        }
        return null;
    }

    /**
     * Sets rowlastaccess to the current time in milliseconds; an absent id simply updates no row.
     */
    private void updateLastAccess(String preparedID) {
        try {
            PreparedStatement statement = createPSUpdateLastAccess();
            statement.setLong(1, System.currentTimeMillis());
            statement.setString(2, preparedID);
            statement.execute();
            statement.close();
        } catch (Exception e) {
            throw new KVCException(e);
        }
    }

    @Override
    public long getSize() throws KVCException {
        // every 500 calls the tracked size is compared with and reset to the real table size
        if (selfRepairCounter.incrementAndGet() > 500) {
            long expected = parent.getTrackedSize();
            long actual = calculateSize();
            if (expected != actual) {
                LoggerFactory.getLogger(getClass()).warn("SELFREPAIR-WARNING expected {} but got {}", actual, expected);
            }
            parent.updateTrackedSize(actual);
            selfRepairCounter.set(0);
        }

        // Between recounts this returns the provider's tracked total without touching the table.
        return parent.getTrackedSize();
    }

    private static final AtomicInteger selfRepairCounter = new AtomicInteger();

    /**
     * Sums rowsize over the session's table; an empty table yields 0.
     */
    public long calculateSize() {
        try {
            PreparedStatement s = createPSTotalBytes();
            ResultSet rs = s.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0;
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw new KVCException(e);
        }
    }

    @Override
    public void close() throws KVCException {
        // Public close keeps the connection and hands the session back to the provider's pool.
        close(true);
    }

    /**
     * With pool true the session goes back to the provider; with false the connection is closed.
     */
    void close(boolean pool) {
        ImplTransaction tx = this.tx;
        // A pending transaction is committed, not rolled back, and a commit failure is only
        // logged.
        if (tx != null) {
            try {
                tx.commit();
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("failed to commit", e);
            }
        }
        // Streams and result sets are closed one by one; a failure is logged and the loop
        // continues.
        for (InputStream is : toCloseIn) {
            try {
                is.close();
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to close stream", e);
            }
        }
        for (ResultSet rs : toCloseRS) {
            try {
                rs.close();
            } catch (SQLException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to close resultset", e);
            }
        }
        // Cleared so a pooled session starts its next use with no leftover resources.
        toCloseIn.clear();
        toCloseRS.clear();
        if (pool) {
            parent.returnSession(this);
        } else {
            try {
                connection.close();
            } catch (SQLException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to close sql", e);
            }
        }
    }

    void destroy() {
        // Releases the tracked resources and closes the connection; the extra close below makes
        // sure the connection is closed.
        close(false);
        try {
            connection.close();
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to close connection", e);
        }
        LoggerFactory.getLogger(getClass()).info("destroyed a JDBCSession: {}", this);
    }

    @Override
    public void flush() throws KVCException {
        try {

            LoggerFactory.getLogger(getClass()).info("h2 hint to sync");
            // CHECKPOINT SYNC is an H2 command that asks the database to write its data to disk.
            connection.createStatement().execute("CHECKPOINT SYNC");
        } catch (SQLException e) {
            throw new KVCException(e);
        }
    }

    @Override
    public String toString() {
        // Appends the connection so that log lines can tell sessions apart.
        return super.toString() + "(" + connection + ")";
    }

    /*
    implementation
 */
    private class ImplTransaction implements Transaction {
        /**
         * Commits, restores autocommit and clears tx, then recounts the tracked total from
         * SUM(rowsize).
         */
        @Override
        public void commit() throws KVCException {
            try {
                connection.commit();
                connection.setAutoCommit(true);
                tx = null;
                // A fresh sum replaces whatever deltas were added while the transaction was open.
                long size = calculateSize();
                parent.updateTrackedSize(size);
            } catch (SQLException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public void rollback() throws KVCException {
            try {
                connection.rollback();
                connection.setAutoCommit(true);
                tx = null;
                long size = calculateSize();
                parent.updateTrackedSize(size);
            } catch (SQLException e) {
                throw new KVCException(e);
            }
        }
    }

    /**
     * Reads columns lazily from a result set positioned on one row, mapping names to column
     * indexes through the schema's Table; it is valid until the session closes that result set.
     */
    private class ImplResult implements Result {
        private Table table;
        private ResultSet rs;

        public ImplResult(Table table, ResultSet rs) {
            super();
            this.table = table;
            this.rs = rs;
        }

        @Override
        public String getId() throws KVCException {
            try {
                return rs.getString(table.fields.get("id").index);
            } catch (SQLException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public String getString(String key) throws KVCException {
            // Names are lower-cased to match the Table's keys; an unknown column gives null
            // instead of an error.
            TableField tableField = table.fields.get(key.toLowerCase());
            if (tableField == null) {
                return null;
            }
            try {
                return rs.getString(tableField.index);
            } catch (SQLException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public int getInteger(String key) throws KVCException {
            // Reads the column as a long and narrows it, so values outside the int range wrap.
            return (int) getLong(key);
        }

        @Override
        public long getLong(String key) throws KVCException {
            TableField tableField = table.fields.get(key.toLowerCase());
            if (tableField == null) {
                // An unknown column gives 0, the same as a SQL NULL read through getLong.
                return 0;
            }
            try {
                return rs.getLong(tableField.index);
            } catch (SQLException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public float getFloat(String key) throws KVCException {
            // Reads as double and narrows, losing precision beyond float range.
            return (float) getDouble(key);
        }

        @Override
        public double getDouble(String key) throws KVCException {
            TableField tableField = table.fields.get(key.toLowerCase());
            if (tableField == null) {
                return 0;
            }
            try {
                return rs.getDouble(tableField.index);
            } catch (SQLException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public byte[] getBytes(String key) throws KVCException {
            // Reads the column while holding the connection's monitor.
            synchronized (connection) {
                TableField tableField = table.fields.get(key.toLowerCase());
                if (tableField == null) {
                    return null;
                }
                try {
                    return rs.getBytes(tableField.index);
                } catch (SQLException e) {
                    throw new KVCException(e);
                }
            }
        }

        @Override
        public boolean getBoolean(String key) throws KVCException {
            TableField tableField = table.fields.get(key.toLowerCase());
            if (tableField == null) {
                // An unknown column reads as false.
                return false;
            }
            try {
                return rs.getBoolean(tableField.index);
            } catch (SQLException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public Date getDate(String key) throws KVCException {
            // The column is read as epoch milliseconds; an unknown or NULL column gives 0, which
            // is the epoch.
            return new Date(getLong(key.toLowerCase()));
        }

        @Override
        public Object getObject(String key) throws KVCException {
            TableField tableField = table.fields.get(key.toLowerCase());
            if (tableField == null) {
                return null;
            }
            // Reverses the Java serialization done by put and merge; both streams are closed when
            // the read ends, and any failure is wrapped.
            try (InputStream bis = rs.getBinaryStream(tableField.index);
                 ObjectInputStream oin = new ObjectInputStream(bis)) {
                return oin.readObject();
            } catch (Exception e) {
                throw new KVCException(e);
            }
        }

        @Override
        public InputStream getBinaryStream(String key) throws KVCException {
            LoggerFactory.getLogger(getClass()).debug("getBinaryStream {} from {} by {}", key, Thread.currentThread(), connection);
            TableField tableField = table.fields.get(key.toLowerCase());
            if (tableField == null) {
                return null;
            }
            try {
                InputStream is = rs.getBinaryStream(tableField.index);
                // The stream is registered so that session close closes it; the caller may read it
                // only until then.
                toCloseIn.add(is);
                return is;
            } catch (SQLException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public long getSize() throws KVCException {
            try {
                // Returns the byte count that put or merge wrote into rowsize.
                return rs.getLong(table.fields.get("rowsize").index);
            } catch (SQLException e) {
                throw new KVCException();
            }
        }

        @Override
        public long getBytes(String id, ByteBuffer byteBuffer) throws KVCException {
            // This overload always throws.
            throw new NotYetImplementedException();
        }
    }
}
