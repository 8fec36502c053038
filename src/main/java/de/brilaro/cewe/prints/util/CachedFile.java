package de.brilaro.cewe.prints.util;

import java.io.File;
import java.io.IOException;

import std.ExceptionalRunnable;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

public class CachedFile {


    /**
     * Derived from the cache name, so equal names share one cache entry.
     */
    private Path CACHE_PATH;

    public CachedFile(String cacheName) {
        CACHE_PATH = DataSourceCache.getCachePath(Id.create("internalFileTransactionCache", cacheName));
    }

    public boolean exists() {
        return DS.exists(VFS.getCache(), CACHE_PATH).get();
    }

    /**
     * Copy file from cache into destination
     */
    private Result<Long, DSErr> read(File destination) {
        return DS.copyBlob(VFS.getCache(), CACHE_PATH, VFS.getDefault(), Path.fromFile(destination));
    }


    /**
     * Copy file from resource into cache
     */
    private Result<Long, DSErr> write(File resource) {
        return DS.copyBlob(VFS.getDefault(), Path.fromFile(resource), VFS.getCache(), CACHE_PATH);
    }


    /**
     * Copies the cached file into destination; otherwise runs the fallback and caches the produced destination file.
     */
    public void ensure(File destination, ExceptionalRunnable<IOException> fallback) throws IOException {
        // A failed copy, including a missing entry, triggers regeneration; an IOException from the
        // fallback propagates and nothing is cached.
        if (!read(destination).isOk()) {
            // Cache was not found or was not valid
            // Let the fallback produce the destination file
            fallback.run();

            // Failing to fill the cache is only logged; the produced destination file stays valid.
            write(destination).logErr();
        }
    }
}
