/*
 * Serves reads, writes, deletes, moves, folder creation and entry queries directly against the
 * local file system. Each Path is mapped to a File by its string form, and each Id is turned into
 * a Path first. All Id overloads forward to the Path ones through normal dispatch, so a subclass
 * that overrides only the Path variants changes both. Reads, writes and deletes notify the parent
 * VFSUnix's callbacks afterwards. Queries are matched against four filter kinds, and DTOs for one
 * entry or for a folder's sorted, visible children are fed to the caller's function.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdCreate;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSIdSubSet;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * The transaction of isolation level None: every operation goes to the file system at once. Paths
 * are absolute file system paths; ids are paths with the data source id "local-fs".
 */
class VFSUnixNoneVFSTransaction implements DataSourceTransaction, DSPathRead, DSPathMkDir, DSPathDelete, DSPathMove, DSPathId,
        DSPathWriteFSync, DSPathTransactionRoot, DSIdCreate, DSIdRead, DSIdWrite, DSIdDelete, DSIdMkDir, DSQuery,
        DSIdMirroredLocalFileSystem, DSPathMirroredLocalFileSystem, DSPathSubSet, DSIdSubSet {

    /**
     * The owning data source: it supplies the id used in built ids and DTOs, the callbacks, the
     * capabilities and the shared list of transaction roots.
     */
    protected final VFSUnix mParent;
    /**
     * Supplies the raw child list for children queries; only its path argument is used here, never
     * the storage-root flag.
     */
    private final IProviderLocalChildren mProviderChildren;

    VFSUnixNoneVFSTransaction(VFSUnix parent, IProviderLocalChildren providerChildren) {
        mParent = parent;
        mProviderChildren = providerChildren;
    }

    /**
     * Relies on Path.toString yielding the absolute file system path.
     */
    static File toFile(Path path) {
        return new File(path.toString());
    }

    /**
     * Every abstraction this class implements is served by the transaction itself.
     */
    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
        // Any interface this object or a subclass implements, such as DSPathRead, is satisfied by
        // returning this same object; any other type is an invalidAbstraction error.
        if (type.isInstance(this)) {
            return Result.ok((T) this);
        }
        return Result.err(DSErr.invalidAbstraction(type));
    }

    // ---- reading

    @Override
    public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        Result<Res, DSErr> res = VFSUnix.read(toFile(path), consumer);
        // Callbacks run after every read, also when it failed, and receive only the path.
        for (VFSUnix.VFSUnixCallback cb : mParent.getCallbacks()) {
            cb.onAfterRead(path);
        }
        return res;
    }

    @Override
    public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        // The Path overload is reached by normal dispatch, so a subclass override of it also
        // governs this Id variant.
        return read(id.toPath(), consumer);
    }

    @Override
    public Result<File, DSErr> getLocalFile(Id id) {
        return getLocalFile(id.toPath());
    }

    @Override
    public Result<File, DSErr> getLocalFile(Path path) {
        File file = toFile(path);
        // A missing entry is ResourceNotFound; files and folders alike are returned when present.
        if (!file.exists()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such file: " + file));
        }
        return Result.ok(file);
    }

    // ---- writing

    @Override
    public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
        // As with read, callbacks fire after the write whatever its result.
        Result<Res, DSErr> res = VFSUnix.write(toFile(path), consumer);
        for (VFSUnix.VFSUnixCallback cb : mParent.getCallbacks()) {
            cb.onAfterWrite(path);
        }
        return res;
    }

    @Override
    public <Res> Result<Res, DSErr> write(Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
        return write(id.toPath(), consumer);
    }

    /**
     * New entries without a given place are created in the temporary folder of the system.
     */
    @Override
    public <Res> Result<Id, DSErr> create(ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
        // A random UUID name directly inside java.io.tmpdir keeps separate creates from landing on
        // the same file.
        Path path = Path.createChild(Path.fromFile(new File(System.getProperty("java.io.tmpdir"))), UUID.randomUUID().toString());
        Result<Res, DSErr> res = write(path, consumer);
        if (res.hasErr()) {
            // On a failed write no id is produced; only the error is passed on, with its result
            // type recast.
            return Result.castErr(res);
        }
        // The id pairs the temporary path with the parent's data source id.
        return Result.ok(path.toId(mParent.getId()));
    }

    @Override
    public Result<None, DSErr> delete(Path path) {
        Result<None, DSErr> res = VFSUnix.delete(toFile(path));
        // Callbacks fire after the delete even when it failed.
        for (VFSUnix.VFSUnixCallback cb : mParent.getCallbacks()) {
            cb.onAfterDelete(path);
        }
        return res;
    }

    @Override
    public Result<None, DSErr> delete(Id id) {
        return delete(id.toPath());
    }

    @Override
    public Result<None, DSErr> createDirectory(Path path) {
        return VFSUnix.mkdirs(toFile(path));
    }

    @Override
    public Result<None, DSErr> createDirectory(Id id) {
        return createDirectory(id.toPath());
    }

    /**
     * Without ReplaceExisting an existing target is an error; with it, the target is deleted
     * first.
     */
    @Override
    public Result<None, DSErr> move(Path source, Path target, CopyOption... options) {
        File src = toFile(source);
        File dst = toFile(target);
        // The source is checked before anything about the target, so nothing gets deleted for a
        // move that cannot take place.
        if (!src.exists()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such file: " + src));
        }
        if (dst.exists()) {
            boolean replace = false;
            // Any ReplaceExisting among the options allows replacing; all options are still passed
            // on to VFSUnix.move.
            for (CopyOption o : options) {
                replace |= o == DSPathMove.StandardCopyOption.ReplaceExisting;
            }
            if (!replace) {
                return Result.err(new DSErr(DSErr.DSErrType.NotUnique, "target exists: " + dst));
            }
            // The existing target is removed before the move; if that fails, the move is not
            // attempted and the delete error is returned.
            Result<None, DSErr> del = VFSUnix.delete(dst);
            if (del.hasErr()) {
                return del;
            }
        }
        File dstParent = dst.getParentFile();
        // Missing parent folders of the target are created so the move has a folder to land in.
        if (dstParent != null && !dstParent.exists()) {
            dstParent.mkdirs();
        }
        return VFSUnix.move(src, dst, options);
    }

    @Override
    public Result<None, DSErr> addRoot(Path path) {
        // The list lives on the parent and is shared by its transactions; the check keeps each
        // root in it once.
        if (!mParent.mTransactionsRoots.contains(path)) {
            mParent.mTransactionsRoots.add(path);
        }
        return Result.none();
    }

    /**
     * A data source of the folder's content under its own id, with paths relative to the folder.
     */
    @Override
    public Result<DataSource, DSErr> subset(String prefix, Path subPath) {
        // Both overloads build the same pair: the Path one derives the id using the parent's id,
        // and the Id one derives the path from the id.
        VFSSubId sub = new VFSSubId(prefix, mParent, subPath.toId(mParent.getId()));
        return Result.ok(new VFSSubPath(prefix, sub, subPath));
    }

    @Override
    public Result<DataSource, DSErr> subset(String prefix, Id subPath) {
        VFSSubId sub = new VFSSubId(prefix, mParent, subPath);
        return Result.ok(new VFSSubPath(prefix, sub, subPath.toPath()));
    }

    // ---- queries

    @Override
    public Result<Capabilities, DSErr> getCapabilities() {
        return Result.ok(mParent.getCapabilities());
    }

    @Override
    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> then) {
        // Filters are tried in a fixed order: by id, by path, children by id, then children by
        // path. The first one the query matches decides, and a query matching none is an
        // invalidQuery error.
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
        // A single entry, folder or file, yields an iterator of exactly one DTO.
        File file = toFile(path);
        if (!file.exists()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such file: " + file));
        }
        return then.apply(DS.iteratorFrom(Collections.singletonList(toDTO(file))));
    }

    /**
     * The children in name order; a file or a missing folder has none.
     */
    private <T> Result<T, DSErr> children(Path path, Function<Result<T, DSErr>, Iterator<DTO>> then) {
        // The provider reports a missing path or a plain file as an empty list, so such queries
        // still call then with no entries; only a provider error stops here.
        Result<List<File>, DSErr> files = mProviderChildren.getLocalPathChildren(path.toString(), null);
        if (files.hasErr()) {
            return Result.castErr(files);
        }
        // Copied before sorting so the provider's list is left untouched.
        List<File> sorted = new ArrayList<>(files.get());
        // Case-sensitive String order of the names, so B.txt sorts before a.txt.
        Collections.sort(sorted, (a, b) -> a.getName().compareTo(b.getName()));
        List<DTO> dtos = new ArrayList<>(sorted.size());
        for (File f : sorted) {
            // Filtering happens after sorting; the base class hides nothing, while a subclass may
            // hide its bookkeeping entries.
            if (isVisible(f)) {
                dtos.add(toDTO(f));
            }
        }
        return then.apply(DS.iteratorFrom(dtos));
    }

    /**
     * Hook for transactions that keep bookkeeping files next to the entries.
     */
    protected boolean isVisible(File file) {
        return true;
    }

    /**
     * The file system root has no parent, so it gets only the fields that need none.
     */
    private DTO toDTO(File file) {
        // A null parent means the file system root; it maps to the empty id and the root path,
        // with an empty display name.
        if (file.getParentFile() == null) {
            return DTOBuilder.define(mParent.getId())
                    .put(DTId.class, new DTId(Id.createEmpty(mParent.getId())))
                    .put(DTPath.class, new DTPath(Path.getRoot()))
                    .put(DTEntryType.class, DTEntryType.fromFile(file))
                    .put(DTDisplayName.class, new DTDisplayName(""))
                    .put(DTLocalFile.class, new DTLocalFile(file))
                    .put(DTLastMod.class, new DTLastMod(file.lastModified()))
                    .create();
        }
        // Every other entry is described by the parent's FileAdapter.
        return new VFSUnix.FileAdapter(mParent, file).getDTO();
    }
}
