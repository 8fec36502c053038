package std.datasource;

import java.io.File;

import std.Environment;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.implementations.VFSUnix;

/**
 * The Virtual File System singleton. It provides a default data source, a VFSUnix data source implementation
 * locating resources in the "Unix" file system.
 */
public class VFS {

    private VFS() {
        // Blocks instantiation, including through reflection.
        throw new InternalError();
    }

    /**
     * Lazily set by getCache without synchronization, so concurrent first calls may each build a
     * cache data source.
     */
    private static DataSource sDefaultVFSCache;
    private static final DataSource sDefaultVFS = new VFSUnix();

    public static DataSource getDefault() {
        return sDefaultVFS;
    }

    /**
     * creates a sub-set, scoped data source based on the default VFS that handles the file dir as
     * the root of this data source
     */
    public static Result<DataSource, DSErr> subDataSource(String name, File dir) {
        // The sub-set is created inside a transaction on the default VFS and fails if that source
        // does not offer DSPathSubSet.
        return VFS.getDefault().execute(DataSource.IsolationLevel.Default, ds ->
                ds.getAbstraction(DSPathSubSet.class).flatMap(sub ->
                        sub.subset(name, Path.fromFile(dir))));
    }

    /**
     * Wraps a file in an Id
     */
    public static Id wrap(File file) {
        // The id is bound to the default VFS, so only a pool containing that source can resolve
        // it.
        return Path.fromFile(file).toId(getDefault().getId());
    }

    /**
     * The cache data source is a sub-set data source scoped to <code>Environment.getCacheDir()</code>
     */
    public static DataSource getCache() {
        if (sDefaultVFSCache == null)
            sDefaultVFSCache = getDefault().execute(DataSource.IsolationLevel.None, ds ->
                    ds.getAbstraction(DSPathSubSet.class).flatMap(vfs -> {
                        Path path = Path.fromFile(Environment.getCacheDir());
                        // This fetches the abstraction a second time and ignores the vfs value
                        // already obtained.
                        return ds.getAbstraction(DSPathSubSet.class).get().subset("cache", path);
                    })).assertOk().get()
            ;
        return sDefaultVFSCache;
    }
}
