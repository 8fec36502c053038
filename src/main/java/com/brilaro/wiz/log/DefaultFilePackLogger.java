/*
 * Records pack additions, pack removals and head changes as binary records appended to one file,
 * and replays them in file order. Each record starts with a one-byte type tag, then an 8-byte
 * millisecond timestamp, then fields that depend on the type. The three append methods each build
 * one record in memory and write it in a single call. All methods synchronize on the shared file
 * handle, so appends and replays never interleave. A replay remembers the current end position,
 * reads from offset 0 up to it, and then restores that position so later appends continue at the
 * end.
 */
package com.brilaro.wiz.log;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;

import io.RandomAccess;
import io.Streams;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.slf4j.LoggerFactory;

import std.Function;
import std.Panic;

class DefaultFilePackLogger implements PackLogger {
    /**
     * Initial capacity of the in-memory encoding buffer; a PACK_ADD record takes 17 bytes plus the
     * hash, for example 1 + 8 + 32 + 8 = 49 bytes with a 32-byte hash.
     */
    private static final int DEFAULT_WRITE_BUFFER_SIZE = 64;

    /**
     * Type tags written as the first byte of every record and dispatched on by forEach, so
     * existing log files only stay readable while these values stay unchanged.
     */
    private static final byte PACK_ADD = 1;
    private static final byte PACK_REMOVE = 2;
    private static final byte SET_HEAD = 3;

    /**
     * Single file handle shared by readers and writers; it is also the monitor every public method
     * locks on.
     */
    private final RandomAccess buffer;

    public DefaultFilePackLogger(File file, Streams.OpenMode mode) throws IOException {
        this.buffer = Streams.openRandomAccessFile(file, mode);
        // Starting at the end means new records are appended after any records already in the
        // file.
        buffer.seek(0, RandomAccess.Origin.SEEK_END);
    }

    @Override
    public void addPack(Hash packHash, long size) {
        // I/O failures are logged here instead of thrown, so a failing log never aborts the pack
        // operation that triggered it.
        synchronized (buffer) {
            // I/O failures are only logged, not propagated to the caller
            MyLogEntryPackAdd entry = new MyLogEntryPackAdd(System.currentTimeMillis(), packHash, size);
            try {
                entry.write(buffer);
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).error("failed to log addPack", e);
            }
        }
    }

    @Override
    public void removePack(Hash packHash) {
        synchronized (buffer) {
            // I/O failures are only logged, not propagated to the caller
            MyLogEntryPackRemove entry = new MyLogEntryPackRemove(System.currentTimeMillis(), packHash);
            try {
                entry.write(buffer);
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).error("failed to log removePack", e);
            }
        }
    }

    @Override
    public void setHead(String name, Hash commitHash) {
        synchronized (buffer) {
            // I/O failures are only logged, not propagated to the caller
            MyLogEntryHead entry = new MyLogEntryHead(System.currentTimeMillis(), name, commitHash);
            try {
                entry.write(buffer);
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).error("failed to log setHead", e);
            }
        }
    }

    @Override
    public void forEach(Options options, Function<Boolean, LogEntry> visitor) throws IOException {
        synchronized (buffer) {
            // Writes only append, so the position on entry is the end of all complete records; it
            // serves both as the stop marker and as the place to return to.
            final long returnPos = buffer.getPosition();
            try {
                buffer.setPosition(0);
                boolean shouldContinue;
                do {
                    // Checked before each read, so an empty log (returnPos 0) returns without
                    // reading anything.
                    if (buffer.getPosition() == returnPos) {
                        return;
                    }
                    byte enc = buffer.readByte();
                    switch (enc) {
                        case PACK_ADD:
                            MyLogEntryPackAdd info = MyLogEntryPackAdd.readAfterType(options, buffer);
                            // The visitor runs while the lock is held, so appends from other
                            // threads wait until the replay finishes; returning false ends the
                            // loop.
                            shouldContinue = visitor.apply(info);
                            break;
                        case PACK_REMOVE:
                            MyLogEntryPackRemove info1 = MyLogEntryPackRemove.readAfterType(options, buffer);
                            shouldContinue = visitor.apply(info1);
                            break;
                        case SET_HEAD:
                            MyLogEntryHead info2 = MyLogEntryHead.readAfterType(options, buffer);
                            shouldContinue = visitor.apply(info2);
                            break;
                        default:
                            // Record lengths depend on the type, so after an unknown tag the next
                            // record boundary cannot be found.
                            throw new Panic();
                    }
                } while (shouldContinue);
            } finally {
                // Runs on normal end, early return and exceptions, so the next append still lands
                // at the end of the file.
                buffer.setPosition(returnPos);
            }
        }
    }

    @Override
    public void close() {
        synchronized (buffer) {
            try {
                buffer.close();
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).error("failed to close pack logger", e);
            }
        }
    }

    private static final class MyLogEntryPackAdd implements PackLogger.LogEntryPackAdd {
        private final long timeMillis;
        private final Hash packHash;
        private final long size;

        MyLogEntryPackAdd(long timeMillis, Hash packHash, long size) {
            this.timeMillis = timeMillis;
            this.packHash = packHash;
            this.size = size;
        }

        @Override
        public long getTimeMillis() {
            return timeMillis;
        }

        @Override
        public Hash getPackHash() {
            return packHash;
        }

        @Override
        public long getSize() {
            return size;
        }

        /**
         * Encodes the complete record first so that it reaches the file through one write call.
         */
        void write(RandomAccess file) throws IOException {
            Streams.ByteArrayOutputStream encoded = new Streams.ByteArrayOutputStream(DEFAULT_WRITE_BUFFER_SIZE);
            DataOutputStream out = new DataOutputStream(encoded);
            out.write(PACK_ADD);
            out.writeLong(timeMillis);
            packHash.write(out); // hash has fixed size, no need for further encoding here
            out.writeLong(size);
            out.flush();
            file.write(encoded.getBackingArray(), 0, encoded.size());
        }

        @Override
        public String toString() {
            return new Date(timeMillis) + ": added pack " + packHash + " (" + size + " bytes)";
        }

        /**
         * forEach has already consumed the tag byte; fields are read in the same order write emits
         * them. The hash length comes from options, so it must match the algorithm used when the
         * record was written.
         */
        static MyLogEntryPackAdd readAfterType(Options options, RandomAccess file) throws IOException {
            long timeMillis = file.readLong();
            byte[] buf = new byte[options.getHashAlgorithm().getSize()];
            file.readFully(buf);
            long size = file.readLong();
            return new MyLogEntryPackAdd(timeMillis, new Hash(buf), size);
        }
    }

    private static final class MyLogEntryPackRemove implements PackLogger.LogEntryPackRemove {
        private final long timeMillis;
        private final Hash packHash;

        MyLogEntryPackRemove(long timeMillis, Hash packHash) {
            this.timeMillis = timeMillis;
            this.packHash = packHash;
        }

        @Override
        public long getTimeMillis() {
            return timeMillis;
        }

        @Override
        public Hash getPackHash() {
            return packHash;
        }

        /**
         * Same layout as a PACK_ADD record without the trailing size field.
         */
        void write(RandomAccess file) throws IOException {
            Streams.ByteArrayOutputStream encoded = new Streams.ByteArrayOutputStream(DEFAULT_WRITE_BUFFER_SIZE);
            DataOutputStream out = new DataOutputStream(encoded);
            out.write(PACK_REMOVE);
            out.writeLong(timeMillis);
            packHash.write(out); // hash has fixed size, no need for further encoding here

            out.flush();
            file.write(encoded.getBackingArray(), 0, encoded.size());
        }

        @Override
        public String toString() {
            return new Date(timeMillis) + ": removed pack " + packHash;
        }

        static MyLogEntryPackRemove readAfterType(Options options, RandomAccess file) throws IOException {
            long timeMillis = file.readLong();
            byte[] buf = new byte[options.getHashAlgorithm().getSize()];
            file.readFully(buf);
            return new MyLogEntryPackRemove(timeMillis, new Hash(buf));
        }
    }

    private static final class MyLogEntryHead implements PackLogger.LogEntryHead {
        private final long timeMillis;
        private final String head;
        private final Hash commitHash;

        public MyLogEntryHead(long timeMillis, String head, Hash commitHash) {
            this.timeMillis = timeMillis;
            this.head = head;
            this.commitHash = commitHash;
        }

        @Override
        public String getHead() {
            return head;
        }

        @Override
        public Hash getCommitHash() {
            return commitHash;
        }

        @Override
        public long getTimeMillis() {
            return timeMillis;
        }

        void write(RandomAccess file) throws IOException {
            Streams.ByteArrayOutputStream encoded = new Streams.ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(encoded);
            out.write(SET_HEAD);
            out.writeLong(timeMillis);
            // writeUTF adds a 2-byte length prefix and throws for names longer than 65535 encoded
            // bytes; setHead only logs that failure.
            out.writeUTF(head);
            commitHash.write(out); // hash has fixed size, no need for further encoding here
            out.flush();
            file.write(encoded.getBackingArray(), 0, encoded.size());
        }

        @Override
        public String toString() {
            return new Date(timeMillis) + ": set head " + head + " to " + commitHash;
        }

        static MyLogEntryHead readAfterType(Options options, RandomAccess file) throws IOException {
            long timeMillis = file.readLong();
            // Relies on readUTF reading the same length-prefixed form that writeUTF produced.
            String head = file.readUTF();
            byte[] buf = new byte[options.getHashAlgorithm().getSize()];
            file.readFully(buf);
            return new MyLogEntryHead(timeMillis, head, new Hash(buf));
        }
    }
}
