/*
 * Stores and reads keyed entries in a disk LRU cache that the parent provider owns and shares with
 * its other sessions. Every keyed call hashes the caller's key, takes the provider's lock on that
 * hash, and releases it in a finally block. Writes go through one cache editor per key, which is
 * committed or aborted. Reads wrap a cache snapshot in an ImplResult, and the session keeps every
 * such snapshot until close releases them all and hands the session back to the provider's pool.
 * Transactions are accepted but do nothing.
 */
package de.brilaro.jkvc.disklru2;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.Transaction;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class DiskSession implements Session {

    /**
     * Provider that hands out the per-key locks used by merge, remove and get, and that takes this
     * session back into its pool when close runs.
     */
    private DiskSessionProvider parent;

    private DiskLruCacheWDY diskCache;

    /**
     * Snapshots handed out through get that are still open; close closes and clears them. Every
     * access synchronizes on the list itself.
     */
    private List<DiskLruCacheWDY.Snapshot> openSnapshots;

    public DiskSession(DiskSessionProvider parent, DiskLruCacheWDY diskCache) {
        this.parent = parent;
        this.diskCache = diskCache;
        openSnapshots = new LinkedList<>();
    }

    @Override
    public Transaction beginTransaction() throws KVCException {
        // Each call returns a new transaction whose commit and rollback only log a message; merge
        // and remove take effect at once, whether or not a transaction is open.
        return new NoOpTransaction();
    }

    @Override
    public void put(String key, Entry values) throws KVCException {
        // Replacing is done as a remove followed by a merge. Each step takes and releases the key
        // lock on its own, so the lock is not held across both steps.
        remove(key);
        merge(key, values);
    }

    @Override
    public void merge(String key, Entry values) throws KVCException {
        // The hash is computed once, so the lock taken here and the unlock in the finally block
        // refer to the same string.
        final String hashedKey = hashEntryKey(key);
        parent.lockKey(hashedKey);
        try {
            DiskLruCacheWDY.Editor editor = diskCache.edit(hashedKey);
            // A null editor means an edit of this key is still open; the merge fails with a
            // KVCException.
            if (editor == null) {
                throw new KVCException(key + " is already pending for change");
            }
            try {

                // Each field is stored under its own name: BOOL, LONG, DOUBLE and STRING go
                // through editor.set, while BYTEBUFFER, OBJECT and STREAM are written to a
                // per-field output stream. That stream is closed before the next field is written
                // and before commit. Types not listed fall to the default case and are skipped.
                for (Map.Entry<String, Field> entry : values.getFields().entrySet()) {
                    OutputStream outputStream = null;
                    switch (entry.getValue().getType()) {
                        case BOOL:
                            editor.set(entry.getKey(), ((Entry.FBool) entry.getValue()).getValue());
                            break;
                        case BYTEBUFFER:
                            outputStream = editor.newOutputStream(entry.getKey());
                            try {
                                // The buffer is written through the file channel only when the
                                // editor returns this stream type; otherwise nothing is written
                                // for the field, but the stream is still closed.
                                if (outputStream instanceof DiskLruCacheWDY.Editor.FaultHidingOutputStream) {
                                    FileOutputStream fos = ((DiskLruCacheWDY.Editor.FaultHidingOutputStream) outputStream)
                                            .getDelegate();
                                    FileChannel channel = fos.getChannel();
                                    channel.write(((Entry.FByteBuffer) entry.getValue()).getValue());
                                }
                            } finally {
                                outputStream.close();
                            }
                            break;
                        case LONG:
                            editor.set(entry.getKey(), ((Entry.FLong) entry.getValue()).getValue());
                            break;
                        case DOUBLE:
                            editor.set(entry.getKey(), ((Entry.FDouble) entry.getValue()).getValue());
                            break;
                        case OBJECT:
                            // The object is serialized to memory first, so a non-serializable
                            // value throws in writeObject before any output stream is opened for
                            // this field. The inner catch then aborts the whole edit.
                            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            final ObjectOutputStream out = new ObjectOutputStream(buffer);

                            final Object object = ((Entry.FObject) entry.getValue()).getValue();
                            // Aborts the edit so later edits of this key still get an editor;
                            // fields written earlier in this loop are not committed.
                            if (object == null) {
                                LoggerFactory.getLogger(getClass()).error("It is not possible add null objects in the session");
                                editor.abort();
                                // The return is normal, so the caller sees no exception even
                                // though nothing was stored; the finally block still unlocks the
                                // key.
                                return;
                            }
                            out.writeObject(object); //Exception if no serializable
                            out.close();
                            outputStream = editor.newOutputStream(entry.getKey());
                            try {
                                // Only the first getSize() bytes of the backing array are copied,
                                // which is exactly the serialized length written by out.
                                UtilIO.transfer(new ByteArrayInputStream(buffer.getBackingBuffer(), 0, buffer.getSize()), outputStream);
                            } finally {
                                outputStream.close();
                            }
                            break;
                        case STREAM:
                            outputStream = editor.newOutputStream(entry.getKey());
                            try {
                                // The caller's stream is read by UtilIO.transfer but is not closed
                                // here; only the cache's output stream is closed.
                                UtilIO.transfer(((Entry.FStream) entry.getValue()).getValue(), outputStream);
                            } finally {
                                outputStream.close();
                            }
                            break;
                        case STRING:
                            editor.set(entry.getKey(), ((Entry.FString) entry.getValue()).getValue());
                            break;
                        default:
                            break;
                    }
                }
                // Commit runs only after every field has been written without error; any exception
                // before it aborts the edit, so a partial set of fields is never committed.
                editor.commit();
            } catch (final Exception e) {
                // The edit is aborted before rethrowing, and the outer catch then wraps the
                // exception in KVCException.
                editor.abort();
                throw e;
            }
        } catch (final Exception e) {
            // Also wraps exceptions from edit, so callers see only KVCException.
            throw new KVCException(e);
        } finally {
            parent.unlockKey(hashedKey);
        }
    }

    @Override
    public void remove(String id) throws KVCException {
        final String hashedKey = hashEntryKey(id);
        parent.lockKey(hashedKey);
        try {
            // Runs under the key lock, so it cannot interleave with a merge or get of the same key
            // in this provider.
            diskCache.remove(hashedKey);
        } catch (Exception e) {
            throw new KVCException(e);
        } finally {
            parent.unlockKey(hashedKey);
        }
    }

    @Override
    public void removeAll() throws KVCException {
        try {
            // Takes no key lock, so it can run while keyed operations on other threads hold their
            // locks.
            diskCache.removeAll();
        } catch (final IOException e) {
            throw new KVCException(e);
        }
    }

    @Override
    public Result get(String id) throws KVCException {
        final String hashedKey = hashEntryKey(id);
        parent.lockKey(hashedKey);
        try {
            final DiskLruCacheWDY.Snapshot snapshot = diskCache.get(hashedKey);
            // A key with no entry yields null rather than an exception.
            if (snapshot == null) {
                return null;
            }
            // The snapshot is recorded before it is returned, so close can release it even if the
            // caller never does.
            synchronized (openSnapshots) {
                openSnapshots.add(snapshot);
            }
            // The lock is released in the finally block once this result exists; later reads
            // through ImplResult run without the key lock.
            return new ImplResult(snapshot);
        } catch (Exception e) {
            throw new KVCException(e);
        } finally {
            parent.unlockKey(hashedKey);
        }
    }

    @Override
    public void close() throws KVCException {
        synchronized (openSnapshots) {
            // A snapshot that fails to close is logged and the loop goes on, so the remaining
            // snapshots still get closed.
            for (final DiskLruCacheWDY.Snapshot snapshot : openSnapshots) {
                try {
                    snapshot.close();
                } catch (final Exception e) {
                    LoggerFactory.getLogger(getClass()).warn("could not close by close", e);
                }
            }
            openSnapshots.clear();
        }
        // The provider may hand this same instance out again from createSession.
        parent.returnSession(this);
    }

    @Override
    public void flush() throws KVCException {
        try {
            diskCache.flush();
        } catch (IOException e) {
            throw new KVCException(e);
        }
    }

    @Override
    public long getSize() throws KVCException {
        // Returns the cache's size value unchanged, without taking any lock.
        return diskCache.size();
    }

    /**
     * Every keyed operation goes through this method, so the cache and the lock set only ever see
     * hashed keys, never the caller's raw key.
     */
    private String hashEntryKey(String key) {
        return UtilHash.getMD5(key);
    }

    /**
     * Every getter lower-cases the column name before the lookup, so a field is found only if
     * merge stored it under a lower-case name. Failures are rethrown as KVCException.
     */
    private class ImplResult implements Result {

        private DiskLruCacheWDY.Snapshot snapshot;

        ImplResult(DiskLruCacheWDY.Snapshot snapshot) throws IOException {
            this.snapshot = snapshot;
        }

        @Override
        public String getId() throws KVCException {
            throw new NotYetImplementedException();
        }

        @Override
        public String getString(String columnName) throws KVCException {
            try {
                final String key = columnName.toLowerCase();
                return snapshot.getString(key);
            } catch (IOException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public int getInteger(String columnName) throws KVCException {
            try {
                final String key = columnName.toLowerCase();
                // The long is narrowed to int by dropping its high bits; for example, a stored
                // 4294967297 (2^32 + 1) is returned as 1.
                return (int) snapshot.getLong(key);
            } catch (IOException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public long getLong(String columnName) throws KVCException {
            try {
                final String key = columnName.toLowerCase();
                return snapshot.getLong(key);
            } catch (IOException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public float getFloat(String columnName) throws KVCException {
            try {
                final String key = columnName.toLowerCase();
                // The double is narrowed to float, so precision is lost; for example, a stored 0.1
                // comes back as the float nearest to 0.1.
                return (float) snapshot.getDouble(key);
            } catch (IOException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public double getDouble(String columnName) throws KVCException {
            try {
                final String key = columnName.toLowerCase();
                return snapshot.getDouble(key);
            } catch (IOException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public byte[] getBytes(String columnName) throws KVCException {
            final String key = columnName.toLowerCase();
            final InputStream input;
            try {
                input = snapshot.getInputStream(key.toLowerCase());
                // An absent field yields null rather than an exception.
                if (input == null) {
                    return null;
                }
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    // The whole value is copied into memory, and the input is closed even if the
                    // copy fails.
                    UtilIO.transfer(input, output);
                } finally {
                    input.close();
                }

                return output.toByteArray();

            } catch (final Exception e) {
                throw new KVCException(e);
            }
        }

        @Override
        public boolean getBoolean(String columnName) throws KVCException {
            try {
                final String key = columnName.toLowerCase();
                return snapshot.getBoolean(key);
            } catch (IOException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public Date getDate(String columnName) throws KVCException {
            try {
                final String key = columnName.toLowerCase();
                // The stored long is read as milliseconds since the epoch, so a date has to be
                // written as a LONG field holding that count.
                final long ts = snapshot.getLong(key);
                return new Date(ts);
            } catch (IOException e) {
                throw new KVCException(e);
            }
        }

        @Override
        public Object getObject(String columnName) throws KVCException {
            try {
                final String key = columnName.toLowerCase();
                final InputStream input = snapshot.getInputStream(key);
                if (input != null) {
                    try {
                        // Reads back the Java serialization written by the OBJECT case of merge;
                        // the class of the stored object has to be loadable here.
                        final ObjectInputStream oin = new ObjectInputStream(input);
                        return oin.readObject();
                    } finally {
                        input.close();
                    }
                } else {
                    return null;
                }
            } catch (final Exception e) {
                throw new KVCException(e);
            }
        }

        @Override
        public InputStream getBinaryStream(String columnName) throws KVCException {
            final String key = columnName.toLowerCase();
            // The stream is returned open, and nothing here closes it.
            final InputStream in = snapshot.getInputStream(key);
            if (in != null) {
                return in;
            } else {
                return null;
            }
        }

        @Override
        public long getBytes(String columnName, ByteBuffer byteBuffer) throws KVCException {
            final InputStream in = getBinaryStream(columnName);
            if (in == null) {
                return -1;
            } else {
                // This works only when the snapshot's stream is a FileInputStream. A single
                // channel read fills the buffer from its position, up to its remaining space. The
                // channel returns -1 at end of data and Math.max turns that into 0, so -1 from
                // this method means only that the field is missing.
                FileInputStream fin = (FileInputStream) in;
                try {
                    return Math.max(0, fin.getChannel().read(byteBuffer));
                } catch (IOException e) {
                    throw new KVCException(e);
                }
            }
        }

        @Override
        public long getSize() throws KVCException {
            // Returns the snapshot's size value unchanged.
            return snapshot.getSize();
        }
    }

    private static class NoOpTransaction implements Transaction {

        @Override
        public void commit() throws KVCException {
            LoggerFactory.getLogger(getClass()).info("transaction not supported");
        }

        @Override
        public void rollback() throws KVCException {
            LoggerFactory.getLogger(getClass()).info("transaction not supported");
        }
    }

}
