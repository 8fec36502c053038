/*
 * Adapts the CMP API to ISession. Each method sends one or more API requests and converts failures
 * through mapErr, so callers only ever see DSErr. Writing methods first call locked, which either
 * uses the lock id already carried by the given project object or posts a new lock hint; the lock
 * id from that result is passed to each request. Calls over many ids go through
 * UtilCompatSession's chunking helpers, with widen adapting each chunk's error type. The api
 * object is shared state: connectXTCISession replaces its session for all later calls.
 */
package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.account.sso.session.CMPXTCILogin;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.cewe.cmp2.photos.sync.SyncEndpoint;
import de.brilaro.cewe.cmp2.photos.upload.CMPNewChunk;
import de.brilaro.cewe.cmp2.photos.upload.CMPNewUpload;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.cmp2.photos.upload.CMPProjectUploadInfo;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.CMPUpdateProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.cewe.cmp2.projects.files.CMPNewFile;
import de.brilaro.cewe.cmp2.projects.previews.CMPPreview;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * {@link ISession} on top of the CMP {@link API}: every call maps the API's errors to
 * {@link DSErr} (see {@link #mapErr}). Writing calls need the project's lock id: a project
 * without one is locked first ({@link #forceLock}). The lock hint is URL-encoded JSON
 * {"device": short device name}, so {@link #isLockedBySameDevice} can compare it.
 */
public class CompatSession implements ISession {

    /** Format of project files uploaded without a role. */
    static final String DEFAULT_FILE_FORMAT = "file";
    /** Version of the project file entries written by this client. */
    static final String FILE_VERSION = "1";
    /**
     * Used when an upload gives no content type, and for media whose file extension guessMime does
     * not know.
     */
    private static final String DEFAULT_MIME = "application/octet-stream";

    /**
     * Shared with every caller of getApi; a session set on it applies to all later requests made
     * through this object.
     */
    protected final API api;

    public CompatSession(API api) {
        this.api = api;
    }

    public API getApi() {
        return api;
    }

    /**
     * Maps the error of an API result to a {@link DSErr}; a value is passed through.
     */
    public static <T> Result<T, DSErr> mapErr(Result<T, ? extends Err> result) {
        // The ok value is wrapped in a new Result because Result<T, ? extends Err> cannot be
        // returned as Result<T, DSErr>; only errors go through UtilCompatSession.toDSErr.
        if (result.isOk()) {
            return Result.ok(result.get());
        }
        return Result.err(UtilCompatSession.toDSErr(result.getErr()));
    }

    /**
     * Same rebuild as mapErr but keeps the error unchanged, typed as Err, which is what the
     * chunking helpers and API stream callbacks take.
     */
    private static <T> Result<T, Err> widen(Result<T, ? extends Err> result) {
        if (result.isOk()) {
            return Result.ok(result.get());
        }
        return Result.err(result.getErr());
    }

    /**
     * Copies in 64 KiB blocks until read returns no bytes. Neither stream is closed here, so both
     * stay with the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /**
     * The device name is put into JSON and URL-encoded. For a short name "abc" the result is
     * %7B%22device%22%3A%22abc%22%7D. UTF-8 is a charset every Java runtime must support, so the
     * catch only satisfies the checked exception.
     */
    String createLockHint() {
        JSONObject json = new JSONObject();
        json.put("device", UtilCompatSession.getShortDeviceName(api));
        try {
            return URLEncoder.encode(json.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the project itself when it carries a lock id, else the project locked by this
     * device
     */
    private Result<CMPProject, DSErr> locked(CMPProject project) {
        // A lock id already on the object is used as is, without a request; only a project without
        // one triggers forceLock.
        if (project.getLockId() != null) {
            return Result.ok(project);
        }
        return forceLock(project);
    }

    @Nullable
    private static String orderId(@Nullable CMPNewProject.OpsOrderData ops) {
        return ops != null ? ops.orderId : null;
    }

    @Override
    public Result<None, DSErr> delete(CMPProject project) {
        // The lock id comes from the locked result, which can be a different object than the
        // project passed in.
        Result<CMPProject, DSErr> lock = locked(project);
        if (lock.hasErr()) {
            return Result.castErr(lock);
        }
        return mapErr(api.projects.delete(project.getId(), lock.get().getLockId()));
    }

    @Override
    public Result<CMPProject, DSErr> forceLock(CMPProject project) {
        // The project the API returns here is the one later requests read the lock id from.
        return mapErr(api.projects.lockHint(project.getId()).post(createLockHint()));
    }

    @Override
    public Result<None, DSErr> deleteLock(CMPProject project) {
        // Nothing to release without a lock id, so this returns none without any request.
        if (project.getLockId() == null) {
            return Result.none();
        }
        return mapErr(api.projects.lockHint(project.getId()).delete(project.getLockId()));
    }

    @Override
    public Result<List<CMPProject>, DSErr> getProjects() {
        return mapErr(api.projects.get());
    }

    @Override
    public Result<CMPProject, DSErr> getProject(String id) {
        return mapErr(api.projects.get(id));
    }

    @Override
    public Result<List<CMPFile>, DSErr> getFiles(CMPProject project) {
        return mapErr(api.projects.files(project.getId()).get());
    }

    /**
     * Callers pass the file's title (e.g. "metadata") and the order id, if any.
     */
    @Override
    public <R> Result<CMPFile, DSErr> replace(CMPProject project, String title, HTTPBody.MultipartStreamProducer<R> body, long length, @Nullable String orderId) {
        // Behaves exactly like upload with the same arguments, since upload already removes older
        // files of the title.
        return replace(project, title, DEFAULT_FILE_FORMAT, FILE_VERSION, DEFAULT_MIME, body, length, orderId);
    }

    /**
     * Callers pass (title, format, version, content type, ..., order id); upload removes the
     * older files of that title.
     */
    @Override
    public <R> Result<CMPFile, DSErr> replace(CMPProject project, String title, String format, String version, String contentType, HTTPBody.MultipartStreamProducer<R> body, long length, @Nullable String orderId) {
        return upload(project, title, format, version, contentType, body, length, orderId);
    }

    @Override
    public <R> Result<CMPFile, DSErr> upload(CMPProject project, String title, HTTPBody.MultipartStreamProducer<R> body, long length, @Nullable String orderId) {
        return upload(project, title, DEFAULT_FILE_FORMAT, FILE_VERSION, DEFAULT_MIME, body, length, orderId);
    }

    /**
     * Uploads a project file and then removes older files of the same title, so a title is
     * unique in the project. Callers pass (title, format, version, content type, ..., order id).
     */
    @Override
    public <R> Result<CMPFile, DSErr> upload(CMPProject project, String title, String format, String version, String contentType, HTTPBody.MultipartStreamProducer<R> body, long length, @Nullable String orderId) {
        Result<CMPProject, DSErr> lock = locked(project);
        if (lock.hasErr()) {
            return Result.castErr(lock);
        }
        String lockId = lock.get().getLockId();
        // Null format, version or content type fall back to the defaults, so passing nulls equals
        // calling the shorter overload.
        CMPNewFile info = new CMPNewFile(title, format != null ? format : DEFAULT_FILE_FORMAT, version != null ? version : FILE_VERSION, orderId, length,
                contentType != null ? contentType : DEFAULT_MIME);
        Result<CMPFile, DSErr> res = mapErr(api.projects.files(project.getId()).post(lockId, info, body, orderId));
        if (res.hasErr()) {
            return res;
        }
        // Listing again after the post finds the older copies. If the listing fails, the upload
        // still counts as done and older files stay.
        Result<List<CMPFile>, DSErr> files = getFiles(project);
        if (files.isOk()) {
            List<String> dups = UtilCompatSession.getDuplicateFileIds(res.get(), files.get());
            if (!dups.isEmpty()) {
                // Ids picked by getDuplicateFileIds against the new file are deleted in chunks
                // under the same lock id.
                Result<None, DSErr> del = UtilCompatSession.callChunked(dups, chunk -> widen(api.projects.files(project.getId()).delete(lockId, chunk)));
                // A failed delete makes the whole call fail, although the new file is already
                // stored on the server.
                if (del.hasErr()) {
                    return Result.castErr(del);
                }
            }
        }
        return res;
    }

    /**
     * Callers pass the title and the client meta info (JSON text).
     */
    @Override
    public Result<CMPProject, DSErr> updateMetaInfo(CMPProject project, String title, String clientMetaInfo, @Nullable CMPNewProject.OpsOrderData ops) {
        return updateMetaInfo(project, title, null, clientMetaInfo, ops);
    }

    /**
     * Callers pass the title, the product description (null keeps it) and the client meta info
     * (JSON text).
     */
    @Override
    public Result<CMPProject, DSErr> updateMetaInfo(CMPProject project, String title, @Nullable String productDescription, String clientMetaInfo, @Nullable CMPNewProject.OpsOrderData ops) {
        Result<CMPProject, DSErr> lock = locked(project);
        if (lock.hasErr()) {
            return lock;
        }
        // The request body is built from the passed project's JSON; only the lock id is taken from
        // the locked result.
        CMPProject copy = new CMPProject(project.getJson());
        copy.setTitle(title);
        // A null description leaves the value from the project's JSON untouched.
        if (productDescription != null) {
            copy.setProductDescription(productDescription);
        }
        copy.setClientMetaInfo(clientMetaInfo);
        return mapErr(api.projects.put(project.getId(), new CMPUpdateProject(copy, ops), lock.get().getLockId()));
    }

    /**
     * Uploads a media file (photo/video) in one chunk and connects it to the project.
     */
    @Override
    public Result<CMPPartialUpload, DSErr> uploadMedia(CMPProject project, String filename, InputStream body, long length, @Nullable CMPNewProject.OpsOrderData ops) {
        Result<CMPProject, DSErr> lock = locked(project);
        if (lock.hasErr()) {
            return Result.castErr(lock);
        }
        // Ties the upload to the project and its lock, so the media ends up connected to that
        // project.
        CMPProjectUploadInfo info = new CMPProjectUploadInfo(project.getId(), lock.get().getLockId());
        // A new random key per call; the post and the put below must carry the same key to form
        // one upload.
        String clientKey = UUID.randomUUID().toString();
        // First step announces the upload under the key, passing length in both length arguments.
        Result<CMPPartialUpload, DSErr> started = mapErr(api.photos.upload.post(new CMPNewUpload(clientKey, length, length, filename), orderId(ops), info));
        if (started.hasErr()) {
            return started;
        }
        // Second step sends the whole stream as one chunk, with the content type guessed from the
        // file name.
        return mapErr(api.photos.upload.put(clientKey, orderId(ops), info, new CMPNewChunk(guessMime(filename), length), os -> copy(body, os)));
    }

    /**
     * Example: "IMG.JPEG" gives extension "jpeg", so "image/jpeg"; "clip" has no dot, gives "", so
     * the default type.
     */
    static String guessMime(String filename) {
        String ext = extension(filename);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "heic":
                return "image/heic";
            case "mp4":
                return "video/mp4";
            case "mov":
                return "video/quicktime";
            default:
                return DEFAULT_MIME;
        }
    }

    /**
     * Takes the text after the last dot, lower-cased with Locale.ROOT so the result does not
     * depend on the device locale. Examples: "a.tar.gz" gives "gz", "x." gives "", ".png" gives
     * "png", and null gives "".
     */
    static String extension(@Nullable String filename) {
        if (filename == null) {
            return "";
        }
        int i = filename.lastIndexOf('.');
        return i >= 0 ? filename.substring(i + 1).toLowerCase(Locale.ROOT) : "";
    }

    @Override
    public Result<List<CMPPhoto>, DSErr> listConnectedMedia(CMPProject project) {
        return mapErr(api.projects.photos(project.getId()).get());
    }

    /**
     * @param percent 0..1
     */
    @Override
    public Result<CMPProject, DSErr> updateUploadPercent(CMPProject project, float percent, @Nullable CMPNewProject.OpsOrderData ops) {
        Result<CMPProject, DSErr> lock = locked(project);
        if (lock.hasErr()) {
            return lock;
        }
        CMPProject copy = new CMPProject(project.getJson());
        copy.setUploadPercent(Math.max(0, Math.min(100, Math.round(percent * 100))));
        return mapErr(api.projects.put(project.getId(), new CMPUpdateProject(copy, ops), lock.get().getLockId()));
    }

    @Override
    public Result<None, DSErr> deleteFiles(CMPProject project, List<String> deleteFileIds) {
        Result<CMPProject, DSErr> lock = locked(project);
        if (lock.hasErr()) {
            return Result.castErr(lock);
        }
        String lockId = lock.get().getLockId();
        // The lock is taken once and its id reused for every chunk of ids.
        return UtilCompatSession.callChunked(deleteFileIds, chunk -> widen(api.projects.files(project.getId()).delete(lockId, chunk)));
    }

    @Override
    public Result<None, DSErr> connectMedia(CMPProject project, List<String> connectMediaIds) {
        Result<CMPProject, DSErr> lock = locked(project);
        if (lock.hasErr()) {
            return Result.castErr(lock);
        }
        String lockId = lock.get().getLockId();
        return UtilCompatSession.callChunked(connectMediaIds, chunk -> widen(api.projects.photos(project.getId()).post(lockId, chunk)));
    }

    @Override
    public Result<None, DSErr> disconnectMedia(CMPProject project, List<String> connectMediaIds) {
        Result<CMPProject, DSErr> lock = locked(project);
        if (lock.hasErr()) {
            return Result.castErr(lock);
        }
        String lockId = lock.get().getLockId();
        return UtilCompatSession.callChunked(connectMediaIds, chunk -> widen(api.projects.photos(project.getId()).delete(lockId, chunk)));
    }

    /**
     * Creates a project locked by this device. Callers (CMPRemotePackRepository.createNew) pass
     * (title, trading partner id, article group id, article id, order txt token, product
     * description, client meta info JSON, order data).
     */
    @Override
    public Result<CMPProject, DSErr> createProject(String title, long tradingPartnerId, long articleGroupId, long articleId, String orderTxtToken, String productDescription, @Nullable String clientMetaInfo, @Nullable CMPNewProject.OpsOrderData ops) {
        // A null token or description is sent as an empty string. The lock hint goes into the
        // creation request, so the new project starts out locked by this device.
        CMPNewProject np = new CMPNewProject(title, tradingPartnerId, articleGroupId, articleId, orderTxtToken != null ? orderTxtToken : "",
                productDescription != null ? productDescription : "", createLockHint(), 0, ops, null, clientMetaInfo);
        return mapErr(api.projects.post(np));
    }

    @Override
    public <Res> Result<Res, DSErr> getFile(CMPProject project, String fileId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn) {
        // The caller's DSErr result is widened to Err for the API callback, and mapErr converts
        // any error back.
        return mapErr(api.projects.files(project.getId()).content(fileId).get(in -> widen(fn.apply(in))));
    }

    @Override
    public <Res> Result<Res, DSErr> getFileByName(CMPProject project, String filename, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn) {
        Result<List<CMPFile>, DSErr> files = getFiles(project);
        if (files.hasErr()) {
            return Result.castErr(files);
        }
        CMPFile newest = null;
        for (CMPFile f : files.get()) {
            // Picks the file with the largest tsCreated among those whose title equals the name.
            // The comparison is strict, so on equal timestamps the first one listed wins.
            if (filename.equals(f.getTitle()) && (newest == null || f.getTsCreated() > newest.getTsCreated())) {
                newest = f;
            }
        }
        if (newest == null) {
            // No file with that title exists.
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        }
        return getFile(project, newest.getId(), fn);
    }

    @Override
    public <Res> Result<Res, DSErr> getPreview(CMPProject project, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> fn) {
        // Uses the project's own preview id if it has one. Otherwise it lists the PREVIEW previews
        // and takes the first; an empty list yields ResourceNotFound.
        String previewId = project.getPreviewId();
        if (previewId == null) {
            Result<List<CMPPreview>, DSErr> list = mapErr(api.projects.previews(project.getId()).get(CMPPreview.PreviewType.PREVIEW));
            if (list.hasErr()) {
                return Result.castErr(list);
            }
            if (list.get().isEmpty()) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
            }
            previewId = list.get().get(0).getId();
        }
        return mapErr(api.projects.previews(project.getId()).stream(previewId).get(fn));
    }

    @Override
    public Result<CMPPreview, DSErr> updatePreview(CMPProject project, InputStream x, long size) {
        Result<CMPProject, DSErr> lock = locked(project);
        if (lock.hasErr()) {
            return Result.castErr(lock);
        }
        return mapErr(api.projects.previews(project.getId()).post(lock.get().getLockId(), CMPPreview.PreviewType.PREVIEW, null, size, os -> copy(x, os)));
    }

    @Override
    public <Res> Result<Res, DSErr> downloadPhoto(CMPPhoto photo, PhotosEndpoint.PhotoSize size, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> fn) {
        return mapErr(api.photos.get(photo.getId(), photoExtension(photo), size, fn));
    }

    /**
     * Tries, in order, the original file name, then the name, then the MIME subtype, and finally
     * "jpg". "jpeg" is also written as "jpg". For example, a MIME type "image/png" gives "png",
     * and "image/jpeg" gives "jpg". A MIME type without a slash gives the whole string in lower
     * case, because indexOf returns -1.
     */
    static String photoExtension(CMPPhoto photo) {
        String ext = extension(photo.getOriginalFilename());
        if (ext.isEmpty()) {
            ext = extension(photo.getName());
        }
        if (ext.isEmpty() && photo.getMimeType() != null) {
            String mime = photo.getMimeType();
            ext = mime.substring(mime.indexOf('/') + 1).toLowerCase(Locale.ROOT);
        }
        if (ext.equals("jpeg") || ext.isEmpty()) {
            ext = "jpg";
        }
        return ext;
    }

    /**
     * Finds the photos whose attribute (md5Hash, filesize or filename) has the value.
     */
    @Override
    public Result<List<CMPPhoto>, DSErr> search(String attribute, String value) {
        return search(attribute, Collections.singletonList(value));
    }

    /**
     * Finds the photos whose attribute (md5Hash, filesize or filename) has one of the values,
     * asking for 100 values per request.
     */
    @Override
    public Result<List<CMPPhoto>, DSErr> search(String attribute, List<String> values) {
        // An unknown attribute name fails with ProtocolError before any request is sent.
        SyncEndpoint.Attribute attr = SyncEndpoint.Attribute.fromString(attribute);
        if (attr == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "unknown photo attribute " + attribute));
        }
        // With no values, no request is made and an empty list comes back.
        if (values.isEmpty()) {
            return Result.ok(new ArrayList<>());
        }
        // The photos found for each chunk are joined into one list.
        return UtilCompatSession.callChunkedCombineList(values, chunk -> widen(api.photos.sync.get(attr, chunk)));
    }

    @Override
    public String tryGuessOriginalFilename(CMPPhoto photo) {
        // Example: with no original name, a name "beach" and MIME type "image/png", the result is
        // "beach.png". With no name either, the photo id plus an extension is used.
        if (photo.getOriginalFilename() != null && !photo.getOriginalFilename().isEmpty()) {
            return photo.getOriginalFilename();
        }
        String name = photo.getName() != null && !photo.getName().isEmpty() ? photo.getName() : photo.getId();
        if (extension(name).isEmpty()) {
            name = name + "." + photoExtension(photo);
        }
        return name;
    }

    @Override
    public Result<CMPPhoto, DSErr> getDetailedPhoto(String photoId) {
        return mapErr(api.photos.get(photoId));
    }

    /**
     * Logs in to CMP with the order server (XTCI) session and uses the resulting CMP session.
     */
    @Override
    public Result<None, DSErr> connectXTCISession(String session) {
        // Without a client, an empty device name is sent.
        String device = api.getClient() != null ? api.getClient().getDeviceName() : "";
        Result<CMPSession, DSErr> res = mapErr(api.account.sso.session(session).post(new CMPXTCILogin(device)));
        if (res.hasErr()) {
            return Result.castErr(res);
        }
        // Replaces the session on the shared api, so every later request from this object uses the
        // new CMP session.
        api.setSession(res.get());
        return Result.none();
    }

    @Override
    public boolean isLockedBySameDevice(CMPProject project) {
        // A project without a lock hint never counts as locked by this device.
        if (project.getLockHint() == null) {
            return false;
        }
        try {
            // Compares the short device name read from the project's hint with this device's name.
            // A hint that cannot be read raises a RuntimeException, which the catch turns into
            // false.
            return UtilCompatSession.getShortDeviceName(project).equals(UtilCompatSession.getShortDeviceName(api));
        } catch (RuntimeException e) {
            // a lock hint written by another client that is no JSON
            return false;
        }
    }
}
