/*
 * Provides static helpers for byte I/O: digesting and copying streams, reading whole files, and
 * writing files either directly or into a temporary file that is then renamed over the target. It
 * also adapts DataInput and DataOutput to plain streams, and wraps streams so that they count
 * bytes, hash bytes, or turn short array reads into full reads. openRandomAccessFile chooses a
 * RandomAccess implementation from the OpenMode: a plain RandomAccessFile wrapper, a wrapper that
 * rolls back and retries after InterruptedIOException, an in-memory array written back to the
 * file, or a memory-mapped buffer. There is no mutable static state; each wrapper keeps its own
 * counters and flags.
 */
package io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.ByteArray;
import std.ExceptionalFunction;
import std.FeaturesLang;
import std.Function;
import std.HashCalculator;
import std.Lang;
import std.None;
import std.Panic;
import std.Result;
import std.hash.CRC32;

public class Streams {

    /**
     * Size of the fresh buffer that the InputStream transfer overloads allocate on each call when
     * the caller passes none: 32 KiB, so a 100 KiB stream takes four reads or more.
     */
    private static final int DEFAULT_BUFFER_SIZE = 32768;

    private Streams() {}

    /**
     * Used on the copy-on-write failure path so that an error from close cannot replace the
     * exception already being rethrown.
     */
    @SuppressWarnings("CatchMayIgnoreException")
    private static void safeClose(OutputStream os) {
        try {
            os.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the stream to its end through the std CRC32 MessageDigest and returns the digest
     * bytes. The stream is left open for the caller to close.
     */
    public static byte[] crc32(InputStream is) throws IOException {
        MessageDigest digest = new CRC32();

        return digest(digest, is);
    }

    /**
     * Feeds chunks of up to 1024 bytes until read returns -1. A read of 0 bytes updates nothing
     * and loops again. digest() also resets the MessageDigest, so the instance could be reused
     * afterwards.
     */
    private static byte[] digest(MessageDigest digest, InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        int end;

        while (-1 != (end = in.read(buf)))
            digest.update(buf, 0, end);

        return digest.digest();
    }

    /**
     * The stream is closed in finally even when user throws. The user must finish with the stream
     * before returning, because it is closed straight after.
     */
    public static <R> R readFile(File file, ExceptionalFunction<R, InputStream, IOException> user) throws IOException {
        InputStream in = new FileInputStream(file);

        try {
            return user.apply(in);
        } finally {
            in.close();
        }
    }

    /**
     * Defaults to copy-on-write with the temporary files in the target's parent directory. For a
     * bare file name getParentFile returns null, and File(null, child) then resolves the temporary
     * names against the working directory.
     */
    public static <R> R writeFile(File file, ExceptionalFunction<R, OutputStream, IOException> user) throws IOException {
        return writeFile(file, file.getParentFile(), true, user);
    }

    /**
     * Mode "rw" writes from position 0 without truncating. Writing 10 bytes over an existing
     * 100-byte file leaves its length at 100, with bytes 10 to 99 unchanged. With sync the
     * descriptor is flushed before close, and the inner finally still closes the file if sync
     * throws.
     */
    public static void writeFile(File file, byte[] buf, int offset, int length, boolean sync) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");

        try {
            raf.write(buf, offset, length);
        } finally {
            if (sync)
                try {
                    raf.getFD().sync();
                } finally {
                    raf.close();
                }
            else
                raf.close();
        }
    }

    /**
     * With cow, user writes into a randomly named file in tmpDir, and that file then replaces the
     * target by rename. File.renameTo can fail across file systems, so tmpDir should sit on the
     * same one as file. Without cow the target is opened directly.
     */
    public static <R> R writeFile(File file, File tmpDir, boolean cow, ExceptionalFunction<R, OutputStream, IOException> user) throws IOException {
        if (cow) {
            // Random UUID names keep concurrent writers sharing tmpDir from colliding on their
            // temporary and undo files.
            File tmp = new File(tmpDir, UUID.randomUUID().toString());
            File undo = new File(tmpDir, UUID.randomUUID().toString());
            OutputStream out = new FileOutputStream(tmp);
            R result;

            try {
                result = user.apply(out);
            } catch (IOException e) {
                // On failure the partial temporary file is deleted and the original exception
                // rethrown, leaving the target untouched.
                safeClose(out);
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();

                throw e;
            } catch (RuntimeException e) {
                safeClose(out);
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();

                throw e;
            } finally {
                // Also runs after safeClose on the failure paths. Closeable allows a second close
                // on an already closed stream, so that close has no effect.
                out.close();
            }

            //noinspection ResultOfMethodCallIgnored
            file.renameTo(undo);
            // The original has just been moved aside to undo. That result is not checked, so when
            // the target does not exist yet the step is simply skipped. If tmp cannot take the
            // target's name, undo is moved back and tmp is removed before the IOException is
            // thrown. After success undo is deleted, discarding the old content only once the new
            // content is in place.
            if (!tmp.renameTo(file)) {
                //noinspection ResultOfMethodCallIgnored
                undo.renameTo(file);
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                throw new IOException("failed to complete COW: " + tmp + "->" + file);
            }

            //noinspection ResultOfMethodCallIgnored
            undo.delete();

            return result;
        } else {
            // FileOutputStream truncates the target as soon as it opens, so an exception from user
            // leaves a partly written file.
            OutputStream out = new FileOutputStream(file);

            try {
                return user.apply(out);
            } finally {
                out.close();
            }
        }
    }

    /**
     * The algorithm name is resolved through MessageDigest.getInstance. An unknown name surfaces
     * as an unchecked Panic instead of NoSuchAlgorithmException.
     */
    public static HashingOutputStream createHashingOutputStream(HashCalculator.HashAlgorithm algorithm, OutputStream delegate) {
        try {
            return new HashingOutputStream(algorithm.getAlgorithmName(), delegate);
        } catch (NoSuchAlgorithmException e) {
            throw new Panic(e);
        }
    }

    public static Result<String, IOErr.IOErrType> readStringFully(Reader in) {
        new ByteArrayWriter();

        //noinspection DataFlowIssue
        return null;
    }

    // -- Reader

    public static Result<Long, IOErr.IOErrType> transfer(Reader in, Writer out) {
        return transfer(in, out, new byte[8192]);
    }

    public static Result<Long, IOErr.IOErrType> transfer(Reader in, Writer out, byte[] buf) {
        in.read(buf, 0, buf.length);

        //noinspection DataFlowIssue
        return null;
    }

    // never returns: reads in an endless loop
    @SuppressWarnings("DataFlowIssue")
    public static Result<Long, IOErr.IOErrType> readUntilError(Reader in, Function<Long, IOErr.IOErrType> user, byte[] buf) {
        while (true) {
            in.read(buf, 0, buf.length);
        }
    }

    // -- InputStream

    public static byte[] readFully(InputStream in) throws IOException {
        int length = in.available();
        // available() is only an estimate. It sizes the first buffer, with 65536 bytes used when
        // it reports 0 or less. The stream is read to -1 and is not closed here.
        ByteArrayOutputStream o = new ByteArrayOutputStream(length <= 0 ? 65536 : length);

        transfer(in, o);

        byte[] buf = o.getBackingArray();

        // The backing array is returned without copying only when it is exactly full. With
        // available() reporting 100 and 100 bytes read, size 100 equals the length 100 and buf
        // itself is returned. Any other count gives a trimmed copy.
        return o.size() == buf.length ? buf : o.toByteArray();
    }

    public static byte[] readFully(File file) throws IOException {
        InputStream in = new FileInputStream(file);

        try {
            // The array length comes from file.length() at open time, converted by Lang.castInt,
            // and is filled by one read call.
            byte[] buf = new byte[Lang.castInt(file.length())];

            //noinspection unused
            int end = in.read(buf);

            return buf;
        } finally {
            in.close();
        }
    }

    /**
     * Convenience overload that allocates a DEFAULT_BUFFER_SIZE buffer for each call.
     */
    public static long transfer(InputStream in, OutputStream out) throws IOException {
        return transfer(in, out, new byte[DEFAULT_BUFFER_SIZE]);
    }

    public static long transfer(InputStream in, RandomAccess out) throws IOException {
        return transfer(in, out, new byte[DEFAULT_BUFFER_SIZE]);
    }

    /**
     * Copies until read returns -1 and returns the number of bytes written. A read of 0 writes
     * nothing and loops. Neither stream is flushed or closed. Example: 70000 bytes with a
     * 32768-byte buffer take reads of 32768, 32768 and 4464, then -1, returning 70000.
     */
    public static long transfer(InputStream in, OutputStream out, byte[] buf) throws IOException {
        long total = 0L;

        while (true) {
            int rc = in.read(buf);

            if (-1 != rc) {
                out.write(buf, 0, rc);
                total += rc;
            } else
                return total;
        }
    }

    /**
     * Same loop as the OutputStream version. The bytes land at the RandomAccess's current
     * position, which advances as they are written.
     */
    public static long transfer(InputStream in, RandomAccess out, byte[] buf) throws IOException {
        long total = 0L;

        while (true) {
            int rc = in.read(buf);

            if (-1 != rc) {
                out.write(buf, 0, rc);
                total += rc;
            } else
                return total;
        }
    }

    // --

    public ByteArray arrayOf(byte[] buf) {
        // Picks the debug variant while FeaturesLang.Debug is active. Both keep a reference to buf
        // instead of a copy, so later changes to buf show through the ByteArray.
        return FeaturesLang.Debug.isActive() ? new MyByteArrayDebug(buf) : new MyByteArray(buf);
    }

    /**
     * The ByteArray serialises itself. Each shown implementation writes its whole array.
     */
    public static void writeBytes(DataOutput out, ByteArray array) throws IOException {
        array.write(out);
    }

    // -- Util

    public static OutputStream asOutputStream(DataOutput out, CloseAction actionOnClose) {
        // Each write goes straight to the DataOutput. flush is inherited from OutputStream and
        // does nothing, so buffering in the target stays under the target's control.
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                out.writeByte(b);
            }

            @Override public void write(byte[] b) throws IOException {
                out.write(b);
            }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override public void close() throws IOException {
                // The target is closed only for CloseAction.Delegate and only when it implements
                // Closeable. Ignore leaves it open so that other code can keep using it.
                if (actionOnClose != CloseAction.Ignore && out instanceof Closeable closable)
                    closable.close();
            }
        };
    }

    public static InputStream asInputStream(DataInput in, CloseAction actionOnClose) {
        // Array reads use DataInput.readFully, so they block until the whole requested length is
        // present and return that length. At end of data they throw EOFException instead of
        // returning -1, and read() likewise throws instead of returning -1. Copy loops that stop
        // on -1 therefore end with EOFException on this stream.
        return new InputStream() {
            @Override public int read() throws IOException {
                return in.readUnsignedByte();
            }

            @Override public int read(byte[] b) throws IOException {
                in.readFully(b);
                return b.length;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                in.readFully(b, off, len);
                return len;
            }

            @Override public void close() throws IOException {
                if (actionOnClose != CloseAction.Ignore && in instanceof Closeable closable)
                    closable.close();
            }
        };
    }

    public static RandomAccess openRandomAccessFile(File file, OpenMode mode) throws IOException {
        // RWU opens with "rw" and adds the retry-on-interrupt wrapper. The RWA and RWMP branches
        // do not use mMode, so their strings never reach RandomAccessFile. R, RW, RWS and RWD pass
        // their string straight to RandomAccessFile.
        if (mode == OpenMode.RWU) {
            RandomAccessFile raf = new RandomAccessFile(file, mode.mMode);
            return new UninteruptibleRandomAccessOnRAF(raf);
        } else if (mode == OpenMode.RWA) {
            // Loads the whole file into memory. Changes reach the disk on sync, close or finalize.
            return FileBackedRandomAccessArray.open(file);
        } else if (mode == OpenMode.RWMP) {
            // Maps the file READ_WRITE, so changes go straight into the mapped region.
            return MemoryMappedRandomAccessByteBuffer.open(file, FileChannel.MapMode.READ_WRITE);
        } else {
            RandomAccessFile raf = new RandomAccessFile(file, mode.mMode);
            return new RandomAccessOnRAF(raf);
        }
    }

    /**
     * Chooses whether closing an adapter also closes the wrapped DataInput or DataOutput.
     */
    public enum CloseAction {
        Ignore,
        Delegate,
    }

    /**
     * The (int) cast in get keeps only the low 32 bits of index, so 4294967296L becomes index 0.
     * Indexes inside the array read normally.
     */
    private static class MyByteArray implements ByteArray {
        private final byte[] mData;

        private MyByteArray(byte[] data) {
            mData = data;
        }

        @Override
        public long size() {
            return mData.length;
        }

        @Override
        public byte get(long index) throws IndexOutOfBoundsException {
            return mData[(int) index];
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.write(mData);
        }
    }

    private static class MyByteArrayDebug implements ByteArray {
        private final byte[] mData;

        private MyByteArrayDebug(byte[] data) {
            mData = data;
        }

        @Override
        public long size() {
            return mData.length;
        }

        @Override
        public byte get(long index) throws IndexOutOfBoundsException {
            // Converts the index with Lang.castInt in place of the raw cast used by MyByteArray.
            return mData[Lang.castInt(index)];
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.write(mData);
        }
    }

    /**
     * Subclass that exposes the protected buf of java.io.ByteArrayOutputStream.
     */
    public static class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
        public ByteArrayOutputStream() {
        }

        /**
         * Writes start at index 0 of the caller's array. Once a write needs more room, the
         * superclass grows into a new array and the caller's array no longer receives data.
         */
        public ByteArrayOutputStream(byte[] buffer) {
            super(0);
            buf = buffer;
        }

        public ByteArrayOutputStream(int size) {
            super(size);
        }

        // -- internal

        public byte[] getBackingArray() {
            // Returns the live internal array, which may be longer than size(). Only the first
            // size() bytes are valid, and the array is replaced whenever the stream grows.
            return buf;
        }
    }

    /**
     * Discards data and only counts it. OutputStream.write(byte[]) forwards to write(b, 0, len),
     * so whole-array writes are counted too. Example: writing 5 bytes and then one single byte
     * reports 6.
     */
    public static class NullOutputStream extends OutputStream {
        private long mWrittenBytes;

        @Override
        public void write(int b) {
            ++mWrittenBytes;
        }

        @Override
        public void write(byte [] b, int off, int len) {
            mWrittenBytes += len;
        }

        public long getWrittenBytes() {
            return mWrittenBytes;
        }
    }

    /**
     * Plain delegation to a RandomAccessFile. The file pointer and the channel position are the
     * same, so changes made through getChannel also move getPosition.
     */
    private static class RandomAccessOnRAF implements RandomAccess {
        private final RandomAccessFile mDelegate;

        public RandomAccessOnRAF(RandomAccessFile delegate) {
            mDelegate = delegate;
        }

        @Override
        public void truncate(long size) throws IOException {
            // FileChannel.truncate only shrinks the file. A size larger than the current length
            // leaves it unchanged, and a position beyond size is pulled back to size.
            mDelegate.getChannel().truncate(size);
        }

        @Override
        public long getPosition() throws IOException {
            return mDelegate.getFilePointer();
        }

        @Override
        public void setPosition(long pos) throws IOException {
            mDelegate.seek(pos);
        }

        @Override
        public String readUTF() throws IOException {
            return mDelegate.readUTF();
        }

        @Override
        public void sync() throws IOException {
            mDelegate.getFD().sync();
        }

        @Override
        public void close() throws IOException {
            mDelegate.close();
        }

        // -- DataOutput/Input

        public FileChannel getChannel() {
            return mDelegate.getChannel();
        }

        public final FileDescriptor getFD() throws IOException {
            return mDelegate.getFD();
        }

        public final long getFilePointer() throws IOException {
            return mDelegate.getFilePointer();
        }

        public final long length() throws IOException {
            return mDelegate.length();
        }

        public int read() throws IOException {
            return mDelegate.read();
        }

        public int read(byte[] b) throws IOException {
            return mDelegate.read(b);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return mDelegate.read(b, off, len);
        }

        public final void seek(long pos) throws IOException {
            mDelegate.seek(pos);
        }

        public void setLength(long newLength) throws IOException {
            mDelegate.setLength(newLength);
        }

        public int skipBytes(int n) throws IOException {
            return mDelegate.skipBytes(n);
        }

        public void write(byte[] b) throws IOException {
            mDelegate.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            mDelegate.write(b, off, len);
        }

        public void write(int b) throws IOException {
            mDelegate.write(b);
        }

        public final void writeBoolean(boolean v) throws IOException {
            mDelegate.writeBoolean(v);
        }

        public final void writeByte(int v) throws IOException {
            mDelegate.writeByte(v);
        }

        public final void writeBytes(String s) throws IOException {
            mDelegate.writeBytes(s);
        }

        public final void writeChar(int v) throws IOException {
            mDelegate.writeChar(v);
        }

        public final void writeChars(String s) throws IOException {
            mDelegate.writeChars(s);
        }

        public final void writeDouble(double v) throws IOException {
            mDelegate.writeDouble(v);
        }

        public final void writeFloat(float v) throws IOException {
            mDelegate.writeFloat(v);
        }

        public final void writeInt(int v) throws IOException {
            mDelegate.writeInt(v);
        }

        public final void writeLong(long v) throws IOException {
            mDelegate.writeLong(v);
        }

        public final void writeShort(int v) throws IOException {
            mDelegate.writeShort(v);
        }

        public final void writeUTF(String s) throws IOException {
            mDelegate.writeUTF(s);
        }

        public final boolean readBoolean() throws IOException {
            return mDelegate.readBoolean();
        }

        public final byte readByte() throws IOException {
            return mDelegate.readByte();
        }

        public final char readChar() throws IOException {
            return mDelegate.readChar();
        }

        public final double readDouble() throws IOException {
            return mDelegate.readDouble();
        }

        public final float readFloat() throws IOException {
            return mDelegate.readFloat();
        }

        public final void readFully(byte[] b) throws IOException {
            mDelegate.readFully(b);
        }

        public final void readFully(byte[] b, int off, int len) throws IOException {
            mDelegate.readFully(b, off, len);
        }

        public final int readInt() throws IOException {
            return mDelegate.readInt();
        }

        public final String readLine() throws IOException {
            return mDelegate.readLine();
        }

        public final long readLong() throws IOException {
            return mDelegate.readLong();
        }

        public final short readShort() throws IOException {
            return mDelegate.readShort();
        }

        public final int readUnsignedByte() throws IOException {
            return mDelegate.readUnsignedByte();
        }

        public final int readUnsignedShort() throws IOException {
            return mDelegate.readUnsignedShort();
        }

        // --

        @Override
        public void seek(long distance, Origin origin) throws IOException {
            // Positions relative to the start, the current pointer or the end. Example: with
            // length 100, SEEK_END with -10 gives 90, and SEEK_CUR with 5 from 90 gives 95. Any
            // other Origin constant raises Panic.
            switch (origin) {
                case SEEK_SET:
                    setPosition(distance);
                    break;
                case SEEK_CUR:
                    setPosition(getPosition() + distance);
                    break;
                case SEEK_END:
                    setPosition(mDelegate.length() + distance);
                    break;
                default:
                    throw new Panic();
            }
        }
    }

    /**
     * Array reads loop until exactly len bytes have arrived or throw EOFException. They therefore
     * return len and never a short count or -1. read() passes through unchanged and can still
     * return -1.
     */
    public static class DrainingInputStream extends InputStream {
        private final InputStream mDelegate;

        public DrainingInputStream(InputStream delegate) {
            mDelegate = delegate;
        }

        @Override
        public int available() throws IOException {
            return mDelegate.available();
        }

        @Override
        public void close() throws IOException {
            mDelegate.close();
        }

        @Override
        public void mark(int readlimit) {
            mDelegate.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return mDelegate.markSupported();
        }

        @Override
        public int read() throws IOException {
            return mDelegate.read();
        }

        @Override
        public int read(byte [] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte [] b, int off, int len) throws IOException {
            // For len 0 the loop body never runs and 0 is returned without touching the delegate.
            readFully(mDelegate, b, off, len);
            return len;
        }

        /**
         * A negative length is rejected up front. A zero-byte read from the delegate just loops
         * again, and a -1 before length bytes have arrived throws EOFException.
         */
        private static void readFully(InputStream in, byte [] buffer, int offset, int length) throws IOException {
            if (length < 0)
                throw new IndexOutOfBoundsException();

            int sum = 0;

            while(sum < length) {
                int newread = in.read(buffer, offset + sum, length - sum);

                if (newread < 0)
                    throw new EOFException();

                sum += newread;
            }
        }

        @Override
        public void reset() throws IOException {
            mDelegate.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return mDelegate.skip(n);
        }
    }

    // --

    private static class FileBackedRandomAccessArray extends RandomAccessArray {
        /**
         * Keeps the whole file in the RandomAccessArray buffer and writes it back by replacing the
         * file. closed blocks sync and writeOut after close.
         */
        private boolean closed;
        private final File file;

        private FileBackedRandomAccessArray(File file, byte[] buffer, int size) {
            super(buffer, size);
            this.file = file;
        }

        public static FileBackedRandomAccessArray open(File file) throws IOException {
            // Lang.castInt converts the file length, since the whole file has to fit in one Java
            // array.
            int size = Lang.castInt(file.length());
            if (size > 0) {
                // Leaves half the size again as growth room, with 8192 as the minimum. A
                // 10000-byte file gets 15000 bytes, and a 1000-byte file gets 8192. The first size
                // bytes are filled by one read call.
                byte[] buf = new byte[Math.max(size / 2 + size, 8192)];
                FileInputStream in = new FileInputStream(file);

                try {
                    //noinspection unused
                    int fileSize = in.read(buf, 0, size);
                } finally {
                    in.close();
                }

                return new FileBackedRandomAccessArray(file, buf, size);
            } else {
                // An empty or missing file starts as an 8192-byte buffer with used size 0.
                return new FileBackedRandomAccessArray(file, new byte[8192], 0);
            }
        }

        // --

        @Override
        public void sync() throws IOException {
            // The superclass sync runs first. The file is rewritten and fsynced only when the
            // changed flag is set, and the flag is cleared only after both steps succeed, so a
            // failure leaves the changes marked pending.
            if (closed)
                throw new IOException("already closed");

            super.sync();

            if (isChanged()) {
                writeOut();
                Files.fsync(file); // fsync the file
                setChangedFlag(false);
            }
        }

        /**
         * Unlike sync, close writes pending changes without Files.fsync. closed is set last, so
         * writeOut can still run in this call.
         */
        @Override
        public void close() throws IOException {
            super.close();

            if (isChanged()) {
                writeOut();
                setChangedFlag(false);
            }

            closed = true;
        }

        /**
         * Writes the first getBufferSize() bytes through the copy-on-write writeFile. The file is
         * replaced by rename, not edited in place, and its length becomes exactly the used size.
         */
        private void writeOut() throws IOException {
            if (closed)
                throw new IOException("already closed");

            writeFile(file, out -> {
                out.write(getBuffer(), 0, getBufferSize());

                return None.NIL;
            });
        }

        /**
         * Last-chance write-back for an object that was not closed with changes pending. A warning
         * is logged first.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                if (isChanged()) {
                    LoggerFactory.getLogger(getClass()).warn("please close properly, otherwise data loss may occur");
                    writeOut();
                }
            } finally {
                super.finalize();
            }
        }
    }

    /**
     * File opening modes. R, RW, RWS and RWD match RandomAccessFile mode strings, while the rest
     * select other RandomAccess implementations in openRandomAccessFile.
     */
    public enum OpenMode {
        R("r"),
        RW("rw"),

        // -- extensions
        RWU("rw"), // read/write, operations are retried when interrupted
        RWS("rws"),
        RWD("rwd"),
        RWA("rwa"),
        RWMP("rwmp"),
        ;

        /**
         * String passed to RandomAccessFile by openRandomAccessFile. It is used for every mode
         * except RWA and RWMP.
         */
        private final String mMode;

        OpenMode(String mode) {
            mMode = mode;
        }
    }

    /**
     * RandomAccessByteBuffer backed by a READ_WRITE mapping of the file. The channel is kept so
     * that sync can force it and close can trim the file back to the used size.
     */
    private static class MemoryMappedRandomAccessByteBuffer extends RandomAccessByteBuffer {
        private boolean closed;
        private final File file;
        private final FileChannel channel;

        private MemoryMappedRandomAccessByteBuffer(File file,
                                                   FileChannel channel,
                                                   RandomAccessByteBuffer.ByteBufferReallocator reallocator, ByteBuffer buffer) {
            super(reallocator, buffer);
            this.file = file;
            this.channel = channel;
        }

        public static MemoryMappedRandomAccessByteBuffer open(File file, FileChannel.MapMode mode) throws IOException {
            int size = Lang.castInt(file.length());
            // The file is opened "rw" regardless of the mode argument, which only selects the map
            // mode.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Resizing callback given to the superclass. While capacity exceeds the requested
            // size, only the limit moves. Otherwise a new mapping of exactly size1 bytes is made
            // and the old position is carried over. Example: capacity 15000 and request 14000 set
            // the limit to 14000; request 20000 remaps 20000 bytes.
            RandomAccessByteBuffer.ByteBufferReallocator reallocator = (buffer, size1) -> {
                if (buffer.capacity() > size1) {
                    buffer.limit(size1);
                    return buffer;
                } else {
                    ByteBuffer remapped = raf.getChannel().map(mode, 0, size1);
                    remapped.position(buffer.position());

                    return remapped;
                }
            };

            if (size > 0) {
                // Maps half the size again as growth room, at least 8192 bytes, and limits the
                // view to the real size. A 10000-byte file is mapped as 15000 bytes with limit
                // 10000, and the mapping grows the file on disk to 15000.
                ByteBuffer buffer = raf.getChannel().map(mode, 0, Math.max(size / 2 + size, 8192));
                buffer.limit(size);

                return new MemoryMappedRandomAccessByteBuffer(file, raf.getChannel(), reallocator, buffer);
            } else {
                // An empty file is mapped as 8192 bytes with limit 0, so reads see no data until
                // something is written.
                ByteBuffer buffer = raf.getChannel().map(mode, 0, 8192);
                buffer.limit(0);

                return new MemoryMappedRandomAccessByteBuffer(file, raf.getChannel(), reallocator, buffer);
            }
        }

        // --

        @Override
        public void sync() throws IOException {
            // force(true) asks the channel to flush content and metadata, and the changed flag is
            // cleared only after force returns.
            if (closed)
                throw new IOException("already closed");

            super.sync();

            if (isChanged()) {
                channel.force(true);
                setChangedFlag(false);
            }
        }

        /**
         * Mapping past the end extends the file, so on close the channel is cut back to the used
         * size; this happens on every close, whether or not changes are pending.
         */
        @Override
        public void close() throws IOException {
            super.close();

            // No write-back is needed here, because edits went into the mapped region directly.
            // Only the flag is cleared.
            if (isChanged())
                setChangedFlag(false);

            // closed makes repeated close calls skip the truncation and the second channel close.
            if (!closed) {
                channel.truncate(getBufferSize());
                channel.close();
            }

            closed = true;
        }

        /**
         * Only warns. There is no buffer to write out, since the data already lives in the
         * mapping.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                if (isChanged())
                    LoggerFactory.getLogger(getClass()).warn("please close properly, otherwise data loss may occur");
            } finally {
                super.finalize();
            }
        }
    }

    /**
     * Writes go to the delegate first and are then hashed and counted. If the delegate throws, the
     * digest and mHashedBytes stay unchanged. After finish, writes throw until reset is called.
     */
    public static class HashingOutputStream extends OutputStream {
        private final OutputStream mDelegate;
        private final MessageDigest mDigest;
        private boolean mFinished;
        private byte[] mHashBytes;
        private String mHashString;
        private long mHashedBytes;

        public HashingOutputStream(String algorithm, OutputStream delegate) throws NoSuchAlgorithmException {
            mDelegate = delegate;
            mDigest = MessageDigest.getInstance(algorithm);
        }

        /**
         * Closing does not call finish, so a hash must be finished separately before reading it.
         */
        @Override
        public void close() throws IOException {
            mDelegate.close();
        }

        @Override
        public void flush() throws IOException {
            mDelegate.flush();
        }

        @Override
        public void write(byte [] b) throws IOException {
            if (mFinished) throw new IOException("already finished");
            mDelegate.write(b);
            mDigest.update(b);
            mHashedBytes += b.length;
        }

        @Override
        public void write(byte [] b, int off, int len) throws IOException {
            if (mFinished) throw new IOException("already finished");
            mDelegate.write(b, off, len);
            mDigest.update(b, off, len);
            mHashedBytes += len;
        }

        @Override
        public void write(int b) throws IOException {
            if (mFinished) throw new IOException("already finished");
            mDelegate.write(b);
            mDigest.update((byte) b);
            ++mHashedBytes;
        }

        /**
         * digest() also resets the MessageDigest. A second finish without reset raises Panic.
         */
        public void finish() {
            if (mFinished) throw new Panic("already finished");
            mHashBytes = mDigest.digest();
            mHashString = getHashSumFromDigest(mHashBytes);
            mFinished = true;
        }

        /**
         * Clears the result and the counter so the same stream can hash a new run of writes.
         */
        public void reset() {
            mFinished = false;
            mHashBytes = null;
            mHashString = null;
            mHashedBytes = 0;
            mDigest.reset();
        }

        public byte[] getHashBytes() {
            if (!mFinished) throw new Panic("not yet finished");
            // Hands out a copy so that callers cannot alter the stored hash.
            return Arrays.copyOf(mHashBytes, mHashBytes.length);
        }

        /**
         * Returns the stored array without copying. It is null before finish and after reset.
         */
        protected byte [] getHashBytesInternal() {
            return mHashBytes;
        }

        protected MessageDigest getDigest() {
            return mDigest;
        }

        public long getHashedBytes() {
            return mHashedBytes;
        }

        public String getHashString() {
            if (!mFinished) throw new Panic("not yet finished");
            return mHashString;
        }

        /**
         * Renders the digest as lowercase hex, two characters per byte.
         */
        private static String getHashSumFromDigest(byte[] digest) {
            StringBuilder result = new StringBuilder();
            int i;

            for (i = 0; i < digest.length; ++i) {
                // Masking with 255 maps the signed byte into 0 to 255 before formatting. Byte -1
                // gives "ff", and byte 10 gives "a", padded to "0a".
                String hex = Integer.toHexString(digest[i] & 255);
                if (hex.length() == 1) {
                    result.append('0');
                }

                result.append(hex);
            }

            return result.toString();
        }
    }

    /**
     * On InterruptedIOException each method records the exception, seeks back to mPos and calls
     * itself again, so the operation is repeated from its starting position. Retries continue
     * until the call completes or a different IOException is thrown. The caller later learns of
     * the interrupts through wasInterrupted and handleInterrupt.
     */
    private static class UninteruptibleRandomAccessOnRAF implements RandomAccessUninterruptible {
        /**
         * First interrupt still pending. Later interrupts are attached to it as suppressed
         * exceptions.
         */
        private InterruptedIOException mException;
        private final RandomAccessFile mDelegate;
        /**
         * File pointer recorded by the most recent capturePosition call. Interrupt recovery seeks
         * back to it.
         */
        private long mPos;

        public UninteruptibleRandomAccessOnRAF(RandomAccessFile delegate) {
            mDelegate = delegate;
        }

        // -- helpers

        private void noteInterrupt(InterruptedIOException iioe) throws IOException {
            // Keeping the first exception and adding the rest as suppressed lets handleInterrupt
            // rethrow one exception carrying all of them.
            if (mException == null) {
                mException = iioe;
            } else {
                mException.addSuppressed(iioe);
            }

            // Seeking back undoes a partial transfer. Example: a writeInt at position 40
            // interrupted after 2 bytes returns to 40 and writes all 4 bytes again.
            mDelegate.seek(mPos);
        }

        /**
         * Called before each read or write so that an interrupted call can restart from where it
         * began.
         */
        private void capturePosition() throws IOException {
            mPos = mDelegate.getFilePointer();
        }

        // --

        @Override
        public void truncate(long size) throws IOException {
            try {
                capturePosition();
                // The position is captured first because truncate can pull the file pointer back
                // when it lies beyond size.
                mDelegate.getChannel().truncate(size);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                truncate(size);
            }
        }

        @Override
        public long getPosition() throws IOException {
            try {
                return mDelegate.getFilePointer();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return getPosition();
            }
        }

        @Override
        public void setPosition(long pos) throws IOException {
            try {
                mDelegate.seek(pos);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                setPosition(pos);
            }
        }

        @Override
        public String readUTF() throws IOException {
            try {
                capturePosition();
                return mDelegate.readUTF();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readUTF();
            }
        }

        @Override
        public void sync() throws IOException {
            try {
                mDelegate.getFD().sync();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                sync();
            }
        }

        @Override
        public void close() throws IOException {
            try {
                mDelegate.close();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                close();
            }
        }

        // -- RandomAccessFile delegates

        public FileChannel getChannel() {
            return mDelegate.getChannel();
        }

        public FileDescriptor getFD() throws IOException {
            try {
                return mDelegate.getFD();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return getFD();
            }
        }

        public long getFilePointer() throws IOException {
            try {
                return mDelegate.getFilePointer();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return getFilePointer();
            }
        }

        public long length() throws IOException {
            try {
                return mDelegate.length();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return length();
            }
        }

        public int read() throws IOException {
            try {
                capturePosition();
                return mDelegate.read();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return read();
            }
        }

        public int read(byte[] b) throws IOException {
            try {
                capturePosition();
                return mDelegate.read(b);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return read(b);
            }
        }

        /**
         * Same capture, roll-back and retry pattern as the other reads. A retried read refills the
         * array from off, starting again from the captured position.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                capturePosition();
                return mDelegate.read(b, off, len);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return read(b, off, len);
            }
        }

        /**
         * seek moves the pointer itself, so no position is captured. Interrupt recovery uses the
         * last captured mPos before retrying.
         */
        public void seek(long pos) throws IOException {
            try {
                mDelegate.seek(pos);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                seek(pos);
            }
        }

        public void setLength(long newLength) throws IOException {
            try {
                mDelegate.setLength(newLength);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                setLength(newLength);
            }
        }

        /**
         * skipBytes is captured and retried like a read, so an interrupted skip restarts from its
         * original position.
         */
        @Override
        public int skipBytes(int n) throws IOException {
            try {
                capturePosition();
                return mDelegate.skipBytes(n);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return skipBytes(n);
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            try {
                capturePosition();
                mDelegate.write(b);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                capturePosition();
                mDelegate.write(b, off, len);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                write(b, off, len);
            }
        }

        @Override
        public void write(int b) throws IOException {
            try {
                capturePosition();
                mDelegate.write(b);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                write(b);
            }
        }

        @Override
        public void writeBoolean(boolean v) throws IOException {
            try {
                capturePosition();
                mDelegate.writeBoolean(v);
            } catch (InterruptedIOException e) {
                noteInterrupt(e);
                writeBoolean(v);
            }
        }

        @Override
        public void writeByte(int v) throws IOException {
            try {
                capturePosition();
                mDelegate.writeByte(v);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                writeByte(v);
            }
        }

        @Override
        public void writeBytes(String s) throws IOException {
            try {
                capturePosition();
                mDelegate.writeBytes(s);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                writeBytes(s);
            }
        }

        @Override
        public void writeChar(int v) throws IOException {
            try {
                capturePosition();
                mDelegate.writeChar(v);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                writeChar(v);
            }
        }

        @Override
        public void writeChars(String s) throws IOException {
            try {
                capturePosition();
                mDelegate.writeChars(s);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                writeChars(s);
            }
        }

        @Override
        public void writeDouble(double v) throws IOException {
            try {
                capturePosition();
                mDelegate.writeDouble(v);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                writeDouble(v);
            }
        }

        @Override
        public void writeFloat(float v) throws IOException {
            try {
                capturePosition();
                mDelegate.writeFloat(v);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                writeFloat(v);
            }
        }

        @Override
        public void writeInt(int v) throws IOException {
            try {
                capturePosition();
                mDelegate.writeInt(v);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                writeInt(v);
            }
        }

        @Override
        public void writeLong(long v) throws IOException {
            try {
                capturePosition();
                mDelegate.writeLong(v);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                writeLong(v);
            }
        }

        @Override
        public void writeShort(int v) throws IOException {
            try {
                capturePosition();
                mDelegate.writeShort(v);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                writeShort(v);
            }
        }

        @Override
        public void writeUTF(String s) throws IOException {
            try {
                capturePosition();
                mDelegate.writeUTF(s);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                writeUTF(s);
            }
        }

        @Override
        public boolean readBoolean() throws IOException {
            try {
                capturePosition();
                return mDelegate.readBoolean();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readBoolean();
            }
        }

        @Override
        public byte readByte() throws IOException {
            try {
                capturePosition();
                return mDelegate.readByte();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readByte();
            }
        }

        @Override
        public char readChar() throws IOException {
            try {
                capturePosition();
                return mDelegate.readChar();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readChar();
            }
        }

        @Override
        public double readDouble() throws IOException {
            try {
                capturePosition();
                return mDelegate.readDouble();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readDouble();
            }
        }

        @Override
        public float readFloat() throws IOException {
            try {
                capturePosition();
                return mDelegate.readFloat();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readFloat();
            }
        }

        @Override
        public void readFully(byte[] b) throws IOException {
            try {
                capturePosition();
                mDelegate.readFully(b);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                readFully(b);
            }
        }

        @Override
        public void readFully(byte[] b, int off, int len) throws IOException {
            try {
                capturePosition();
                mDelegate.readFully(b, off, len);
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                readFully(b, off, len);
            }
        }

        @Override
        public int readInt() throws IOException {
            try {
                capturePosition();
                return mDelegate.readInt();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readInt();
            }
        }

        @Override
        public String readLine() throws IOException {
            try {
                capturePosition();
                return mDelegate.readLine();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readLine();
            }
        }

        @Override
        public long readLong() throws IOException {
            try {
                capturePosition();
                return mDelegate.readLong();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readLong();
            }
        }

        @Override
        public short readShort() throws IOException {
            try {
                capturePosition();
                return mDelegate.readShort();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readShort();
            }
        }

        @Override
        public int readUnsignedByte() throws IOException {
            try {
                capturePosition();
                return mDelegate.readUnsignedByte();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readUnsignedByte();
            }
        }

        @Override
        public int readUnsignedShort() throws IOException {
            try {
                capturePosition();
                return mDelegate.readUnsignedShort();
            } catch (InterruptedIOException iioe) {
                noteInterrupt(iioe);
                return readUnsignedShort();
            }
        }

        @Override
        public void seek(long distance, Origin origin) throws IOException {
            try {
                // The position is captured once for the whole seek. The nested setPosition and
                // getPosition calls carry their own retry handling.
                capturePosition();
                switch (origin) {
                    case SEEK_SET:
                        setPosition(distance);
                        break;
                    case SEEK_CUR:
                        setPosition(getPosition() + distance);
                        break;
                    case SEEK_END:
                        setPosition(mDelegate.length() + distance);
                        break;
                    default:
                        throw new Panic();
                }
            } catch (InterruptedIOException e) {
                noteInterrupt(e);
                seek(distance, origin);
            }
        }

        // -- RandomAccessUninterruptible

        @Override
        public boolean wasInterrupted() {
            // True while an interrupt is recorded and handleInterrupt has not yet consumed it.
            return mException != null;
        }

        @Override
        public void handleInterrupt() throws InterruptedException, InterruptedIOException {
            // The field is cleared before throwing, so a second call returns normally until a new
            // interrupt occurs. Only the stored InterruptedIOException is thrown, never
            // InterruptedException.
            InterruptedIOException x = mException;
            mException = null;
            if (x != null) {
                throw x;
            }
        }

        @Override
        public void setInterrupted(boolean value) {
            // true installs a fresh exception, replacing any recorded one along with its
            // suppressed list. false discards the record.
            if (value) {
                mException = new InterruptedIOException();
            } else {
                mException = null;
            }
        }
    }

    /**
     * Pass-through input stream that counts bytes delivered to the caller.
     */
    public static class DelegatedInputStream extends InputStream {
        private final InputStream mDelegate;
        private long mReadBytes;

        public DelegatedInputStream(InputStream delegate) {
            mDelegate = delegate;
        }

        @Override
        public int available() throws IOException {
            return mDelegate.available();
        }

        @Override
        public void close() throws IOException {
            mDelegate.close();
        }

        @Override
        public void mark(int readlimit) {
            mDelegate.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return mDelegate.markSupported();
        }

        @Override
        public int read() throws IOException {
            int c = mDelegate.read();
            // End of stream (-1) leaves the count unchanged.
            if (c >= 0) ++mReadBytes;
            return c;
        }

        @Override
        public int read(byte [] b) throws IOException {
            int rc = mDelegate.read(b);
            // Only positive counts are added, so a 0-byte read and -1 both leave mReadBytes as it
            // was.
            if (rc > 0) mReadBytes += rc;
            return rc;
        }

        @Override
        public int read(byte [] b, int off, int len) throws IOException {
            int rc = mDelegate.read(b, off, len);
            if (rc > 0) mReadBytes += rc;
            return rc;
        }

        @Override
        public void reset() throws IOException {
            mDelegate.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            // Adds whatever the delegate reports as skipped, which may be fewer than n.
            long rc = mDelegate.skip(n);
            mReadBytes += rc;
            return rc;
        }

        public long getReadBytes() {
            return mReadBytes;
        }

        /**
         * Lets the caller rebase the counter, for example to 0 before measuring a section of the
         * stream.
         */
        public void setReadBytes(long readBytes) {
            mReadBytes = readBytes;
        }
    }

    /**
     * Pass-through output stream that counts bytes after the delegate accepts them. A write that
     * throws is not counted.
     */
    public static class DelegatedOutputStream extends OutputStream {
        private final OutputStream mDelegate;
        private long mWrittenBytes;

        public DelegatedOutputStream(OutputStream delegate) {
            mDelegate = delegate;
        }

        @Override
        public void close() throws IOException {
            mDelegate.close();
        }

        @Override
        public void flush() throws IOException {
            mDelegate.flush();
        }

        @Override
        public void write(byte [] b) throws IOException {
            // Whole-array writes count b.length. Writing a 16-byte array and then 4 bytes from an
            // offset gives 20.
            mDelegate.write(b);
            mWrittenBytes += b.length;
        }

        @Override
        public void write(byte [] b, int off, int len) throws IOException {
            mDelegate.write(b, off, len);
            mWrittenBytes += len;
        }

        @Override
        public void write(int b) throws IOException {
            mDelegate.write(b);
            ++mWrittenBytes;
        }

        public long getWrittenBytes() {
            return mWrittenBytes;
        }

        /**
         * Lets the caller rebase the counter, for example to carry over a count from an earlier
         * stream.
         */
        public void setWrittenBytes(long writtenBytes) {
            mWrittenBytes = writtenBytes;
        }
    }
}
