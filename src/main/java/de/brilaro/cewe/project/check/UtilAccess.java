/*
 * Proves that the resource behind a data source id can really be read, and classifies data source
 * errors found in an exception trace. checkAccess first refreshes the cache entry for the id, then
 * opens the resource on its origin data source and reads until one byte arrives. The outcome is
 * logged and returned as a Result rather than thrown.
 */
package de.brilaro.cewe.project.check;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.io.InputStream;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

public class UtilAccess {

    /** Reads until a first byte arrives, to prove that data can actually be read from the stream. */
    private static Result<None, DSErr> read(InputStream in) throws IOException {
        byte[] buf = new byte[1];
        while (true) {
            // A read of 0 bytes proves nothing either way, so the loop retries until data arrives
            // or the stream ends.
            int read = in.read(buf);
            if (read < 0) {
                // EOF
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
            }
            if (read > 0) {
                //  We have the evidence we can read data
                in.close();
                return Result.none();
            }
        }
    }

    public static Result<None, DSErr> checkAccess(DataSourcePool pool, Id id) throws InterruptedException {
        // Uses the pool's own cache when present, otherwise the global VFS cache.
        DataSource cache = pool.getCache().isPresent() ? pool.getCache().get() : VFS.getCache();
        DataSource originDS = pool.getDataSource(id.getDataSourceId()).get();

        // The origin read is only tried if updating the cache entry succeeded; a cache failure is
        // returned as it is.
        Result<None, DSErr> result = 
            DataSourceCache.updateId(cache, pool, id).ifOk(
                    dto -> DS.<None>read(originDS, id,
                            UtilAccess::read));
            
        Interrupt.check();
        
        // log appropriately
        if (result.hasErr()) {
            Interrupt.rethrow(result.getErr().asException());
            Log.e(UtilAccess.class, "Check failed for " + id.toString(), result.getErr().asException());
        } else {
            Log.d(UtilAccess.class, "Check succeeded for " + id.toString());
        }
        return result;
    }

    /** Whether the trace contains a resource-not-found error */
    public static boolean isFileNotFoundError(Throwable e) {
        // Returns true only when a DSErr of type ResourceNotFound is matched in the trace of e;
        // anything else maps to false.
        return Lang.matchTrace(e,
                Lang.unmatched(err -> false),
                Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, err -> true))
                ;
    }

    /** Whether the trace contains a permission or authentication denied error */
    public static boolean isAccessDeniedError(Throwable e) {
        return Lang.matchTrace(e,
                Lang.unmatched(err -> false),
                Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, err -> true),
                Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> true))
                ;
    }

}
