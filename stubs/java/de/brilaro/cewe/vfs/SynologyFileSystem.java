// Stand-in for the native (Go, gomobile-bound) vfs library's Synology NAS client, which talks to a NAS
// that is outside code: not available here, every call fails with ERR_UNSUPPORTED.
package de.brilaro.cewe.vfs;

import javax.annotation.Nullable;

import de.brilaro.cewe.std.Box;
import de.brilaro.cewe.std.Context;

/**
 * disconnect and close return without effect; every other method throws the ERR_UNSUPPORTED
 * exception built by unavailable().
 */
final class SynologyFileSystem implements FileSystem {
    private static VfsException unavailable() {
        return new VfsException(Vfs.ERR_UNSUPPORTED, "the Synology NAS client is not available in this build");
    }

    @Override
    public void connect(Context ctx, String path, @Nullable Box options) throws Exception {
        throw unavailable();
    }

    @Override
    public void disconnect(Context ctx, String path) {
    }

    @Override
    public void close() {
    }

    @Override
    public Entry readAttrs(Context ctx, String path, @Nullable Box options) throws Exception {
        throw unavailable();
    }

    @Override
    public ResultSet readBucket(Context ctx, String path, @Nullable Box options) throws Exception {
        throw unavailable();
    }

    @Override
    public void mkBucket(Context ctx, String path, @Nullable Box options) throws Exception {
        throw unavailable();
    }

    @Override
    public void delete(Context ctx, String path) throws Exception {
        throw unavailable();
    }

    @Override
    public void rename(Context ctx, String oldPath, String newPath) throws Exception {
        throw unavailable();
    }

    @Override
    public Blob open(Context ctx, String path, long offset, @Nullable Box options) throws Exception {
        throw unavailable();
    }
}
