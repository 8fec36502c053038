/*
 * Resolves resources identified by byte size and MD5 hash to local files, and exposes them as a
 * data source offering reads by Id and single-Id queries. A resource is looked up first through a
 * small JSON link file named after the hash in the album folder, then by hashing same-sized files
 * from a cached scan of external storage, and finally by downloading from the session of the
 * pool's "cwcloud" data source into the album folder. Each successful scan match or download
 * writes the link file, so later lookups of that hash can skip the scan and the download. A static
 * lock set, shared by every instance, serialises resolution per Id, and HashResourceContext lets a
 * caller classify a batch of Ids, total the missing bytes and download them with combined
 * progress.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.json.JSONTokener;
import de.brilaro.core.log.Log;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import io.Base64;
import io.ByteProgress;
import io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.LockSet;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTVersion;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;

public final class DataSourceHashResources implements DataSource {

    /**
     * Chooses how HashResourceContext treats an Id whose link file is missing or stale: SCAN_FS
     * searches the scanned storage for a matching file, while JUST_DOWNLOAD marks it for download
     * straight away.
     */
    public enum HRMode {
        SCAN_FS, JUST_DOWNLOAD
    }

    /**
     * Data source id of this class; getMD5HashHex rejects any Id whose data source id differs from
     * it, and createMD5Id stamps it on every Id it builds.
     */
    public final static String ID = "hr";

    private final DataSourcePool mPool;
    private final File mAlbumFolder;
    private final Context mContext;
    private final FilesystemScanner mScanner;
    /**
     * Static, so every instance in the process shares it; it is keyed by Id, so work on different
     * Ids is not serialised while work on the same Id is.
     */
    private static final LockSet<Id> sResourceLocks=LockSet.createLockHashSet();

    /**
     * Builds an Id whose segment 0 is the size, segment 1 the literal "md5" and segment 2 the
     * hash, which is the layout getSize and getMD5HashHex read back. For example, size 2048 with
     * no revision gives segments "2048", "md5", hash; with a revision such as "a/b" a fourth
     * segment "a_b" is added, because forward slashes are replaced by underscores.
     */
    public Id createMD5Id(String md5, long size, final @Nullable String topLevelDirnameAsRevision) {
        if (topLevelDirnameAsRevision == null) {
            return Id.create(getId(), Long.toString(size), "md5", md5);
        }


        return Id.create(getId(), Long.toString(size), "md5", md5, topLevelDirnameAsRevision.replace('/', '_').replace('\\', '\\'));
    }

    /**
     * Points the link for this hash at realFile and records the file's current length, so the link
     * validates only while the file keeps that length.
     */
    public void updateLink(final String md5Hash, final File realFile) {
        Softlink.create(realFile, md5Hash).save(mAlbumFolder);
    }

    public File getAlbumFolder() {
        return mAlbumFolder;
    }

    /**
     * Persisted pointer from a hash to a local file. It is stored as a hidden file "." plus the
     * hash in the album folder and holds JSON with the absolute target path under "dst" and the
     * size recorded at creation under "s".
     */
    private static final class Softlink {

        private final File mLocalPath;
        private final long mSize;
        private final String mHash;

        private Softlink(File localPath, long size, final String hash) {
            mLocalPath = localPath;
            mSize = size;
            mHash = hash;
        }

        /**
         * Takes the size from the file as it is now, so a link created for a missing file records
         * length 0.
         */
        static Softlink create(File localPath, final String hash) {
            return new Softlink(localPath, localPath.length(), hash);
        }

        @Nullable
        static Softlink open(File folder, final String hash) {
            // Returns null instead of throwing when the link file is absent, unreadable or not
            // valid JSON, so callers treat all of these the same as "no link".
            File softLink = new File(folder, "." + hash);

            try (FileInputStream fin = new FileInputStream(softLink)) {
                JSONObject jo = new JSONObject(new JSONTokener(fin));
                return new Softlink(new File(jo.getString("dst")), jo.getLong("s"), hash);

            } catch (IOException | JSONException e) {
                LoggerFactory.getLogger(Softlink.class).warn("failed to open softlink: {}", softLink);
                return null;
            }

        }

        public String getHash() {
            return mHash;
        }

        /**
         * On FileNotFoundException it creates the folder and retries by recursion. If the folder
         * already exists, the failure is only logged and not retried. All other write errors
         * are only logged, so a caller cannot tell whether the link was saved.
         */
        void save(File parent) {
            File softLink = new File(parent, "." + mHash);
            try (FileOutputStream fout = new FileOutputStream(softLink)) {
                JSONObject jo = new JSONObject();
                jo.put("dst", mLocalPath.getAbsolutePath());
                jo.put("s", mSize);
                jo.write(fout);

            } catch (FileNotFoundException fnf) {
                if (parent.isDirectory()) {
                    LoggerFactory.getLogger(Softlink.class).warn("failed to write softlink: {}", softLink);
                    return;
                }
                try {
                    Files.mkdirs(parent);
                    save(parent);
                } catch (Files.AccessDeniedException e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to create softlink destination folder: {}", parent);
                }

            } catch (IOException | JSONException e) {
                LoggerFactory.getLogger(Softlink.class).warn("failed to write softlink: {}", softLink);
            }
        }

        public File getLocalPath() {
            return mLocalPath;
        }

        public long getSize() {
            return mSize;
        }

        /**
         * A link is trusted only when the target's current length equals the recorded size and
         * that size equals the size in the Id's segment 0. For example, recorded 2048, Id 2048 and
         * file now 2050 fails; a deleted target has length 0 and also fails unless the size is 0.
         * The content itself is not re-hashed here.
         */
        public boolean validatesNow(Id id) {
            return mLocalPath.length() == mSize && mSize == Long.parseLong(id.getSegment(0));
        }
    }

    /**
     * UNKOWN is the state before HashResourceContext.init assigns one of the other two;
     * getBytesToTransfer panics if it still sees it.
     */
    private enum IdResourceStatus {
        UNKOWN, LOCAL_AVAILABLE, NEED_DOWNLOAD
    }

    /**
     * Per-Id state inside a HashResourceContext: the size parsed from the Id, the link if one was
     * found or recovered, and whether a download is needed.
     */
    private static final class IdResource {

        private final Id mId;
        @Nullable
        private Softlink mSoftlink;
        private final long mSize;
        private IdResourceStatus mStatus;

        IdResource(Id id) {
            mId = id;
            mSize = DataSourceHashResources.getSize(mId);
            mStatus = IdResourceStatus.UNKOWN;
        }

        void update(@Nullable Softlink softlink, IdResourceStatus status) {
            mSoftlink = softlink;
            mStatus = status;
        }

        public long getSize() {
            return mSize;
        }

        public IdResourceStatus getStatus() {
            return mStatus;
        }

        public Id getId() {
            return mId;
        }
    }

    /**
     * Batch view over a list of Ids. The constructor classifies each Id once, after which
     * getBytesToTransfer and downloadResources act on that snapshot without re-checking the disk.
     */
    public static final class HashResourceContext {

        private final DataSourceHashResources mParent;
        private final HRMode mMode;
        private final List<IdResource> mIds;

        private HashResourceContext(DataSourceHashResources parent, HRMode mode, List<Id> ids) {
            mParent = parent;
            mMode = mode;
            mIds = init(ids);
        }

        /**
         * Builds the classified list in input order. Ids from other data sources are dropped
         * silently, and repeated Ids are kept only once.
         */
        private List<IdResource> init(List<Id> ids) {
            List<IdResource> res = new ArrayList<>();
            for (Id id : ids) {
                //preconditions
                if (!id.getDataSourceId().equals(mParent.getId())) {
                    continue;
                }

                // Linear scan over the entries collected so far, so the duplicate check costs
                // quadratic time for large batches.
                if (contained(id, res)) {
                    continue;
                }

                // The link file is the cheap first check; only when it is missing or fails
                // validatesNow does the mode decide whether to scan.
                Softlink softlink = Softlink.open(mParent.getAlbumFolder(), getMD5HashHex(id));
                IdResource idResource = new IdResource(id);
                if (softlink != null && softlink.validatesNow(id)) {
                    LoggerFactory.getLogger(getClass()).info("softlink validates {} -> {}", softlink.getHash(), softlink.getLocalPath());
                    idResource.update(softlink, IdResourceStatus.LOCAL_AVAILABLE);
                } else {
                    File localFile = null;
                    try {
                        // In JUST_DOWNLOAD localFile stays null, so the Id falls through to
                        // NEED_DOWNLOAD below.
                        switch (mMode) {
                            case JUST_DOWNLOAD:
                                break;
                            case SCAN_FS:
                                // force=false means a scan cache that is still populated is reused
                                // even when older than the lifetime, and interruptible=false means
                                // the tree walk ignores the thread's interrupt flag.
                                localFile = mParent.getScanner().matchMD5(getSize(id), getMD5HashHex(id), false, false);
                                break;
                        }
                    } catch (InterruptedException e) {
                        localFile = null;
                    }

                    if (localFile != null) {
                        // Persisting the found file as a link lets later lookups for this hash
                        // skip the scan.
                        softlink = Softlink.create(localFile, getMD5HashHex(id));
                        softlink.save(mParent.getAlbumFolder());
                        LoggerFactory.getLogger(getClass()).info("softlink recovered {} -> {}", softlink.getHash(), softlink.getLocalPath());
                        idResource.update(softlink, IdResourceStatus.LOCAL_AVAILABLE);
                    } else {
                        LoggerFactory.getLogger(getClass()).info("softlink resource missing {} ", getMD5HashHex(id));
                        idResource.update(null, IdResourceStatus.NEED_DOWNLOAD);
                    }

                }

                res.add(idResource);

            }
            return res;
        }

        private boolean contained(Id id, List<IdResource> res) {
            for (IdResource r : res) {
                if (r.getId().equals(id)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sums segment-0 sizes of the Ids marked NEED_DOWNLOAD. For example, Ids of 1000 and 500
         * bytes needing download plus one local Id give 1500. The default branch is only reached
         * if an entry kept its initial UNKOWN status.
         */
        public long getBytesToTransfer() {
            long sum = 0L;
            for (IdResource idr : mIds) {
                switch (idr.getStatus()) {
                    case LOCAL_AVAILABLE:
                        break;
                    case NEED_DOWNLOAD:
                        sum += idr.getSize();
                        break;
                    default:
                        throw new Panic();
                }
            }
            return sum;
        }

        /**
         * Downloads each NEED_DOWNLOAD entry one after another under its Id lock. Failures and
         * interrupts are logged per Id and the loop continues, so the method returns normally even
         * when nothing was fetched; statuses are not updated afterwards.
         */
        public void downloadResources(final @Nullable Progress<ByteProgress> progress) {
            Progress<ByteProgress> subProgress = new Progress<ByteProgress>() {
                // The total is fixed from getBytesToTransfer when the wrapper is created, and each
                // step's delta from downloadCMP is added to it, so the caller sees cumulative
                // progress across all files rather than per-file progress.
                private ByteProgress mTotal = ByteProgress.create(getBytesToTransfer());

                @Override
                public void publishProgress(ByteProgress step) {
                    mTotal = mTotal.transfer(step.getDelta());
                    if (progress != null) {
                        progress.publishProgress(mTotal);
                    }
                }

                // Forwards interruption from the caller's progress; the download loop shown here
                // does not itself check it.
                @Override
                public boolean isInterrupted() {
                    if (progress != null) {
                        return progress.isInterrupted();
                    }
                    return false;
                }
            };
            for (IdResource idr : mIds) {
                if (idr.getStatus() == IdResourceStatus.NEED_DOWNLOAD) {
                    try {
                        // If acquiring the lock is interrupted, the inner try is never entered, so
                        // unlock is only reached after a successful lock.
                        sResourceLocks.lock(idr.getId());
                        try {
                            Result<Softlink, DSErr> res = mParent.downloadCMP(idr.getId(), subProgress);
                            if (res.hasErr()) {
                                LoggerFactory.getLogger(getClass()).warn("failed to download file {} -> {}", idr.getId(), res.getErr().asException());
                            }
                        } finally {
                            sResourceLocks.unlock(idr.getId());
                        }
                    } catch (InterruptedException e) {
                        LoggerFactory.getLogger(getClass()).warn("failed to download {}, was interrupted", idr.getId());
                    }

                }

            }

        }
    }


    /**
     * Creating the context does the classification work immediately (link reads and, in SCAN_FS,
     * possibly a storage scan and MD5 hashing), so this call can be slow.
     */
    public HashResourceContext createProvider(final HRMode mode, final List<Id> ids) {
        return new HashResourceContext(this, mode, ids);
    }

    /**
     * The scanner is created empty; the first matchMD5 call triggers the first full scan.
     */
    public DataSourceHashResources(final Context context, final DataSourcePool pool, final File albumFolder) {
        mPool = pool;
        mAlbumFolder = albumFolder;
        mContext = context;
        mScanner = new FilesystemScanner(mContext);

        // Drops a ".nomedia" marker into an existing album folder, which tells the media scanner
        // to skip it and also makes FilesystemScanner.ignore skip the folder. If the folder does
        // not exist yet, downloadCMP adds the marker when it creates it.
        if (mAlbumFolder.exists()) {
            try {
                new File(mAlbumFolder, ".nomedia").createNewFile();
            } catch (IOException e) {
                Log.e(getClass(), "Tagging nomedia failed", e);
            }
        }
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * The isolation level is not consulted; every call gets a fresh transaction that works
     * directly on the disk and the lock set.
     */
    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return fn.apply(new DSHRTransaction());
    }

    /**
     * Segment 2 holds the hash as written by createMD5Id; it is returned as stored, and case is
     * only normalised by FilesystemScanner.matchMD5.
     */
    public static String getMD5HashHex(Id id) {
        if (!id.getDataSourceId().equals(ID)) {
            throw new Panic("not a correct id: " + id);
        }

        return id.getSegment(2);
    }

    /**
     * Parses segment 0; a non-numeric segment throws NumberFormatException to the caller.
     */
    private static long getSize(Id id) {
        return Long.parseLong(id.getSegment(0));
    }

    private FilesystemScanner getScanner() {
        return mScanner;
    }

    /**
     * Always returns ok because Softlink.save only logs failures, so the link may be missing on
     * disk even though the result is ok.
     */
    private Result<Softlink, DSErr> updateSoftlink(File file, String md5) {
        Softlink softlink = Softlink.create(file, md5);
        softlink.save(mAlbumFolder);
        LoggerFactory.getLogger(getClass()).info("updated softlink {} -> {}", md5, file);
        return Result.ok(softlink);
    }

    /**
     * Transaction offering two abstractions, DSIdRead and DSQuery, both resolving Ids through
     * provideSoftlink under the per-Id lock.
     */
    private final class DSHRTransaction implements DataSourceTransaction {


        @Override
        @SuppressWarnings("unckecked")
        public <T> Result<T, DSErr> getAbstraction(final Class<T> abstractionClass) {
            T res = null;
            if (abstractionClass == DSIdRead.class) {
                res = (T) new DSIdRead() {

                    @Override
                    public <Res> Result<Res, DSErr> read(final Id id, final ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fun) {

                        try {
                            // The lock covers only resolving the link, possibly including a scan
                            // or download; it is released before the file is opened, so the stream
                            // is read without holding it.
                            sResourceLocks.lock(id);
                            Result<Softlink, DSErr> softlinkResult;
                            try {
                                softlinkResult = provideSoftlink(id);

                            } finally {
                                sResourceLocks.unlock(id);

                            }

                            // The stream is closed by try-with-resources after fun returns, so fun
                            // must not keep the stream for later use.
                            if (softlinkResult.isOk()) {
                                try (FileInputStream fin = new FileInputStream(softlinkResult.get().getLocalPath())) {

                                    return fun.apply(fin);

                                }
                            }


                            // Reached only when resolution failed; the error is re-typed to the
                            // caller's result type.
                            return Result.castErr(softlinkResult);


                        } catch (IOException | InterruptedException e) {
                            return Result.err(DSErr.auto(e));
                        }


                    }
                };

            }

            if (abstractionClass == DSQuery.class) {
                res = (T) new DSQuery() {


                    @Override
                    public Result<Capabilities, DSErr> getCapabilities() {
                        // Every listed projection is declared guaranteed, and the only supported
                        // query is QueryByFilterId, which withEntries enforces.
                        Capabilities.CapabilitiesBuilder res = Capabilities.CapabilitiesBuilder.declare();

                        res.addProjection(Capabilities.Cap.guaranteed(DTId.class));
                        res.addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class));
                        res.addProjection(Capabilities.Cap.guaranteed(DTHashMD5.class));
                        res.addProjection(Capabilities.Cap.guaranteed(DTVersion.class));
                        res.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
                        res.addProjection(Capabilities.Cap.guaranteed(DTLocalFile.class));
                        res.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
                        res.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));


                        res.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
                        res.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));


                        res.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));


                        return Result.ok(res.create());
                    }

                    @Override
                    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
                        try {
                            // Queries that are not a QueryByFilterId come back empty here and are
                            // answered with invalidQuery.
                            Optional<QueryByFilterId.QueryByFilterIdAccess> queryOpt = Queries.getMaster(QueryByFilterId.class).apply(query);
                            if (queryOpt.isPresent()) {
                                QueryByFilterId.QueryByFilterIdAccess q = queryOpt.get();

                                Id id = q.getId();

                                sResourceLocks.lock(id);

                                Result<Softlink, DSErr> softlink;
                                try {

                                    softlink = provideSoftlink(id);

                                } finally {
                                    sResourceLocks.unlock(id);
                                }

                                // The iterator holds at most one entry: one when the Id resolves,
                                // none when resolution fails, so a failed lookup looks like an
                                // empty result rather than an error.
                                List<DTO> list = new ArrayList<>(1);

                                if (softlink.isOk()) {
                                    // DTVersion is the Java hashCode of the hash string widened to
                                    // long, so it changes only when the hash changes; DTRevision
                                    // repeats the hash, and DTLastMod comes from the target file.
                                    list.add(DTO.define(DataSourceHashResources.this.getId())
                                            .put(DTId.class, new DTId(id))
                                            .put(DTBlobSize.class, new DTBlobSize(getSize(id)))
                                            .put(DTHashMD5.class, new DTHashMD5(getMD5HashHex(id)))
                                            .put(DTVersion.class, new DTVersion((long) getMD5HashHex(id).hashCode()))
                                            .put(DTLastMod.class, new DTLastMod(softlink.get().getLocalPath().lastModified()))
                                            .put(DTLocalFile.class, new DTLocalFile(softlink.get().getLocalPath()))
                                            .put(DTRevision.class, new DTRevision(getMD5HashHex(id)))
                                            .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular))
                                            .create());
                                }

                                return fn.apply(new DSStatic00PublicDeclarations.ListIterator<>(list));
                            } else {
                                return Result.err(DSErr.invalidQuery(query));
                            }
                        } catch (InterruptedException e) {
                            return Result.err(DSErr.auto(e));
                        }
                    }
                };
            }

            if (res == null) {
                return Result.err(DSErr.invalidAbstraction(abstractionClass));
            }

            return Result.ok(res);
        }

        /**
         * Resolution order is: validated link, then a storage match, then a download. The storage
         * match uses force=true, so a cache older than the 60-second lifetime is rebuilt even when
         * not empty, and interruptible=true, so an interrupt aborts the scan.
         */
        private Result<Softlink, DSErr> provideSoftlink(Id id) throws InterruptedException {
            Softlink softlink = Softlink.open(mAlbumFolder, getMD5HashHex(id));
            if (softlink != null && softlink.validatesNow(id)) {
                LoggerFactory.getLogger(getClass()).info("reused softlink {} -> {}", id.toDebug(), softlink.getLocalPath());
                return Result.ok(softlink);
            } else {
                //check if a matching file exists on the scanned storage
                long size = getSize(id);
                String md5 = getMD5HashHex(id);
                File file = mScanner.matchMD5(size, md5, true, true);
                if (file != null) {
                    return updateSoftlink(file, md5);
                }

                //attempt to download from CMP
                Result<Softlink, DSErr> res = downloadCMP(id, null);
                return res;
            }
        }


    }

    /**
     * Path and length captured at scan time; the length is used only to pick candidates before
     * hashing.
     */
    private static final class FSEntry {
        private final String mPath;
        private final long mSize;


        public FSEntry(String path, long size) {
            mPath = path;
            mSize = size;
        }


        public long getSize() {
            return mSize;
        }

        public String getPath() {
            return mPath;
        }
    }

    /**
     * Cached listing of files on external storage, used to find a file by size and MD5. Every
     * access to the list and timestamp happens while holding the mEntries monitor, so scans and
     * lookups from different threads do not interleave.
     */
    private static final class FilesystemScanner {
        private final List<FSEntry> mEntries = new ArrayList<>();
        /**
         * Cache lifetime in milliseconds: 1000 * 60 = 60000, one minute.
         */
        private static final long LIFETIME = 1000 * 60;
        private final Context mContext;
        /**
         * Zero until the first scan, so the staleness test in matchMD5 is true on the first call.
         */
        private long mLastUpdated;


        FilesystemScanner(Context ctx) {
            mContext = ctx;
        }


        /**
         * Clears and rebuilds the whole list before returning. If an interrupt aborts the walk,
         * the list keeps only what was collected so far and mLastUpdated is not advanced.
         */
        private void scan(boolean interruptible) throws InterruptedException {
            synchronized (mEntries) {
                mEntries.clear();
                LoggerFactory.getLogger(getClass()).info("scanning...");
                long ts = System.currentTimeMillis();


                // getExternalMediaDirs exists only from API 21, so older devices scan only the
                // primary storage below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    for (File f : mContext.getExternalMediaDirs()) {
                        insert(f, interruptible);
                    }
                }

                // The "Android" folder at the top of primary storage is skipped, and only that
                // top-level folder; deeper folders with the same name are still walked.
                File sd = Environment.getExternalStorageDirectory();
                if (sd != null) {

                    //exclude Android dir
                    File[] skip = {new File(sd, "Android")};

                    File[] foldersOnPrimaryStorage = sd.listFiles();
                    if (foldersOnPrimaryStorage != null) {
                        for (File dir : foldersOnPrimaryStorage) {
                            boolean skipped = false;
                            for (File sk : skip) {
                                if (dir.equals(sk)) {
                                    skipped = true;
                                    break;
                                }
                            }
                            if (!skipped) {
                                insert(dir, interruptible);
                            }
                        }
                    }
                }


                // Taken after the walk, so the lifetime counts from the end of the scan, and the
                // logged duration is in seconds.
                mLastUpdated = System.currentTimeMillis();
                LoggerFactory.getLogger(getClass()).info("...scan complete, found {} files, took {}sec", mEntries.size(), (mLastUpdated - ts) / 1000f);
            }
        }

        @Nullable
        File matchMD5(final long size, final String md5, boolean force, boolean interruptible) throws InterruptedException {
            synchronized (mEntries) {

                if (mLastUpdated + LIFETIME < System.currentTimeMillis() && (mEntries.isEmpty() || force)) {
                    LoggerFactory.getLogger(getClass()).info("file cache out of date");
                    scan(interruptible);
                }

                for (FSEntry entry : mEntries) {
                    // Comparing sizes first avoids hashing most files; only same-sized candidates
                    // are read in full, which is where the cost of a lookup goes.
                    if (entry.getSize() == size) {
                        String myMD5 = UtilHash.getMD5(new File(entry.getPath())).toLowerCase(Locale.US);
                        if (myMD5.equals(md5.toLowerCase(Locale.US))) {
                            return new File(entry.getPath());
                        }
                    }
                }
            }

            return null;

        }

        /**
         * Recursively adds files below folder. Folders that cannot be listed (null from listFiles)
         * are skipped without error.
         */
        private void insert(File folder, boolean interruptible) throws InterruptedException {
            if (folder == null) {
                return;
            }
            // Checked once per folder visited, so with interruptible set a long walk stops at the
            // next folder after the interrupt.
            if (interruptible && Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            File[] children = folder.listFiles();
            if (children == null) {
                return;
            }

            for (File child : children) {
                // Directories that ignore() flags are not descended into, which keeps hidden
                // folders and folders marked with ".nomedia", such as the album folder, out of the
                // walk.
                if (child.isDirectory() && !ignore(child)) {
                    insert(child, interruptible);
                } else {
                    mEntries.add(new FSEntry(child.getAbsolutePath(), child.length()));

                }
            }
        }

        /**
         * True for names starting with "." or folders containing a ".nomedia" file.
         */
        private boolean ignore(File file) {
            return file.getName().startsWith(".") || new File(file,".nomedia").exists();
        }

    }


    /**
     * Looks up the pool's "cwcloud" data source and asks it for a session. A missing data source
     * maps to ResourceNotFound and a session error to AuthenticationDenied. The cast assumes that
     * id is bound to a DataSourceCeweMyPhotos.
     */
    private Result<ISession,DSErr> getCMP(){
        @Nullable DataSource ds = mPool.getDataSource("cwcloud").asNullable();
        if ( ds == null ){
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound,"the entire CMP datasource is missing"));
        }
        DataSourceCeweMyPhotos myPics = (DataSourceCeweMyPhotos)ds;
        Result<ISession,DSErr> res =  myPics.getSession();
        if ( res.hasErr() ){
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied,"CMP session is not available {}",res.getErr()));
        }
        return res;
    }

    /**
     * Returns the preoperly named/localized local file.
     * this will never download any newer files
     */
    public Result<File, DSErr> getLocalFile(Id id) {

        // Consults only the link file, with no storage scan and no download, so it fails for
        // resources that exist on disk but have no valid link yet.
        Softlink softlink = Softlink.open(mAlbumFolder, getMD5HashHex(id));
        if (softlink != null && softlink.validatesNow(id)) {
            LoggerFactory.getLogger(getClass()).info("reused softlink {} -> {}", id.toDebug(), softlink.getLocalPath());
            return Result.ok(softlink.getLocalPath());
        }
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));

    }

    /**
     * Translates the target id from this pool to a id for the currently relevant android mediastore
     */
    public static Id getLocalId(Id id) {
        // Resolves the instance through the global pool registry, so the pool must have this data
        // source registered under ID when this runs.
        DataSourceHashResources ds = (DataSourceHashResources) SM.get().getDataSourcePool().getDataSource(ID).get();
        Result<File, DSErr> localFile = ds.getLocalFile(id);
        if (localFile.isOk()) {
            // The mediastore Id uses the Base64 of the parent folder's absolute path (encoded with
            // the platform default charset) as one segment and the file name as the next. For
            // example, a file named x.jpg becomes mediastore / Base64(parent path) / "x.jpg". When
            // no local file resolves, the input Id is returned unchanged.
            return Id.create("mediastore", Base64.encode(localFile.get().getParentFile().getAbsolutePath().getBytes()), localFile.get().getName());
        } else {
            return id;
        }
    }

    /**
     * Like provideSoftlink but without the storage scan: a valid link, otherwise a download; the
     * link itself is not returned.
     */
    private Result<None, DSErr> ensureLocalResource(final Id id, final @Nullable Progress<ByteProgress> progress) {
        Softlink softlink = Softlink.open(mAlbumFolder, getMD5HashHex(id));
        if (softlink != null && softlink.validatesNow(id)) {
            return Result.none();
        }

        Result<Softlink, DSErr> res = downloadCMP(id, progress);
        if (res.isOk()) {
            return Result.none();
        }
        return Result.castErr(res);

    }


    /**
     * Asks the platform media scanner to index the given file via a broadcast.
     */
    private void notifyFile(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        getContext().sendBroadcast(mediaScanIntent);
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The trailing
     * separator keeps a sibling such as "/x/album2" from matching folder "/x/album". Any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath = folderPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the photo whose remote md5Hash equals the Id's hash into the album folder and links
     * it. When several photos match, the first search result is used.
     */
    private Result<Softlink, DSErr> downloadCMP(Id id, final @Nullable Progress<ByteProgress> progress) {
        String md5Hash = getMD5HashHex(id);
        Result<ISession, DSErr> res = getCMP();
        if (res.hasErr()) {
            res.getErr().setId(id);
            return Result.castErr(res);
        }

        // Search errors and an empty result are both reported as ResourceNotFound, with the Id
        // recorded as the failed one.
        Result<List<CMPPhoto>, DSErr> toDownload = getCMP().get().search("md5Hash", md5Hash);
        if (toDownload.hasErr()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, toDownload.getErr()).setFailedId(id));
        }


        if (toDownload.get().isEmpty()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound).setFailedId(id));
        }


        CMPPhoto cmpPhoto = toDownload.get().get(0);
        // The guessed name can contain path parts; when it is null or would resolve outside the
        // album folder, the name falls back to the hash plus ".jpg".
        String name = getCMP().get().tryGuessOriginalFilename(cmpPhoto);
        if (name == null) {
            name = md5Hash + ".jpg";
        }

        File destFile = new File(mAlbumFolder, name);
        if (!isInsideFolder(mAlbumFolder, destFile)) {
            name = md5Hash + ".jpg";
            destFile = new File(mAlbumFolder, name);
        }

        try {
            // The destination is written under the Id lock, so two callers resolving the same Id
            // in this process do not write the same file at the same time.
            sResourceLocks.lock(id);
            try {
                // When the target's parent folder has to be created, the ".nomedia" marker is put
                // in the album folder so the scanner and the media store keep skipping it.
                if (!destFile.getParentFile().exists()) {
                    Files.mkdirs(destFile.getParentFile());
                    try {
                        new File(mAlbumFolder, ".nomedia").createNewFile();
                    } catch (IOException e) {
                        Log.e(getClass(), "Tagging nomedia failed", e);
                    }
                }
                // The file is opened (and truncated) before the transfer starts, so a failed
                // download leaves a partial or empty file at destFile; no link is written for it
                // because the IOException skips updateSoftlink.
                try (FileOutputStream fout = new FileOutputStream(destFile)) {
                    Result<None, DSErr> fetchRes = getCMP().get().downloadPhoto(cmpPhoto, PhotosEndpoint.PhotoSize.SizeDownload, new ExceptionalFunction<Result<None, Err>, InputStream, IOException>() {
                        @Override
                        public Result<None, Err> apply(InputStream fin) throws IOException {
                            byte[] transferBuf = new byte[1024];
                            // Copies in 1024-byte chunks, publishing each chunk's byte count as a
                            // progress step; downloadResources adds these steps to its running
                            // total.
                            for (int read = fin.read(transferBuf); read != -1; read = fin.read(transferBuf)) {
                                fout.write(transferBuf, 0, read);
                                if (progress != null) {
                                    progress.publishProgress(ByteProgress.create(read, 0L, 0L));
                                }

                            }
                            return Result.none();
                        }
                    });

                    // A failure reported by the session is turned into an IOException so it leaves
                    // through the same catch as stream errors.
                    if (!fetchRes.isOk()) {
                        throw new IOException("Failed to download: " + name, fetchRes.getErr().asException());
                    }
                }

                // The media scanner is notified before the link is written.
                notifyFile(destFile);

                // The link records the length of the file just written; the content is not
                // re-hashed against the expected MD5.
                return updateSoftlink(destFile, md5Hash);
            } finally {
                sResourceLocks.unlock(id);
            }

        } catch (IOException | InterruptedException e) {
            // Both I/O failures and lock interrupts become a DSErr that records the failed Id.
            return Result.err(DSErr.auto(e).setFailedId(id));
        }
    }


}
