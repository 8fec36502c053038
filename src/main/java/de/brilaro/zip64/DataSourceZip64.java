/*
 * Presents a zip file as a data source of folders and files addressed by Path. Each call to
 * execute opens a fresh Tx, which reads the archive's directory into a sorted map of paths. Reads,
 * queries and id lookups are answered from that map, and every write is staged in a temporary
 * file. When the transaction function returns ok and something changed, Tx copies all entries into
 * a new archive beside the file and moves it over the original. The Tx is closed in every case,
 * which closes the zip and deletes the staging files; execute is synchronized, so transactions on
 * one instance run one at a time.
 */
package de.brilaro.zip64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import io.Streams;

import net.lingala.zip4j.exception.ZipException;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * A zip file (Zip64 where sizes need it) as a data source. Reads see the archive; writes and new
 * folders of a transaction are kept in temporary files and written into the archive when the
 * transaction ends with an ok result, so the file is a complete archive after every transaction.
 */
public class DataSourceZip64 implements DataSource {

    /**
     * "zip64-" plus the file name; it is the data source id and goes into entry ids, DTOs and
     * errors.
     */
    private final File mFile;
    private final String mId;
    private final Capabilities mCapabilities;

    /**
     * A missing file is an empty archive until the first write.
     */
    public DataSourceZip64(File file) throws IOException, ZipException {
        mFile = file;
        mId = "zip64-" + file.getName();
        // A missing file is accepted here; anything at the path that is not a regular file is
        // rejected.
        if (file.exists() && !file.isFile()) {
            throw new IOException("not a file: " + file);
        }
        // Declares as guaranteed the four queries withEntries answers, the abstractions Tx
        // implements and the fields toDTO fills.
        mCapabilities = Capabilities.CapabilitiesBuilder.declare()
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
                .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
                .addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
                .addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class))
                .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
                .create();
    }

    /**
     * Empty segments are dropped, so the folder name "a/b/" and "a/b" give the same path and
     * doubled slashes have no effect. Example: "docs//x.txt" gives the segments docs and x.txt.
     */
    private static Path toPath(String name) {
        List<String> parts = new ArrayList<>();
        for (String p : name.split("/")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        return Path.create(parts.toArray(new String[0]));
    }

    private static String toName(Path path, boolean directory) {
        // The first character of the joined text is dropped so the name has no leading slash;
        // folders get the trailing "/" that marks a directory entry in a zip. Example: folder a/b
        // gives "a/b/".
        String s = path.join("/").substring(1);
        return directory ? s + "/" : s;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public synchronized <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transaction) {
        // Every transaction starts from the archive as it is on disk now, so nothing staged by an
        // earlier transaction survives into this one.
        Tx tx;
        try {
            tx = new Tx();
        } catch (IOException e) {
            return Result.err(DS.mapDSErr(e, "unable to open zip " + mFile, mId, null));
        }
        try {
            Result<T, DSErr> res = transaction.apply(tx);
            // Only an ok result with changes rewrites the archive; an error result or an exception
            // from the function leaves the file as it was, and close deletes the staged writes.
            if (res.isOk() && tx.isModified()) {
                Result<None, DSErr> written = tx.writeArchive();
                // A write failure replaces the transaction's ok result with the error, so the
                // caller never sees success for changes that did not reach the file.
                if (written.hasErr()) {
                    return Result.castErr(written);
                }
            }
            return res;
        } finally {
            // Runs only after writeArchive, which still needs the open ZipFile to copy the
            // unchanged entries.
            tx.close();
        }
    }

    @Override
    public String toString() {
        return "DataSourceZip64{" + mFile + "}";
    }

    /**
     * One entry: in the archive (zipEntry), staged in a temporary file (staged) or a folder
     * (both null).
     */
    private static class Entry {
        ZipEntry zipEntry;
        File staged;
        /**
         * Milliseconds: the zip entry's time, the write or creation time, or for an implicitly
         * created parent folder the time of the entry that caused it.
         */
        long lastMod;
    }

    private class Tx implements DataSourceTransaction, DSPathRead, DSIdRead, DSPathWrite, DSPathMkDir, DSPathId, DSQuery {
        /**
         * null when there is no archive on disk yet.
         */
        private final ZipFile mZip;
        /**
         * The TreeMap relies on Path's natural ordering, which is also the order entries are
         * written into the new archive.
         */
        private final Map<Path, Entry> mEntries = new TreeMap<>();
        /**
         * Created on the first write only, so a read-only transaction makes no temporary
         * directory.
         */
        private File mStagingDir;
        private boolean mModified;

        Tx() throws IOException {
            // The root is always present as a folder, so queries on the root and its children work
            // even for an empty or missing archive.
            mEntries.put(Path.getRoot(), new Entry());
            // A missing or zero-length file counts as an empty archive with no ZipFile; then only
            // entries added in this transaction exist.
            if (mFile.isFile() && mFile.length() > 0) {
                mZip = new ZipFile(mFile);
                Enumeration<? extends ZipEntry> en = mZip.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    Entry entry = new Entry();
                    // Folder entries of the archive become Entries with no zipEntry, so they are
                    // written back as directories and cannot be read as files.
                    entry.zipEntry = e.isDirectory() ? null : e;
                    entry.lastMod = e.getTime();
                    // A folder entry listed after its children replaces the implicit folder that
                    // add made for them and brings its own time.
                    add(toPath(e.getName()), entry);
                }
            } else {
                mZip = null;
            }
        }

        /**
         * Adds the entry and its missing parent folders.
         */
        private void add(Path path, Entry entry) {
            mEntries.put(path, entry);
            Optional<Path> parent = path.getParent();
            // Climbs until it meets a parent already in the map, because add always fills in all
            // ancestors, so everything above that parent exists. Example: adding a/b/c.txt to a
            // map holding only the root creates a/b and then a.
            while (parent.isPresent() && !mEntries.containsKey(parent.get())) {
                Entry dir = new Entry();
                dir.lastMod = entry.lastMod;
                mEntries.put(parent.get(), dir);
                parent = parent.get().getParent();
            }
        }

        boolean isModified() {
            return mModified;
        }

        void close() {
            // Close errors are ignored so the staging cleanup below still runs.
            try {
                if (mZip != null) {
                    mZip.close();
                }
            } catch (IOException e) {
                // closing is best effort
            }
            if (mStagingDir != null) {
                // Only files directly in the staging directory are deleted, which covers
                // everything write creates there.
                File[] files = mStagingDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                mStagingDir.delete();
            }
        }

        /**
         * Writes all entries into a new archive beside the file and puts it in place.
         */
        Result<None, DSErr> writeArchive() {
            // The new archive is written as "<name>.tmp" in the same folder as the file, and an
            // existing file of that name is overwritten.
            File tmp = new File(mFile.getAbsoluteFile().getParentFile(), mFile.getName() + ".tmp");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
                for (Map.Entry<Path, Entry> e : mEntries.entrySet()) {
                    Path path = e.getKey();
                    Entry entry = e.getValue();
                    // The root has no zip entry of its own.
                    if (path.getSegmentCount() == 0) {
                        continue;
                    }
                    // An entry with neither source is a folder and gets a name ending in "/" and
                    // no data.
                    boolean dir = entry.zipEntry == null && entry.staged == null;
                    ZipEntry ze = new ZipEntry(toName(path, dir));
                    ze.setTime(entry.lastMod);
                    out.putNextEntry(ze);
                    if (entry.staged != null) {
                        // Staged content wins over the archive's older content at the same path,
                        // because write replaced that path's Entry.
                        Files.copy(entry.staged.toPath(), out);
                    } else if (entry.zipEntry != null) {
                        // Unchanged files are copied from the still-open source archive.
                        try (InputStream in = mZip.getInputStream(entry.zipEntry)) {
                            Streams.transfer(in, out);
                        }
                    }
                    out.closeEntry();
                }
            } catch (IOException e) {
                // On failure the partial archive is removed and the original file is untouched.
                tmp.delete();
                return Result.err(DS.mapDSErr(e, "unable to write zip " + mFile, mId, null));
            }
            try {
                // The original file stays in place until this move replaces it with the finished
                // archive.
                Files.move(tmp.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return Result.none();
            } catch (IOException e) {
                tmp.delete();
                return Result.err(DS.mapDSErr(e, "unable to replace zip " + mFile, mId, null));
            }
        }

        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
            // Tx itself implements every abstraction it declares, so a matching interface returns
            // the Tx; isInstance checks the cast.
            if (type.isInstance(this)) {
                return Result.ok((T) this);
            }
            return Result.err(DSErr.invalidAbstraction(type));
        }

        @Override
        public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
            Entry e = mEntries.get(path);
            // Folders and unknown paths are both reported as not found for reading.
            if (e == null || (e.zipEntry == null && e.staged == null)) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a file in " + mFile + ": " + path));
            }
            // A file written earlier in the same transaction is read from its staged copy, so
            // reads see the transaction's own writes. The stream is closed once the consumer
            // returns.
            try (InputStream in = e.staged != null ? Files.newInputStream(e.staged.toPath()) : mZip.getInputStream(e.zipEntry)) {
                return consumer.apply(in);
            } catch (IOException ex) {
                return Result.err(DSErr.channelIoErr("failed to read " + path, ex, mId, path));
            }
        }

        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
            // Ids convert straight to paths, so id reads share the path logic.
            return read(id.toPath(), consumer);
        }

        @Override
        public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
            // The root, with zero segments, can never be a file.
            if (path.getSegmentCount() == 0) {
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot write the root of " + mFile));
            }
            try {
                if (mStagingDir == null) {
                    // The staging directory is made under the system temp directory on the first
                    // write and removed by close.
                    mStagingDir = Files.createTempDirectory("zip64").toFile();
                }
                File staged = File.createTempFile("entry", ".bin", mStagingDir);
                Result<Res, DSErr> res;
                try (OutputStream out = new FileOutputStream(staged)) {
                    // If the consumer throws, nothing is registered. If it returns normally, the
                    // entry is registered even for an error result; that result is passed on, and
                    // the transaction's final result decides whether the archive is rewritten.
                    res = consumer.apply(out);
                }
                Entry entry = new Entry();
                entry.staged = staged;
                entry.lastMod = System.currentTimeMillis();
                // add replaces any earlier entry at the path and creates missing parents, so
                // writing a/b/c.txt also creates the folders a and a/b.
                add(path, entry);
                mModified = true;
                return res;
            } catch (IOException e) {
                return Result.err(DSErr.channelIoErr("failed to write " + path, e, mId, path));
            }
        }

        @Override
        public Result<None, DSErr> createDirectory(Path path) {
            Entry existing = mEntries.get(path);
            // Creating a folder that already exists succeeds without marking the transaction
            // modified; a file at that path is an error.
            if (existing != null) {
                if (existing.zipEntry != null || existing.staged != null) {
                    return Result.err(new DSErr(DSErr.DSErrType.NotUnique, "a file is in the way: " + path));
                }
                return Result.none();
            }
            Entry dir = new Entry();
            dir.lastMod = System.currentTimeMillis();
            // Missing parent folders are created too.
            add(path, dir);
            mModified = true;
            return Result.none();
        }

        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            return Result.ok(mCapabilities);
        }

        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> then) {
            // The queries are tried in a fixed order: by id, by path, children by id, then
            // children by path. The first one that matches is answered, and anything else is an
            // invalid query.
            Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
            if (byId.isPresent()) {
                return entry(byId.get().getId().toPath(), then);
            }
            Optional<QueryByFilterPath.QueryByFilterPathAccess> byPath = Queries.getMaster(QueryByFilterPath.class).apply(query);
            if (byPath.isPresent()) {
                return entry(byPath.get().getPath(), then);
            }
            Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> idChildren = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
            if (idChildren.isPresent()) {
                return children(idChildren.get().getParentId().toPath(), then);
            }
            Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> pathChildren = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
            if (pathChildren.isPresent()) {
                return children(pathChildren.get().getParentPath(), then);
            }
            return Result.err(DSErr.invalidQuery(query));
        }

        private <T> Result<T, DSErr> entry(Path path, Function<Result<T, DSErr>, Iterator<DTO>> then) {
            // Gives one DTO for any known path, folders and the root included; an unknown path is
            // not found.
            if (!mEntries.containsKey(path)) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not in " + mFile + ": " + path));
            }
            return then.apply(DS.iteratorFrom(Collections.singletonList(toDTO(path))));
        }

        private <T> Result<T, DSErr> children(Path parent, Function<Result<T, DSErr>, Iterator<DTO>> then) {
            List<DTO> dtos = new ArrayList<>();
            for (Path p : mEntries.keySet()) {
                // Direct children only: exactly one more segment and the parent as prefix.
                // Example: parent a gives a/b and a/c.txt but not a/b/d. Every key is scanned, so
                // the cost grows with the number of entries.
                if (p.getSegmentCount() == parent.getSegmentCount() + 1 && p.startsWith(parent)) {
                    dtos.add(toDTO(p));
                }
            }
            return then.apply(DS.iteratorFrom(dtos));
        }

        private DTO toDTO(Path path) {
            Entry e = mEntries.get(path);
            // Same folder test as elsewhere: neither an archive entry nor a staged file.
            boolean file = e.zipEntry != null || e.staged != null;
            DTOBuilder b = DTOBuilder.define(mId)
                    .put(DTId.class, new DTId(path.toId(mId)))
                    .put(DTPath.class, new DTPath(path))
                    .put(DTDisplayName.class, new DTDisplayName(path.getName()))
                    .put(DTEntryType.class, new DTEntryType(file ? DTEntryType.EntryType.Regular : DTEntryType.EntryType.Directory))
                    .put(DTLastMod.class, new DTLastMod(e.lastMod));
            // Only the root has no parent, so only its DTO lacks the parent path and parent id.
            if (path.getParent().isPresent()) {
                b.put(DTParentPath.class, new DTParentPath(path.getParent().get()));
                b.put(DTParentId.class, new DTParentId(path.getParent().get().toId(mId)));
            }
            if (file) {
                // A staged file reports its current length, and an archive file its uncompressed
                // size from the zip entry, which is -1 when the archive does not record it.
                b.put(DTBlobSize.class, new DTBlobSize(e.staged != null ? e.staged.length() : e.zipEntry.getSize()));
            }
            return b.create();
        }
    }
}
