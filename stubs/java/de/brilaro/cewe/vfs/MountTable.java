// Stand-in for the native (Go, gomobile-bound) vfs library: the default mount table. A path is served by
// the file system mounted at its longest matching mount point, with the point cut off.
package de.brilaro.cewe.vfs;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import de.brilaro.cewe.std.Box;
import de.brilaro.cewe.std.Context;

/**
 * Calls are forwarded to the longest matching mount point. With /a and /a/b mounted, /a/b/c goes
 * to the /a/b file system as /c, and /a/x goes to /a as /x. disconnect is not forwarded: it
 * removes the exact mount point and closes that file system. rename refuses two paths that fall
 * into different mounts.
 */
final class MountTable implements FileSystem {
    private final Map<String, FileSystem> mounts = new TreeMap<>();

    synchronized void mount(String point, FileSystem fs) {
        mounts.put(Vfs.normalize(point), fs);
    }

    private static final class Target {
        final FileSystem fs;
        final String rest;

        Target(FileSystem fs, String rest) {
            this.fs = fs;
            this.rest = rest;
        }
    }

    private synchronized Target find(String path) throws VfsException {
        String p = Vfs.normalize(path);
        String best = null;
        for (String point : mounts.keySet()) {
            boolean under = point.equals("/") || p.equals(point) || p.startsWith(point + "/");
            if (under && (best == null || point.length() > best.length())) {
                best = point;
            }
        }
        if (best == null) {
            throw new VfsException(Vfs.ERR_NOT_FOUND, "nothing mounted at " + p);
        }
        String rest = best.equals("/") ? p : p.substring(best.length());
        return new Target(mounts.get(best), rest.isEmpty() ? "/" : rest);
    }

    @Override
    public void connect(Context ctx, String path, @Nullable Box options) throws Exception {
        Target t = find(path);
        t.fs.connect(ctx, t.rest, options);
    }

    /** Unmounts what is mounted exactly at path and disconnects it. */
    @Override
    public void disconnect(Context ctx, String path) throws Exception {
        FileSystem fs;
        synchronized (this) {
            fs = mounts.remove(Vfs.normalize(path));
        }
        if (fs == null) {
            throw new VfsException(Vfs.ERR_NOT_FOUND, "nothing mounted at " + path);
        }
        fs.close();
    }

    /** The mount table itself stays open; closing it is a no-op. */
    @Override
    public void close() {
    }

    @Override
    public Entry readAttrs(Context ctx, String path, @Nullable Box options) throws Exception {
        Target t = find(path);
        return t.fs.readAttrs(ctx, t.rest, options);
    }

    @Override
    public ResultSet readBucket(Context ctx, String path, @Nullable Box options) throws Exception {
        Target t = find(path);
        return t.fs.readBucket(ctx, t.rest, options);
    }

    @Override
    public void mkBucket(Context ctx, String path, @Nullable Box options) throws Exception {
        Target t = find(path);
        t.fs.mkBucket(ctx, t.rest, options);
    }

    @Override
    public void delete(Context ctx, String path) throws Exception {
        Target t = find(path);
        t.fs.delete(ctx, t.rest);
    }

    @Override
    public void rename(Context ctx, String oldPath, String newPath) throws Exception {
        Target a = find(oldPath);
        Target b = find(newPath);
        if (a.fs != b.fs) {
            throw new VfsException(Vfs.ERR_UNSUPPORTED, "rename across mounts");
        }
        a.fs.rename(ctx, a.rest, b.rest);
    }

    @Override
    public Blob open(Context ctx, String path, long offset, @Nullable Box options) throws Exception {
        Target t = find(path);
        return t.fs.open(ctx, t.rest, offset, options);
    }
}
