/*
 * Wraps one detached project as an importable revision: the constructor reads the project's
 * metadata once through withSource and MCFInfo.parse, and the getters only return that cached
 * result. insert reopens the same source and copies its top-level entries into the destination
 * transaction, leaving out entries named "revisions". withSource is how both steps reach the
 * project: a directory is opened as a sub data source, any other file as a read-only zip, and the
 * supplied function runs inside one transaction of it. Failures on these paths are reported as
 * MigrationException.
 */
package de.brilaro.cewe.project.mps2x;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;

import java.io.File;
import java.io.IOException;
import java.util.List;

import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DSZipFileRead;

/**
 * Takes a detached mcf project and reads its details so that it can be offered as a project revision and inserted
 * into a workspace. The source project itself is only read.
 */
class MCFImporter implements CWWorkspace.CWDetachedProjectRevision {
    private final MCFProject mProject;
    private final MCFInfo mInfo;

    /**
     * Parsing happens here, so a project whose metadata cannot be read fails at construction
     * rather than when it is listed or inserted.
     */
    MCFImporter(MCFProject project) throws CWWorkspace.MigrationException {
        mProject = project;
        mInfo = withSource(MCFInfo::parse);
    }

    @Override
    public long getVersion() {
        return mInfo.getVersion();
    }

    @Override
    public CWWorkspace.PhotoworldProjectType getProjectModelKind() {
        return mInfo.getType();
    }

    @Override
    public String getDisplayName() {
        return mInfo.getTitle();
    }

    @Override
    public DTArticles.CWArticles getArticles() {
        return mInfo.getArticles();
    }

    @Override
    public void insert(DataSourceTransaction dst) throws CWWorkspace.MigrationException {
        // The lambda must return a value of the generic result type, so None.NIL is returned as an
        // empty result once the copy has succeeded.
        withSource(src -> {
            // Copying starts at the root on both sides, so the project's layout is reproduced at
            // the root of dst.
            Result<Long, DSErr> res = copyRecursiveWithoutBackups(src, Path.getRoot(), dst, Path.getRoot());
            if (res.hasErr()) {
                throw new CWWorkspace.MigrationException("failed to copy extra", res.getErr().asException());
            }
            return None.NIL;
        });
    }

    @Override
    public long getLastModified() {
        return mInfo.getLastModified();
    }

    <E> E withSource(ExceptionalFunction<E, DataSourceTransaction, CWWorkspace.MigrationException> fn) throws CWWorkspace.MigrationException {

        Optional<File> file = mProject.getLocalFile();
        // Only projects backed by a local file or directory can be read; anything else is rejected
        // before any I/O.
        if (!file.isPresent()) {
            throw new CWWorkspace.MigrationException("there is no local source file present. This is not supported");
        }
        if (file.get().isDirectory()) {
            Result<DataSource, DSErr> fileRes = VFS.subDataSource(file.get().getName(), file.get());
            if (fileRes.hasErr()) {
                throw new CWWorkspace.MigrationException("not able to get sub datasource", fileRes.getErr().asException());
            }
            // The function's MigrationException cannot leave the transaction callback, so it is
            // wrapped into a DSErr here and turned back into a new MigrationException below, with
            // the original kept as cause.
            Result<E, DSErr> res = fileRes.get().execute(DataSource.IsolationLevel.Default, txn -> {
                try {
                    return Result.ok(fn.apply(txn));
                } catch (CWWorkspace.MigrationException e) {
                    return Result.err(DSErr.auto(e));
                }
            });
            if (res.hasErr()) {
                throw new CWWorkspace.MigrationException("failed to apply source job", res.getErr().asException());
            }
            return res.get();
        } else {
            try {
                // Anything that is not a directory is opened as a zip archive.
                DSZipFileRead fileDS = new DSZipFileRead(file.get().getName(), file.get());
                try {
                    Result<E, DSErr> res = fileDS.execute(DataSource.IsolationLevel.Default, txn -> {
                        try {
                            return Result.ok(fn.apply(txn));
                        } catch (CWWorkspace.MigrationException e) {
                            return Result.err(DSErr.auto(e));
                        }
                    });
                    if (res.hasErr()) {
                        throw new CWWorkspace.MigrationException("failed to apply source job", res.getErr().asException());
                    }
                    return res.get();

                } finally {
                    // The zip data source is destroyed in finally, so it is released whether the
                    // job succeeded, returned an error or threw.
                    fileDS.destroy();
                }
            } catch (IOException e) {
                // An IOException from this block, such as a file that is not a readable zip, is
                // reported with the file in the message.
                throw new CWWorkspace.MigrationException("not able to open zip: " + file.get(), e);
            }
        }

    }

    /**
     * Copies all entries of the given source path into the destination path, but skips entries named "revisions".
     *
     * @param src The transaction to copy from
     * @return the number of bytes copied
     * @throws CWWorkspace.MigrationException
     */
    static Result<Long, DSErr> copyRecursiveWithoutBackups(DataSourceTransaction src, Path srcPath, DataSourceTransaction dst, Path dstPath) throws CWWorkspace.MigrationException {
        // Only the direct children of srcPath are listed here; each directory is handed whole to
        // DS.copyDirectory.
        Result<List<DTO>, DSErr> l = DS.list(src, srcPath);
        if (l.hasErr()) {
            return Result.castErr(l);
        }
        // Running total of the byte counts returned by each copy.
        long count = 0L;
        for (DTO dto : l.get()) {

            Path entryPath = dto.get(DTPath.class, null);
            if (entryPath == null) {
                throw new CWWorkspace.MigrationException("src dto does not have a path: " + dto);
            }
            // The entry's path relative to srcPath is re-rooted under dstPath, so with both at the
            // root an entry keeps the same path in dst.
            Path currentPath = Path.merge(dstPath, entryPath.relativeTo(srcPath));
            // The name comparison is exact and case-sensitive, and it applies only to the entries
            // listed directly at srcPath.
            if (entryPath.getName().equals("revisions")) {
                // we skip all revisions
                continue;
            }
            Result<Long, DSErr> res;
            switch (dto.get(DTEntryType.class, null)) {
                case Regular:
                    res = DS.copyBlob(src, entryPath, dst, currentPath);
                    break;
                case Directory:
                    res = DS.copyDirectory(src, entryPath, dst, currentPath, null);
                    break;
                default:
                    throw new CWWorkspace.MigrationException("unsupported type: " + dto);
            }
            // The first failed copy ends the loop; entries already copied stay in dst and the
            // error is returned instead of a count.
            if (res.hasErr()) {
                return Result.castErr(res);
            }
            count += res.get();
        }
        return Result.ok(count);
    }


}
