// Stand-in for the native (Go, gomobile-bound) vfs library: a view of another file system below a prefix.
// Closing the view does not close the file system below it.
package de.brilaro.cewe.vfs;

import javax.annotation.Nullable;

import de.brilaro.cewe.std.Box;
import de.brilaro.cewe.std.Context;

final class ChrootFileSystem implements FileSystem {
    private final FileSystem fs;
    private final String prefix;

    ChrootFileSystem(FileSystem fs, String prefix) {
        this.fs = fs;
        this.prefix = Vfs.normalize(prefix);
    }

    private String p(String path) {
        String rel = Vfs.normalize(path);
        if (prefix.equals("/")) {
            return rel;
        }
        return rel.equals("/") ? prefix : prefix + rel;
    }

    @Override
    public void connect(Context ctx, String path, @Nullable Box options) throws Exception {
        fs.connect(ctx, p(path), options);
    }

    @Override
    public void disconnect(Context ctx, String path) throws Exception {
        fs.disconnect(ctx, p(path));
    }

    @Override
    public void close() {
    }

    @Override
    public Entry readAttrs(Context ctx, String path, @Nullable Box options) throws Exception {
        return fs.readAttrs(ctx, p(path), options);
    }

    @Override
    public ResultSet readBucket(Context ctx, String path, @Nullable Box options) throws Exception {
        return fs.readBucket(ctx, p(path), options);
    }

    @Override
    public void mkBucket(Context ctx, String path, @Nullable Box options) throws Exception {
        fs.mkBucket(ctx, p(path), options);
    }

    @Override
    public void delete(Context ctx, String path) throws Exception {
        fs.delete(ctx, p(path));
    }

    @Override
    public void rename(Context ctx, String oldPath, String newPath) throws Exception {
        fs.rename(ctx, p(oldPath), p(newPath));
    }

    @Override
    public Blob open(Context ctx, String path, long offset, @Nullable Box options) throws Exception {
        return fs.open(ctx, p(path), offset, options);
    }
}
