/*
 * Holds an in-memory list of DTOs imported from intent URIs and serves it as a DataSource with its
 * own id. addContent resolves each URI by scheme: http(s) downloads, with Dropbox handled by
 * DropboxIntentImporter, file paths, media store content URIs, content URIs wrapping a file URI,
 * and other content URIs copied through the resolver into a directory. Resolved files are looked
 * up in the Unix VFS, or entries in the media store, and appended with their parent set to this
 * source. Every execute call hands out the same transaction built over the same VFS and media
 * store. The list lives only as long as this object, and destroy clears it.
 */
package de.brilaro.android.core.app2.intent.ds;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.skia.ImageDecoder;

import de.brilaro.core.collections.Collections;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.log.Log;
import de.brilaro.ds.mediastore.DataSourceMediaStore;
import de.brilaro.ds.mediastore.MediaStoreError;
import de.brilaro.ds.mediastore.MediaStoreIterator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Function;
import std.Optional;
import std.RefInt;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.TaskContext;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.VFSUnix;

/**
 * This is perfectly invisible but a fully implemented DataSource for the content of intents received
 * The content will stay as long as this data source is retained, so clients should be
 * aware about his reference or otherwise the content is lost.
 */
public class DataSourceIntentContent implements DataSource, Destroyable {
    /**
     * Returned by getId and also used in fixDTOParents as the parent id of every imported entry.
     */
    public final static String ID = "intent-content";

    private Context mContext;
    private VFSUnix mDsUnix;
    private DataSourceMediaStore mDsMediaStore;

    /**
     * Accumulates across addContent calls without deduplication, so importing the same URI twice
     * adds two entries.
     */
    private List<DTO> mContent;

    /**
     * Created once in the constructor; execute hands this same instance to every caller.
     */
    private DataSourceIntentContentTransaction mTransaction;

    public DataSourceIntentContent(Context ctx, VFSUnix dsUnix, DataSourceMediaStore dsMediaStore) {
        mContext = ctx;
        mDsUnix = dsUnix;
        mDsMediaStore = dsMediaStore;

        mContent = new ArrayList<>();

        mTransaction = new DataSourceIntentContentTransaction(this, dsUnix, dsMediaStore);
    }

    /**
     * Returns the live list itself, so changes made through it are visible to this source.
     */
    protected List<DTO> getContent() {
        return mContent;
    }

    public boolean hasContent() {
        return mContent.size() > 0;
    }

    /**
     * Only Default and None isolation are accepted; any other level returns an error without
     * calling brk.
     */
    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> brk) {
        if (isolationLevel != IsolationLevel.Default && isolationLevel != IsolationLevel.None) {
            return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
        }

        return brk.apply(mTransaction);
    }

    @Override
    public void destroy() {
        if (mContent != null) {
            mContent.clear();
        }
    }

    @Override
    public String getId() {
        return DataSourceIntentContent.ID;
    }

    /**
     * Root directory entry with path root under this source's id; a new DTO is built on every
     * call.
     */
    DTO getRootDTO() {
        DTOBuilder root = DTOBuilder.define(getId());
        root.put(DTId.class, new DTId(Id.create(getId(), Path.getRoot())));
        root.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
        return root.create();
    }

    /**
     * Copies each DTO with DTParentId set to this source's id, so imported entries appear as
     * children of its root whatever store they came from. Size and order are preserved.
     */
    List<DTO> fixDTOParents(List<DTO> src) {
        List<DTO> result = new ArrayList<>(src.size());
        for (DTO dto : src) {
            result.add(DTOBuilder.define(dto).put(DTParentId.class, new DTParentId(Id.create(ID))).create());
        }
        return result;
    }

    /**
     * The pair holds the size of the whole content list after the import, including earlier
     * imports, and the number of URIs counted as failed. Entries that resolve but do not decode as
     * images are left out without being counted.
     */
    public TaskWithProgress<Pair<Integer, Integer>, Float> addContent(List<Uri> data, Optional<File> optionalDir) {
        return TaskWithProgress.create(Exec.inBackground(), Float.class, (TaskContext<Float> tc) -> {
            RefInt cntFailed = new RefInt(0);
            // cnt starts at 1, so progress is published after each URI: with 4 URIs it reports
            // 0.25, 0.5, 0.75 and 1. An empty list publishes nothing.
            float cnt = 1.f;
            float max = data.size();

            for (Uri contentUri : data) {
                String scheme = contentUri.getScheme();
                String contentUriStr = contentUri.toString();
                String authority = contentUri.getAuthority();
                File intentContentDir;

                // Every download and copy goes to the caller's directory, or to the public
                // Downloads directory by default.
                if (optionalDir.isPresent()) {
                    intentContentDir = optionalDir.get();
                } else {
                    intentContentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                }

                if (scheme.equals("http") || scheme.equals("https")) {
                    /*
                    Handling of Dropbox
                     */
                    if (DropboxIntentImporter.isDropboxUri(contentUriStr)) {
                        // Only an ok import adds entries; an error from the importer is neither
                        // added nor counted as failed.
                        DropboxIntentImporter.importDropboxData(mDsUnix, contentUri, intentContentDir).ifOk(res -> {
                            mContent.addAll(fixDTOParents(res));
                            return Result.none();
                        });

                    } else {
                        /*
                        Handling other Urls
                         */
                        InputStream in = null;
                        try {
                            // The name is the hash of the URI plus .jpg whatever the content is,
                            // so the same URL overwrites its earlier download.
                            File tmpFile = new File(intentContentDir, UtilHash.getMD5(contentUriStr) + ".jpg");
                            try {
                                in = openURLInputStream(contentUriStr);
                                UtilIO.transfer(in, tmpFile);
                                Id id = VFSUnix.createFromFile(mDsUnix.getId(), tmpFile);
                                Result<DTO, DSErr> dtoRes = DS.get(mDsUnix, id);
                                // The DTO is added only if the lookup succeeds and the file
                                // decodes as an image; if either step fails, nothing is added or
                                // counted.
                                dtoRes.ifOk(dto -> dtoIsImage(mDsUnix, id).ifOk(v -> {
                                    mContent.addAll(fixDTOParents(Collections.asList(dto)));
                                    return Result.none();
                                }));
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                            }
                        } catch (IOException e) {
                            Log.w(DataSourceIntentContent.class, "failed to download intent content", e);
                            cntFailed.inc();
                        }
                    }
                } else if (scheme.equals("file")) {
                    File file = new File(contentUri.getPath());
                    if (!file.exists()) {
                        cntFailed.inc();
                        // A missing file ends the whole task with ResourceNotFound; URIs after it
                        // are not processed, and entries added before it stay in mContent.
                        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "file " + file.getPath() + " does not exist"));
                    }
                    Id id = VFSUnix.createFromFile(mDsUnix.getId(), file);
                    Result<DTO, DSErr> dtoRes = DS.get(mDsUnix, id);
                    dtoRes.ifOk(dto -> dtoIsImage(mDsUnix, id).ifOk(v -> {
                        mContent.addAll(fixDTOParents(Collections.asList(dto)));
                        return Result.none();
                    }));
                } else if (scheme.equals("content")) {
                    if (authority.equals("media")) {
                        Result<MediaStoreIterator, MediaStoreError> mediaStoreIterator = mDsMediaStore.getMediaStore().getMediaEntriesForContentUri(contentUri);
                        if (mediaStoreIterator.isOk()) {
                            MediaStoreIterator iterator = mediaStoreIterator.get();
                            // Moves to the first matching media store entry; only that one entry
                            // is taken.
                            iterator.move(1);
                            iterator.getCurrent().ifOk(dto -> {
                                mContent.addAll(fixDTOParents(Collections.asList(dto)));
                                return Result.none();
                            });
                        }
                    } else if (contentUri.getPathSegments().size() > 2 && contentUri.getPathSegments().get(2).contains("file://")) {
                        /*
                          Handling for a content uri wrapping a file uri
                         */
                        File file = new File(Uri.parse(contentUri.getPathSegments().get(2)).getPath());
                        if (!file.exists()) {
                            cntFailed.inc();
                            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "file " + file.getPath() + " does not exist"));
                        }
                        Id id = VFSUnix.createFromFile(mDsUnix.getId(), file);
                        Result<DTO, DSErr> dtoRes = DS.get(mDsUnix, id);
                        dtoRes.ifOk(dto -> dtoIsImage(mDsUnix, id).ifOk(v -> {
                            mContent.addAll(fixDTOParents(Collections.asList(dto)));
                            return Result.none();
                        }));
                    } else {
                        /*
                          fallback
                         */
                        Result<String, DSErr> fileNameRes = getDisplayNameForUri(contentUri);
                        // Fallback for other content URIs: the display name from the resolver
                        // becomes the local file name, and the stream is copied to that file. A
                        // missing name counts as a failure.
                        if (fileNameRes.isOk()) {
                            try {
                                // toLocalFileName drops any directory part, so the copy always
                                // lands directly in intentContentDir.
                                File file = new File(intentContentDir, toLocalFileName(fileNameRes.get()));
                                InputStream input = null;
                                try {
                                    input = mContext.getContentResolver()
                                            .openInputStream(contentUri);
                                    // A null stream skips the import without counting a failure.
                                    if (input != null) {
                                        UtilIO.transfer(input, file);
                                        Id id = VFSUnix.createFromFile(mDsUnix.getId(), file);
                                        Result<DTO, DSErr> dtoRes = DS.get(mDsUnix, id);
                                        if (dtoRes.ifOk(dto -> dtoIsImage(mDsUnix, id).ifOk(v -> {
                                            mContent.addAll(fixDTOParents(Collections.asList(dto)));
                                            return Result.none();
                                        })).isOk()) {
                                            continue;
                                        }
                                    }
                                } finally {
                                    if (input != null) {
                                        input.close();
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(DataSourceIntentContent.class, "failed to retrieve intent content from contentresolver", e);
                                cntFailed.inc();
                            }
                        } else {
                            cntFailed.inc();
                        }
                    }
                }

                tc.publishProgress(cnt / max);
                cnt++;
            }
            // Reports the total content size, not only the entries added by this call.
            return Result.ok(Pair.of(mContent.size(), cntFailed.get()));
        });
    }

    /**
     * Opens the entry through the given data source and lets ImageDecoder.decodeInfo read the
     * stream; an ok result is taken to mean it is an image.
     */
    public static Result<ImageInfo, DSErr> dtoIsImage(DataSource dtoIn, Id id){
        return DS.read(dtoIn, id, (InputStream in) -> Result.ok(ImageDecoder.decodeInfo(in)));
    }

    /**
     * Queries DISPLAY_NAME for the URI. It returns ok only when there is a first row and the
     * column exists; otherwise it returns ResourceNotFound. The finally closes the cursor on the
     * early return too.
     */
    private Result<String, DSErr> getDisplayNameForUri(Uri uri) {
        String result = null;
        final String[] filePathColumn = {MediaStore.MediaColumns.DISPLAY_NAME};
        final Cursor cursor = mContext.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            try {
                if (!cursor.moveToFirst()) {
                    Log.w(DataSourceIntentContent.class, "failed to retrieve img from google photos");
                } else {
                    final int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (columnIndex >= 0) {
                        result = cursor.getString(columnIndex);
                        return Result.ok(result);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "could not find DTO for google photos uri"));
    }

    /**
     * Keeps only the last path component. Example: "../../a.jpg" becomes "a.jpg". Names that
     * reduce to "", "." or "..", such as "/" or "..", are rejected with an IOException.
     */
    private static String toLocalFileName(String displayName) throws IOException {
        String name = new File(displayName).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IOException("invalid display name: " + displayName);
        }
        return name;
    }

    /**
     * Opens a read-only connection; the stream is closed in addContent's finally block.
     */
    private static InputStream openURLInputStream(String sSource) throws IOException {
        URL urlSource = new URL(sSource);
        URLConnection urlc = urlSource.openConnection();
        urlc.setDoOutput(false);
        urlc.setDoInput(true);
        return urlc.getInputStream();
    }
}
