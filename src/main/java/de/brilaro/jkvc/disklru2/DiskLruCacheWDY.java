/*
 * Synchronized bookkeeping keeps a byte size per key in an access-ordered map and a running total,
 * and evicts from the eldest end after commits and flushes. Editors write field files into a
 * private directory under .edits, then completeEdit moves them into the entry directory and
 * recounts its size. Snapshots read field files straight from the entry directory and remember the
 * streams they open. Once close has run, get, edit, remove, removeAll and flush throw
 * IllegalStateException.
 */
package de.brilaro.jkvc.disklru2;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * A size-bounded disk cache of entries with named fields, evicting the least recently used entries. Each entry
 * is a directory (named by its key) with one file per field; an edit writes its fields aside and moves them in
 * on {@link Editor#commit()}, so readers see either the old or the new field. Keys must be valid file names
 * (e.g. hashes). Recency is kept in memory and starts from the files' modification times.
 */
public final class DiskLruCacheWDY implements Closeable {

    /**
     * Name of the subdirectory holding uncommitted edits; open skips it when listing entries and
     * deletes it at startup.
     */
    private static final String TMP_DIR = ".edits";

    private final File mDirectory;
    private final File mTmpDir;
    private final long mMaxSize;
    /** key -> size in bytes, in access order (eldest first) */
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys with an Editor outstanding; edit refuses a second editor for them, and eviction and
     * removeAll pass over them.
     */
    private final Set<String> mEditing = new HashSet<>();
    /**
     * Sum of the sizes stored in mEntries, kept in step with every put and remove on the map.
     */
    private long mSize;
    /**
     * Suffix for temporary edit directories, so each edit gets its own directory name.
     */
    private int mEditCounter;
    private boolean mClosed;

    private DiskLruCacheWDY(File directory, long maxSize) {
        mDirectory = directory;
        mTmpDir = new File(directory, TMP_DIR);
        mMaxSize = maxSize;
    }

    /**
     * Opens (creating if needed) the cache in the directory.
     *
     * @param appVersion kept for the callers' versioning of the layout; the layout has one version
     */
    public static DiskLruCacheWDY open(File directory, int appVersion, long maxSize) throws IOException {
        // A limit of zero or less would make every commit evict all entries not being edited, so
        // it is rejected.
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCacheWDY cache = new DiskLruCacheWDY(directory, maxSize);
        // Temporary directories left by edits that were never committed are discarded before
        // entries are counted.
        deleteRecursive(cache.mTmpDir);
        File[] dirs = directory.listFiles();
        List<File> entries = new ArrayList<>();
        if (dirs != null) {
            for (File d : dirs) {
                if (d.isDirectory() && !d.getName().equals(TMP_DIR)) {
                    entries.add(d);
                }
            }
        }
        // Oldest modification time first, so inserting in this order makes the map's eldest entry
        // the least recently used one; e.g. directories touched at 100, 300 and 200 go in as 100,
        // 200, 300.
        entries.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File d : entries) {
            long size = sizeOf(d);
            cache.mEntries.put(d.getName(), size);
            cache.mSize += size;
        }
        return cache;
    }

    /**
     * Sums only the files directly inside dir, not subdirectories; a missing or unreadable
     * directory counts as 0 bytes because listFiles then gives null.
     */
    private static long sizeOf(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.length();
            }
        }
        return size;
    }

    /**
     * Children are deleted before the directory itself because File.delete fails on a non-empty
     * directory; failures are ignored.
     */
    private static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursive(c);
            }
        }
        f.delete();
    }

    /**
     * File name of a field: plain names as they are, others hex encoded.
     */
    static String fieldFileName(String field) {
        // Names of 1 to 100 lower-case letters, digits, underscores or hyphens are used as they
        // are; anything else becomes x_ plus two hex digits per UTF-8 byte, e.g. Name gives
        // x_4e616d65, so Name and name stay distinct files even on case-insensitive file systems.
        if (field.matches("[a-z0-9_\\-]{1,100}")) {
            return field;
        }
        StringBuilder sb = new StringBuilder("x_");
        for (byte b : field.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private File entryDir(String key) {
        return new File(mDirectory, key);
    }

    /**
     * The entry of the key, or null.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        // The lookup on the access-ordered map also moves the key to the most recently used end.
        if (mEntries.get(key) == null) {
            return null;
        }
        File dir = entryDir(key);
        // If the directory has vanished from disk, the stale entry is dropped and its size
        // subtracted.
        if (!dir.isDirectory()) {
            mSize -= mEntries.remove(key);
            return null;
        }
        // Touching the directory's time carries this access over to the order that open rebuilds
        // on the next start.
        dir.setLastModified(System.currentTimeMillis());
        return new Snapshot(dir);
    }

    /**
     * An editor for the entry of the key (existing fields stay unless replaced), or null if another edit of
     * it is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        // Only one editor per key at a time; the caller gets null instead of waiting.
        if (mEditing.contains(key)) {
            return null;
        }
        mEditing.add(key);
        // E.g. the third edit since open for key k goes to .edits/k.2; mkdirs also creates .edits
        // itself on first use.
        File tmp = new File(mTmpDir, key + "." + (mEditCounter++));
        if (!tmp.mkdirs()) {
            // The key is released again so that a failed start does not block later edits.
            mEditing.remove(key);
            throw new IOException("cannot create " + tmp);
        }
        return new Editor(key, tmp);
    }

    /**
     * Runs under the cache lock for both commit and abort; on success each written file is moved
     * over the entry's file of the same name (REPLACE_EXISTING), so fields not written keep their
     * old value. Whatever happens, the temporary directory is deleted and the key leaves mEditing;
     * the cache is trimmed only when no exception escaped.
     */
    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        try {
            if (success) {
                File dir = entryDir(editor.mKey);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                for (Map.Entry<String, File> e : editor.mWritten.entrySet()) {
                    Files.move(e.getValue().toPath(), new File(dir, e.getKey()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                dir.setLastModified(System.currentTimeMillis());
                // Recounting the whole directory includes the fields kept from before; e.g. an
                // entry that grows from 100 to 150 bytes adds 50 to mSize, and a new key adds its
                // full size. The put also moves the key to the most recent end.
                Long old = mEntries.put(editor.mKey, sizeOf(dir));
                mSize += mEntries.get(editor.mKey) - (old == null ? 0 : old);
            }
        } finally {
            deleteRecursive(editor.mTmp);
            mEditing.remove(editor.mKey);
        }
        trimToSize();
    }

    /**
     * Walks from the eldest entry and deletes entries until the total is within the limit; entries
     * being edited are skipped, so the total can stay above the limit when only those remain. Both
     * callers hold the cache lock.
     */
    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
        while (mSize > mMaxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            if (mEditing.contains(eldest.getKey())) {
                continue;
            }
            deleteRecursive(entryDir(eldest.getKey()));
            mSize -= eldest.getValue();
            // Removing through the iterator keeps the walk valid; removing through the map here
            // would throw ConcurrentModificationException.
            it.remove();
        }
    }

    /**
     * Removes the entry of the key.
     *
     * @return true if there was one
     */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        // The directory is deleted even for a key the map does not know, but only a known key
        // returns true and lowers the total.
        Long size = mEntries.remove(key);
        File dir = entryDir(key);
        if (dir.exists()) {
            deleteRecursive(dir);
        }
        if (size == null) {
            return false;
        }
        mSize -= size;
        return true;
    }

    /**
     * Removes every entry which is not being edited.
     */
    public synchronized void removeAll() throws IOException {
        checkNotClosed();
        // The keys are copied because remove changes the map during the loop.
        for (String key : new ArrayList<>(mEntries.keySet())) {
            if (!mEditing.contains(key)) {
                remove(key);
            }
        }
    }

    /**
     * The bytes the entries take.
     */
    public synchronized long size() {
        return mSize;
    }

    public long getMaxSize() {
        return mMaxSize;
    }

    public File getDirectory() {
        return mDirectory;
    }

    /**
     * Committed edits are on disk already; this only trims to the size limit.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
    }

    @Override
    public synchronized void close() throws IOException {
        // Only sets the flag; snapshots and editors already handed out are left as they are.
        mClosed = true;
    }

    /**
     * The fields of an entry at the time it was read (fields replaced later by an edit read the new value).
     */
    public final class Snapshot implements Closeable {
        private final File mDir;
        /**
         * Streams handed out by getInputStream, so that close can close them all.
         */
        private final List<InputStream> mOpen = new ArrayList<>();

        Snapshot(File dir) {
            mDir = dir;
        }

        private File file(String field) {
            return new File(mDir, fieldFileName(field));
        }

        /**
         * A stream of the field's bytes, or null if the entry has no such field; closed with the snapshot.
         */
        public synchronized InputStream getInputStream(String field) {
            // A missing field file shows up as FileNotFoundException, which is turned into null.
            try {
                FileInputStream in = new FileInputStream(file(field));
                mOpen.add(in);
                return in;
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        /**
         * The field as text, or null.
         */
        public String getString(String field) throws IOException {
            File f = file(field);
            // A missing file, or a directory of that name, reads as null.
            if (!f.isFile()) {
                return null;
            }
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }

        /**
         * The field as number; 0 if missing.
         */
        public long getLong(String field) throws IOException {
            String s = getString(field);
            try {
                // Surrounding whitespace is trimmed, e.g. "42\n" reads as 42; a missing field
                // reads as 0, so a missing field and a stored zero look alike.
                return s == null ? 0L : Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                throw new IOException("field " + field + " is not a number: " + s);
            }
        }

        public double getDouble(String field) throws IOException {
            String s = getString(field);
            try {
                return s == null ? 0d : Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                throw new IOException("field " + field + " is not a number: " + s);
            }
        }

        public boolean getBoolean(String field) throws IOException {
            String s = getString(field);
            // True only for the text true in any letter case; a missing field or any other text
            // gives false.
            return s != null && Boolean.parseBoolean(s.trim());
        }

        /**
         * The bytes of all fields.
         */
        public long getSize() {
            // Recomputed from disk on each call, so it reflects edits committed after this
            // snapshot was taken.
            return sizeOf(mDir);
        }

        @Override
        public synchronized void close() {
            // A failure to close one stream is logged and the rest are still closed; the list is
            // then cleared, so a second close does nothing.
            for (InputStream in : mOpen) {
                try {
                    in.close();
                } catch (IOException e) {
                    LoggerFactory.getLogger(DiskLruCacheWDY.class).warn("cannot close " + mDir, e);
                }
            }
            mOpen.clear();
        }
    }

    /**
     * Writes fields of an entry; nothing is visible before {@link #commit()}.
     */
    public final class Editor {
        private final String mKey;
        private final File mTmp;
        /**
         * Field file name to temporary file; writing the same field twice reuses one file and one
         * map entry, so the last write wins.
         */
        private final Map<String, File> mWritten = new HashMap<>();
        /**
         * Set by the first commit or abort; a second commit throws IllegalStateException.
         */
        private boolean mDone;

        Editor(String key, File tmp) {
            mKey = key;
            mTmp = tmp;
        }

        private File fileFor(String field) {
            String name = fieldFileName(field);
            File f = new File(mTmp, name);
            mWritten.put(name, f);
            return f;
        }

        public void set(String field, String value) throws IOException {
            // A null value writes nothing, so the entry's existing value of that field survives
            // the commit.
            if (value == null) {
                return;
            }
            try (OutputStream out = new FileOutputStream(fileFor(field))) {
                out.write(value.getBytes(StandardCharsets.UTF_8));
            }
        }

        /**
         * Numbers and booleans are stored as their text, e.g. 42 as "42", which Snapshot.getLong
         * parses back.
         */
        public void set(String field, long value) throws IOException {
            set(field, Long.toString(value));
        }

        public void set(String field, double value) throws IOException {
            set(field, Double.toString(value));
        }

        public void set(String field, boolean value) throws IOException {
            set(field, Boolean.toString(value));
        }

        /**
         * A stream replacing the field's bytes; write errors are kept and make {@link #commit()} fail.
         */
        public OutputStream newOutputStream(String field) throws IOException {
            // The stream registers itself with this editor when created, so commit can check it
            // for errors.
            return new FaultHidingOutputStream(new FileOutputStream(fileFor(field)));
        }

        /**
         * Streams from newOutputStream are neither flushed nor closed here, and their files are
         * moved as they stand; the first stream with a recorded error turns the commit into an
         * abort, with that error as the cause of the thrown IOException.
         */
        public void commit() throws IOException {
            if (mDone) {
                throw new IllegalStateException("edit already completed");
            }
            // Marked done before completing, so a failing completeEdit cannot be followed by
            // another commit or abort.
            mDone = true;
            for (FaultHidingOutputStream s : mStreams) {
                if (s.mError != null) {
                    completeEdit(this, false);
                    throw new IOException("a field failed to write", s.mError);
                }
            }
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            // Does nothing after a commit or an earlier abort, so it can be called unconditionally
            // in a finally block.
            if (!mDone) {
                mDone = true;
                completeEdit(this, false);
            }
        }

        /**
         * Every FaultHidingOutputStream created by newOutputStream, in creation order.
         */
        private final List<FaultHidingOutputStream> mStreams = new ArrayList<>();

        /**
         * Keeps the first write error instead of throwing it, so the writer can finish; the edit is then
         * aborted on commit.
         */
        public class FaultHidingOutputStream extends FilterOutputStream {
            /**
             * The first IOException seen; later ones are dropped.
             */
            private IOException mError;

            FaultHidingOutputStream(FileOutputStream out) {
                super(out);
                mStreams.add(this);
            }

            /**
             * The cast holds because the constructor only accepts a FileOutputStream.
             */
            public FileOutputStream getDelegate() {
                return (FileOutputStream) out;
            }

            @Override
            public void write(int b) {
                try {
                    out.write(b);
                } catch (IOException e) {
                    fail(e);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // Forwarding the whole array in one call avoids FilterOutputStream's default of
                // writing byte by byte.
                try {
                    out.write(b, off, len);
                } catch (IOException e) {
                    fail(e);
                }
            }

            @Override
            public void flush() {
                try {
                    out.flush();
                } catch (IOException e) {
                    fail(e);
                }
            }

            @Override
            public void close() {
                // Close errors are recorded as well, so a close failure before commit also makes
                // the commit fail.
                try {
                    out.close();
                } catch (IOException e) {
                    fail(e);
                }
            }

            private void fail(IOException e) {
                if (mError == null) {
                    mError = e;
                }
            }
        }
    }
}
