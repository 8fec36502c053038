// Stand-in for the native (Go, gomobile-bound) vfs library: the file system interface. Paths are
// "/"-separated; "", "/" and "a" vs "/a" name the same thing.
package de.brilaro.cewe.vfs;

import javax.annotation.Nullable;

import de.brilaro.cewe.std.Box;
import de.brilaro.cewe.std.Context;

public interface FileSystem {
    /** Connects the file system (or, on the default mount table, the one mounted at path) with options. */
    void connect(Context ctx, String path, @Nullable Box options) throws Exception;

    void disconnect(Context ctx, String path) throws Exception;

    void close() throws Exception;

    Entry readAttrs(Context ctx, String path, @Nullable Box options) throws Exception;

    ResultSet readBucket(Context ctx, String path, @Nullable Box options) throws Exception;

    void mkBucket(Context ctx, String path, @Nullable Box options) throws Exception;

    void delete(Context ctx, String path) throws Exception;

    void rename(Context ctx, String oldPath, String newPath) throws Exception;

    Blob open(Context ctx, String path, long offset, @Nullable Box options) throws Exception;
}
