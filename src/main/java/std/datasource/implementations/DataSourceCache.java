/*
 * Maps cached data onto paths in a cache data source and reads and writes it there through DS.
 * Each entry has a folder derived from its data source id and a SHA-1 of the id's JSON, so
 * dropping that folder drops the DTO, the blob and every derived element at once. Most methods are
 * static and take the cache as an argument; only getFrame uses the instance's mCache, and
 * authentication data always goes to VFS.getCache(). lockId and unlockId give per-id mutual
 * exclusion within the process, but no method here takes that lock itself.
 */
package std.datasource.implementations;

import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.Iterator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Keeps copies of entries of (mostly remote) data sources in a cache data source: their DTOs, their
 * blobs, derived elements (e.g. video frames), serialized query iterators and authentication data.
 * <p>
 * Layout in the cache: /ds/&lt;data source id&gt;/&lt;sha1 of the id&gt;/&lt;element&gt; for
 * entries, /it/&lt;data source id&gt;/&lt;sha1 of the query&gt; for iterators and
 * /auth/&lt;data source id&gt;/&lt;method&gt; for authentication data.
 */
public class DataSourceCache {

    private static final String DIR_ENTRIES = "ds";
    private static final String DIR_ITERATORS = "it";
    private static final String DIR_AUTH = "auth";

    /**
     * Holds one ReentrantLock per id, created on demand by lockId and removed by unlockId once no
     * thread holds or waits for it; every access is synchronized on the map itself.
     */
    private static final Map<Id, ReentrantLock> sIdLocks = new HashMap<>();

    /**
     * The elements kept per entry.
     */
    public enum CacheElement {
        DTO,
        Blob
    }

    /**
     * The kinds of stored authentication data.
     */
    public enum AuthenticationMethod {
        AuthDataServerToken,
        AuthDataToken,
        OAuth2
    }

    private final DataSource mCache;

    public DataSourceCache(DataSource cache) {
        mCache = cache;
    }

    public DataSource getDataSource() {
        return mCache;
    }

    /**
     * A cached video frame of the entry, by frame and size.
     */
    public CachedElement getFrame(Id id, int frameHash, int size) {
        // The element name joins the frame hash and the size: frameHash 12 and size 256 give
        // frame-12-256 in the entry's folder, so each size is a separate file.
        return new CachedElement(mCache, getCachePath(id, "frame-" + frameHash + "-" + size));
    }

    /**
     * A blob in the cache with the revision of the entry it was made from.
     */
    public static class CachedElement {
        private final DataSource mCache;
        private final Path mPath;
        private final Path mRevisionPath;

        CachedElement(DataSource cache, Path path) {
            mCache = cache;
            mPath = path;
            // The revision file sits next to the blob, so frame-12-256 gets frame-12-256.rev.
            mRevisionPath = path.setName(path.getName() + ".rev");
        }

        public Result<Boolean, DSErr> exists() {
            // Existence is tested by fetching the DTO at the blob path; ResourceNotFound means
            // false, and any other error is passed on.
            Result<DTO, DSErr> dto = DS.get(mCache, mPath);
            if (dto.isOk()) {
                return Result.ok(true);
            }
            if (dto.getErr().getType() == DSErr.DSErrType.ResourceNotFound) {
                return Result.ok(false);
            }
            return Result.castErr(dto);
        }

        public Result<String, DSErr> getRevision() {
            return DS.readUTF8(mCache, mRevisionPath);
        }

        public <T> Result<T, DSErr> read(ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> function) {
            return DS.read(mCache, mPath, function);
        }

        /**
         * Writes the blob, then the revision; a failed blob write leaves no revision behind.
         */
        public <T> Result<T, DSErr> write(String revision, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
            Result<T, DSErr> res = DS.write(mCache, mPath, function);
            if (res.hasErr()) {
                // Removing the old revision keeps getRevision from pairing a stale revision with a
                // failed blob.
                DS.delete(mCache, mRevisionPath);
                return res;
            }
            Result<None, DSErr> rev = DS.writeUTF8(mCache, mRevisionPath, revision);
            // When the revision write fails after a good blob write, its error is returned while
            // the blob stays in place.
            if (rev.hasErr()) {
                return Result.castErr(rev);
            }
            return res;
        }
    }

    // ---- paths and locks

    private static String sha1(String s) {
        try {
            // The 20 digest bytes become 40 lowercase hex characters; masking with 0xff turns a
            // byte of -1 into ff instead of a sign-extended value.
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Data source ids become one path segment.
     */
    private static String segment(String dsId) {
        // A slash would add a level to the path, so it becomes '_' and "a/b" gives a_b. An empty
        // id becomes "_" so that the segment is never empty.
        String s = dsId.replace('/', '_');
        return s.isEmpty() ? "_" : s;
    }

    /**
     * The folder of all cached elements of the entry.
     */
    private static Path getEntryDir(Id id) {
        // Hashing the id's JSON gives one fixed-length segment, whatever characters the id holds.
        return Path.create(DIR_ENTRIES, segment(id.getDataSourceId()), sha1(id.toJson()));
    }

    /**
     * A cache file of the entry for the caller's own use.
     */
    public static Path getCachePath(Id id) {
        return getCachePath(id, "data");
    }

    public static Path getCachePath(Id id, String element) {
        return Path.createChild(getEntryDir(id), element);
    }

    public static Path getCachePath(Id id, CacheElement element) {
        return getCachePath(id, element.name());
    }

    /**
     * Locks the cached elements of an id within this process; calls nest.
     */
    public static void lockId(Id id) throws InterruptedException {
        // Looks up or creates the id's lock, then waits for it outside the map's monitor so other
        // ids are not held up. Once it holds the lock, the lock counts only if the map still has
        // it: unlockId may have removed it meanwhile. For example, A unlocks and removes L before
        // B has queued on it; B then gets L, finds no entry or a new one, releases L and loops.
        while (true) {
            ReentrantLock lock;
            synchronized (sIdLocks) {
                lock = sIdLocks.get(id);
                if (lock == null) {
                    lock = new ReentrantLock();
                    sIdLocks.put(id, lock);
                }
            }
            // An interrupt while waiting throws InterruptedException and leaves nothing held.
            lock.lockInterruptibly();
            synchronized (sIdLocks) {
                if (sIdLocks.get(id) == lock) {
                    return;
                }
            }
            // the lock was dropped from the map meanwhile; take the current one
            lock.unlock();
        }
    }

    public static void unlockId(Id id) {
        synchronized (sIdLocks) {
            ReentrantLock lock = sIdLocks.get(id);
            // A call from a thread that does not hold the lock does nothing.
            if (lock != null && lock.isHeldByCurrentThread()) {
                lock.unlock();
                // The entry is dropped only when the last nested hold is released and no thread
                // waits, so after two lockId calls the first unlockId keeps it.
                if (!lock.isLocked() && !lock.hasQueuedThreads()) {
                    sIdLocks.remove(id);
                }
            }
        }
    }

    // ---- DTOs

    public static Result<DTO, DSErr> putDTO(DataSource cache, DTO dto) {
        // A DTO without DTId has no cache path, so its error is returned and nothing is written.
        Result<Id, DSErr> id = dto.get(DTId.class);
        if (id.hasErr()) {
            return Result.castErr(id);
        }
        String json = DTOFactory.getFactory().toJson(dto).toString();
        Result<None, DSErr> res;
        // one writer at a time: the file system's copy-on-write fails when two threads replace the same file
        synchronized (DataSourceCache.class) {
            res = DS.writeUTF8(cache, getCachePath(id.get(), CacheElement.DTO), json);
        }
        if (res.hasErr()) {
            return Result.castErr(res);
        }
        // Returns the given DTO itself, not a copy read back from the cache.
        return Result.ok(dto);
    }

    /**
     * The cached DTO; ResourceNotFound when there is none (or no cache).
     */
    public static Result<DTO, DSErr> getDTO(@Nullable DataSource cache, Id id) {
        if (cache == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no cache for " + id));
        }
        // The JSON text is turned back into a DTO through the same DTOFactory that putDTO writes
        // with.
        return DS.readUTF8(cache, getCachePath(id, CacheElement.DTO))
                .flatMap(json -> Result.ok(DTOFactory.getFactory().fromJson(new JSONObject(json))));
    }

    /**
     * The cached DTO, or else the one of the source, which is then cached.
     */
    public static Result<DTO, DSErr> getDTO(@Nullable DataSource cache, @Nullable DSHandle source, Id id) {
        Result<DTO, DSErr> cached = getDTO(cache, id);
        // A cache hit, or a miss with no source, ends here; a miss with a source goes on to a
        // fetch.
        if (cached.isOk() || source == null) {
            return cached;
        }
        // a pool is asked through the id's own data source: the pool's get looks here first
        DSHandle from = source instanceof DataSourcePool ? ((DataSourcePool) source).getDataSource(id).asNullable() : source;
        // When the pool has no data source for the id, the cache miss is returned.
        if (from == null) {
            return cached;
        }
        Result<DTO, DSErr> fresh = DS.get(from, id);
        // Caching is best effort: a putDTO failure is only logged, and the fresh DTO is returned
        // anyway.
        if (fresh.isOk() && cache != null) {
            putDTO(cache, fresh.get()).logErr();
        }
        return fresh;
    }

    /**
     * Fetches the entry from its source again. When its revision changed, all cached elements of
     * the entry are dropped; the new DTO is cached and returned.
     */
    public static Result<DTO, DSErr> updateId(DataSource cache, DSHandle source, Id id) {
        Result<DTO, DSErr> fresh = DS.get(source, id);
        // A failed fetch returns at once and leaves the cache untouched.
        if (fresh.hasErr()) {
            return fresh;
        }
        Result<DTO, DSErr> old = getDTO(cache, id);
        // Both revisions default to null, so two missing revisions count as equal and nothing is
        // dropped; with no cached DTO nothing is dropped either.
        if (old.isOk() && !Objects.equals(old.get().get(DTRevision.class, null), fresh.get().get(DTRevision.class, null))) {
            // The whole entry folder goes, blob and frames included, before putDTO writes the new
            // DTO; in the reverse order the new DTO would be deleted as well.
            DS.delete(cache, getEntryDir(id)).logErr();
        }
        return putDTO(cache, fresh.get());
    }

    // ---- blobs

    public static <T> Result<T, DSErr> readBlob(DataSource cache, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> function) {
        return DS.read(cache, getCachePath(id, CacheElement.Blob), function);
    }

    public static <T> Result<T, DSErr> writeBlob(DataSource cache, Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
        return DS.write(cache, getCachePath(id, CacheElement.Blob), function);
    }

    // ---- iterators

    private static Path getIteratorPath(DataSource ds, DSQuery.Query query) {
        // The key is a SHA-1 of query.toString(), so two queries share a file exactly when their
        // strings are equal.
        return Path.create(DIR_ITERATORS, segment(ds.getId()), sha1(query.toString()));
    }

    /**
     * Stores the iterator with the data source's DSIteratorSerializer; data sources without one
     * are not cached (AbstractionNotAvailable).
     */
    public static Result<None, DSErr> putIterator(DataSource cache, DataSource ds, DSQuery.Query query, Iterator<DTO> iterator) {
        // Marshalling runs in a transaction of ds itself, because the serializer is an abstraction
        // of that source; a missing serializer returns the getAbstraction error and nothing is
        // written.
        Result<JSONObject, DSErr> json = DS.executeTransaction(ds, DataSource.IsolationLevel.Default,
                tx -> tx.getAbstraction(DSIteratorSerializer.class).flatMap(s -> s.marshal(iterator, null)));
        if (json.hasErr()) {
            return Result.castErr(json);
        }
        return DS.writeUTF8(cache, getIteratorPath(ds, query), json.get().toString());
    }

    /**
     * T is Iterator&lt;DTO&gt; (raw Iterator for callers that keep it raw).
     */
    public static <T extends Iterator> Result<T, DSErr> getIterator(DataSource cache, DataSource ds, DSQuery.Query query) {
        Result<String, DSErr> json = DS.readUTF8(cache, getIteratorPath(ds, query));
        if (json.hasErr()) {
            return Result.castErr(json);
        }
        // Unmarshals through the serializer of ds; a missing file has already returned the read
        // error before any transaction starts.
        Result<Iterator<DTO>, DSErr> it = DS.executeTransaction(ds, DataSource.IsolationLevel.Default,
                tx -> tx.getAbstraction(DSIteratorSerializer.class).flatMap(s -> s.unmarshal(new JSONObject(json.get()))));
        // The double cast goes through the raw type to hand the Iterator<DTO> result back as
        // whatever T the caller names.
        return (Result<T, DSErr>) (Result) it;
    }

    // ---- clearing

    /**
     * Drops all cached entries and iterators; authentication data stays.
     */
    public static Result<None, DSErr> clear(DataSource cache) {
        Result<None, DSErr> a = DS.delete(cache, Path.create(DIR_ENTRIES));
        Result<None, DSErr> b = DS.delete(cache, Path.create(DIR_ITERATORS));
        // Both deletes are attempted; the first error wins, so a failure under ds hides one under
        // it.
        return a.hasErr() ? a : b;
    }

    /**
     * Drops the cached entries and iterators of one data source.
     */
    public static Result<None, DSErr> clear(DataSource cache, String dataSourceId) {
        // Uses the same segment mapping as storage, so a data source id with slashes finds the
        // folders its entries were written to.
        Result<None, DSErr> a = DS.delete(cache, Path.create(DIR_ENTRIES, segment(dataSourceId)));
        Result<None, DSErr> b = DS.delete(cache, Path.create(DIR_ITERATORS, segment(dataSourceId)));
        return a.hasErr() ? a : b;
    }

    // ---- authentication data, kept in the default cache (VFS.getCache())

    private static Path getAuthPath(DataSource ds, AuthenticationMethod method) {
        return Path.create(DIR_AUTH, segment(ds.getId()), method.name());
    }

    private static Result<None, DSErr> putAuth(DataSource ds, AuthenticationMethod method, @Nullable JSONObject json) {
        if (json == null) {
            // Passing null deletes the stored file instead of writing one.
            return DS.delete(VFS.getCache(), getAuthPath(ds, method));
        }
        return DS.writeUTF8(VFS.getCache(), getAuthPath(ds, method), json.toString());
    }

    private static Result<JSONObject, DSErr> getAuth(DataSource ds, AuthenticationMethod method) {
        // A missing file surfaces as the readUTF8 error; otherwise the text is parsed as a
        // JSONObject.
        return DS.readUTF8(VFS.getCache(), getAuthPath(ds, method)).flatMap(s -> Result.ok(new JSONObject(s)));
    }

    /**
     * null removes the stored data.
     */
    public static Result<None, DSErr> putAuthenticationServer(DataSource ds, @Nullable DSAuthenticationServer.AuthDataServerToken token) {
        // Each method name is its own file under the data source's auth folder, so the three kinds
        // never overwrite each other.
        return putAuth(ds, AuthenticationMethod.AuthDataServerToken, token == null ? null : token.toJson());
    }

    public static Result<DSAuthenticationServer.AuthDataServerToken, DSErr> getAuthenticationServer(DataSource ds) {
        return getAuth(ds, AuthenticationMethod.AuthDataServerToken).flatMap(js -> Result.ok(DSAuthenticationServer.AuthDataServerTokenBuilder.fromJson(js)));
    }

    public static Result<None, DSErr> putAuthenticationAuthDataToken(DataSource ds, @Nullable DSAuthenticationToken.AuthDataToken token) {
        return putAuth(ds, AuthenticationMethod.AuthDataToken, token == null ? null : token.toJson());
    }

    public static Result<DSAuthenticationToken.AuthDataToken, DSErr> getAuthenticationAuthDataToken(DataSource ds) {
        return getAuth(ds, AuthenticationMethod.AuthDataToken).flatMap(js -> Result.ok(DSAuthenticationToken.AuthDataTokenBuilder.fromJson(js)));
    }

    public static Result<None, DSErr> putAuthenticationOAuth2(DataSource ds, @Nullable DSAuthenticationOAuth2.Token token) {
        return putAuth(ds, AuthenticationMethod.OAuth2, token == null ? null : token.toJson());
    }

    public static Result<DSAuthenticationOAuth2.Token, DSErr> getAuthenticationOAuth2(DataSource ds) {
        return getAuth(ds, AuthenticationMethod.OAuth2).flatMap(js -> Result.ok(DSAuthenticationOAuth2.Token.fromJson(js)));
    }
}
