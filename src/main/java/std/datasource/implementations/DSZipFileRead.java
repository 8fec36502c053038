/*
 * Serves the entries of a zip archive through the data-source interfaces for path and id reads and
 * for four query shapes. The first execute opens the archive and builds a sorted map from every
 * path to its ZipEntry, adding each missing ancestor folder; later calls reuse that map until
 * destroy clears it. Each transaction is a Tx that holds the map, answers reads by streaming
 * entries from the shared ZipFile, and answers queries by building DTOs from the map alone.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import std.ExceptionalFunction;
import std.Function;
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
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * A zip archive as a read-only data source. Folders are the ones named in the archive plus the
 * parents of all entries; ids are paths. {@link #destroy()} closes the archive.
 */
public class DSZipFileRead implements DataSource {

    private final String mId;
    private final File mFile;
    private final Capabilities mCapabilities;
    /**
     * Set by open and cleared by destroy; Tx opens entry streams from it.
     */
    private ZipFile mZip;
    /**
     * path -> entry, null for folders that only exist as parents
     */
    private Map<Path, ZipEntry> mEntries;

    public DSZipFileRead(String id, File zipFile) throws IOException {
        mId = id;
        mFile = zipFile;
        // Declares what this source supports: lookup by id or path, children by parent id or path,
        // no isolation, the three read abstractions Tx implements and the eight DTO fields toDTO
        // can fill. The archive is not opened here but on the first execute.
        mCapabilities = Capabilities.CapabilitiesBuilder.declare()
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
                .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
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
     * Turns a zip entry name into a Path and drops empty segments, so a leading, trailing or
     * doubled slash changes nothing: both "a/b/" (a directory entry) and "/a//b" give the
     * two-segment path a/b.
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

    /**
     * Returns the cached map when mEntries is set, and otherwise opens the archive and fills a new
     * map. The map is published only after the loop finishes, so a failure leaves mEntries null
     * and the next call tries again.
     */
    private synchronized Result<Map<Path, ZipEntry>, DSErr> open() {
        if (mEntries != null) {
            return Result.ok(mEntries);
        }
        try {
            mZip = new ZipFile(mFile);
            Map<Path, ZipEntry> entries = new TreeMap<>();
            // The root goes in first, so every parent walk below ends at a key that is already
            // present.
            entries.put(Path.getRoot(), null);
            Enumeration<? extends ZipEntry> en = mZip.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                Path p = toPath(e.getName());
                // Directory entries store null, like folders known only as parents, so a null
                // value marks a folder and a ZipEntry marks a file.
                entries.put(p, e.isDirectory() ? null : e);
                Optional<Path> parent = p.getParent();
                // Adds missing ancestors and stops at the first one already present, since every
                // key's ancestors are keys too. Adding "a/b/c.txt" to a map that holds only the
                // root adds a/b and a and stops at the root; a following "a/b/d.txt" stops at a/b
                // at once.
                while (parent.isPresent() && !entries.containsKey(parent.get())) {
                    entries.put(parent.get(), null);
                    parent = parent.get().getParent();
                }
            }
            mEntries = entries;
            return Result.ok(mEntries);
        } catch (IOException e) {
            return Result.err(DS.mapDSErr(e, "unable to open zip " + mFile, mId, null));
        }
    }

    /**
     * Closes the archive; a later transaction opens it again.
     */
    public synchronized void destroy() {
        if (mZip != null) {
            try {
                mZip.close();
            } catch (IOException e) {
                // closing is best effort
            }
        }
        // Clearing mEntries is what makes the next open read the archive again; mZip is cleared
        // even when close failed.
        mZip = null;
        mEntries = null;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transaction) {
        // isolationLevel is not consulted, since the capabilities declare only None. An open
        // failure is returned before the transaction runs.
        Result<Map<Path, ZipEntry>, DSErr> entries = open();
        if (entries.hasErr()) {
            return Result.castErr(entries);
        }
        return transaction.apply(new Tx(entries.get()));
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return "DSZipFileRead{" + mId + ", " + mFile + "}";
    }

    /**
     * Tx implements the three read abstractions and querying itself, so getAbstraction hands out
     * the transaction object.
     */
    private class Tx implements DataSourceTransaction, DSPathRead, DSIdRead, DSPathId, DSQuery {
        private final Map<Path, ZipEntry> mTxEntries;

        Tx(Map<Path, ZipEntry> entries) {
            mTxEntries = entries;
        }

        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
            // The isInstance check guards the unchecked cast; any type that Tx does not implement
            // gives invalidAbstraction.
            if (type.isInstance(this)) {
                return Result.ok((T) this);
            }
            return Result.err(DSErr.invalidAbstraction(type));
        }

        @Override
        public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
            // A null value covers both absent paths and folders, so reading a folder also reports
            // ResourceNotFound.
            ZipEntry e = mTxEntries.get(path);
            if (e == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a file in " + mFile + ": " + path));
            }
            // The stream closes when consumer returns, so consumer must finish reading inside the
            // call; an IOException from opening the stream or from consumer becomes a channel
            // error.
            try (InputStream in = mZip.getInputStream(e)) {
                return consumer.apply(in);
            } catch (IOException ex) {
                return Result.err(DSErr.channelIoErr("failed to read " + path, ex, mId, path));
            }
        }

        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
            return read(id.toPath(), consumer);
        }

        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            return Result.ok(mCapabilities);
        }

        /**
         * Tries the four supported query shapes in a fixed order: by id, by path, children by id,
         * children by path. It answers with the first one whose master yields an access object;
         * any other query gives an invalidQuery error.
         */
        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> then) {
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
            // Uses containsKey rather than a null check, because folders are keys with null values
            // and must still be found.
            if (!mTxEntries.containsKey(path)) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not in " + mFile + ": " + path));
            }
            return then.apply(DS.iteratorFrom(Collections.singletonList(toDTO(path))));
        }

        /**
         * Scans all keys and keeps those one segment deeper than parent that start with it: for
         * parent a, a/b is kept but a/b/c and a are not. A parent that is not in the map gives an
         * empty iterator, not ResourceNotFound. The results come out in the TreeMap's key order.
         */
        private <T> Result<T, DSErr> children(Path parent, Function<Result<T, DSErr>, Iterator<DTO>> then) {
            List<DTO> dtos = new ArrayList<>();
            for (Path p : mTxEntries.keySet()) {
                if (p.getSegmentCount() == parent.getSegmentCount() + 1 && p.startsWith(parent)) {
                    dtos.add(toDTO(p));
                }
            }
            return then.apply(DS.iteratorFrom(dtos));
        }

        /**
         * Builds the DTO from the path alone for folders; only files, which have a ZipEntry, get
         * DTBlobSize and DTLastMod. ZipEntry.getSize and getTime return -1 when the archive does
         * not record the value, and that -1 is stored as it is.
         */
        private DTO toDTO(Path path) {
            ZipEntry e = mTxEntries.get(path);
            DTOBuilder b = DTOBuilder.define(mId)
                    .put(DTId.class, new DTId(path.toId(mId)))
                    .put(DTPath.class, new DTPath(path))
                    .put(DTDisplayName.class, new DTDisplayName(path.getName()))
                    .put(DTEntryType.class, new DTEntryType(e == null ? DTEntryType.EntryType.Directory : DTEntryType.EntryType.Regular));
            // The root has no parent, so its DTO lacks DTParentPath and DTParentId.
            if (path.getParent().isPresent()) {
                b.put(DTParentPath.class, new DTParentPath(path.getParent().get()));
                b.put(DTParentId.class, new DTParentId(path.getParent().get().toId(mId)));
            }
            if (e != null) {
                b.put(DTBlobSize.class, new DTBlobSize(e.getSize()));
                b.put(DTLastMod.class, new DTLastMod(e.getTime()));
            }
            return b.create();
        }
    }
}
