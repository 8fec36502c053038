/*
 * Exposes the rows of an Android Cursor over the media store as an iterator of DTOs. A callable
 * opens the cursor in the constructor and opens it again on each revalidate. move shifts the
 * cursor, and getCurrent turns the current row into a DTO that holds the id, the parent id and
 * only the field types listed in projections. The entry type decides whether a row is read as a
 * bucket (a directory) or as a media item. legacyMode switches ids between Base64 folder paths
 * plus file names and prefixed bucket_id or _id values.
 */
package de.brilaro.ds.mediastore;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Callable;
import std.Destroyable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;

public class MediaStoreIterator implements Iterator<DTO>, Destroyable {
    private MediaEntryType type;
    /**
     * Field types the caller asked for. toDTO adds a field only when its class is in this list, so
     * an empty list gives DTOs with just id and parent id.
     */
    private List<Class<? extends Field>> projections;
    private Cursor cursor;
    /**
     * Kept so that revalidate can open a fresh cursor from the same source.
     */
    private Callable<Cursor> cursorCallable;
    /**
     * Caches column indexes by name, including -1 for absent columns. It is not cleared on
     * revalidate, so the reopened cursor is assumed to have the same column layout.
     */
    private Map<String, Integer> columnMap = new HashMap<>();
    /**
     * Selects the id scheme used by getBucketId and getMediaId and, for media rows, the two-part
     * id built in toDTO.
     */
    private boolean legacyMode = false;

    /**
     * Leaves every field unset, so getSizeHint reports ResourceNotFound and move returns 0 while
     * no cursor exists.
     */
    protected MediaStoreIterator() {
    }

    public MediaStoreIterator(MediaEntryType type, Callable<Cursor> cursorCallable, List<Class<? extends Field>> projections,
                              boolean legacyMode)
            throws SecurityException {
        this.type = type;
        this.cursorCallable = cursorCallable;
        // The cursor is opened eagerly, and a null result is rejected at once rather than showing
        // up later as a missing cursor.
        cursor = this.cursorCallable.call();
        if (cursor == null) {
            throw new NullPointerException("cursorCallable returned null");
        }
        this.projections = projections;
        this.legacyMode = legacyMode;
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        if (cursor == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        }
        return Result.ok((long) cursor.getCount());
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        return toDTO();
    }

    /**
     * Clamps to the first or last row instead of moving out of range, and returns the absolute
     * number of rows actually moved. With 10 rows at position 8, move(5) goes to row 9 and returns
     * 1; at position 2, move(-5) goes to row 0 and returns 2. A move of 0 changes nothing and
     * returns 0.
     */
    @Override
    public Result<Long, DSErr> move(long move) {
        if (cursor == null) {
            return Result.ok(0l);
        }
        long r = 0;
        if (move > 0) {
            long pos = cursor.getPosition();
            // pos + move is computed as a long, and the int cast below is reached only when the
            // target lies inside the cursor, so a huge move cannot overflow the cast.
            if (pos + move >= cursor.getCount()) {
                cursor.moveToLast();
            } else {
                cursor.move((int) move);
            }
            r = cursor.getPosition() - pos;
        }
        if (move < 0) {
            long pos = cursor.getPosition();
            if (pos + move <= 0) {
                cursor.moveToFirst();
            } else {
                cursor.move((int) move);
            }
            r = cursor.getPosition() - pos;
        }
        return Result.ok(r < 0 ? r * -1 : r);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        // The old cursor is closed before the callable is asked again. On a null result the
        // iterator is left without a cursor, so later reads fail with NoCursor and size hints with
        // ResourceNotFound.
        close();
        cursor = cursorCallable.call();
        if (cursor == null) {
            return Result.err(DSErr.auto(new MediaStoreError(MediaStoreErrorType.NoCursor).asException()));
        }
        // Returns this same iterator, now backed by the new cursor, rather than a copy.
        return Result.ok(this);
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            // Nulling the field lets close be called repeatedly and lets the other methods detect
            // the closed state.
            cursor = null;
        }
    }

    @Override
    public void destroy() {
        close();
    }


    /**
     * Builds a DTO from the cursor's current row. The cursor is only moved for a temporary
     * look-ahead when representatives are collected. Id and parent id are always set; other fields
     * are set only when requested and present in the row.
     */
    private Result<DTO, DSErr> toDTO() {
        if (cursor == null) {
            return Result.err(DSErr.auto(new MediaStoreError(MediaStoreErrorType.NoCursor).asException()));
        }
        Result<Long, DSErr> sizeHint = getSizeHint();
        // A failed size hint also falls through to NoData.
        if (sizeHint.isOk() && sizeHint.get() != 0) {
            DTOBuilder builder = DTO.define("mediastore");
            String id = null;
            String parentId = null;

            // Buckets are top-level: their empty parent id becomes an empty mediastore id below.
            if (this.type == MediaEntryType.BUCKET) {
                id = getBucketId(true, true);
                parentId = "";
            } else if (this.type == MediaEntryType.MEDIA) {
                id = getMediaId();
                parentId = getBucketId(true, false);
            }

            // Legacy media ids combine the encoded bucket path with the file name, so equal file
            // names in different folders stay distinct. Legacy mode rejects the row only when both
            // parts are missing.
            if (legacyMode && this.type != MediaEntryType.BUCKET) {
                if (id == null && parentId == null) {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "DTO has neither id nor parentId"));
                }
                builder.put(DTId.class, new DTId(Id.create("mediastore", getBucketId(true, false), id)));
            } else {
                if (id == null) {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "DTO has no id"));
                }
                // Buckets, and every row outside legacy mode, use a single-part id and need a
                // non-null id.
                builder.put(DTId.class, new DTId(Id.create("mediastore", id)));
            }

            builder.put(DTParentId.class, new DTParentId(
                    parentId != null && !parentId.isEmpty() ? Id.create("mediastore", parentId) : Id
                            .createEmpty("mediastore")));

            // _data holds the file path, and the field is skipped when that path is null.
            if (projections.contains(DTLocalFile.class)) {
                if (cursor.getString(getColumnIndex("_data")) != null) {
                    builder.put(DTLocalFile.class,
                            new DTLocalFile(new File(cursor.getString(getColumnIndex("_data")))));
                }
            }
            if (this.type == MediaEntryType.MEDIA) {
                if (projections.contains(DTLocation.class)) {
                    int latitudeidx = getColumnIndex("latitude");
                    int longidx = getColumnIndex("longitude");
                    if (latitudeidx > 0 && longidx > 0) {
                        double lat = cursor.getDouble(latitudeidx);
                        double lng = cursor.getDouble(longidx);

                        builder.put(
                                DTLocation.class,
                                new DTLocation(
                                        new DTLocation.CLocation(
                                                lat,
                                                lng)));
                    }
                }


                if (projections.contains(DTPixelRotatedDimension.class)) {
                    int widthidx = cursor.getColumnIndex("width");
                    int heightidx = cursor.getColumnIndex("height");
                    if (widthidx > 0 && heightidx > 0) {
                        // Rotation in degrees. It stays 0 when nothing can be read, so width and
                        // height are then used unswapped.
                        int degree = 0;
                        // media_type 3 is video
                        if (cursor.getInt(cursor.getColumnIndex("media_type")) == 3) {
                            // For videos the rotation is read from the file's metadata. Any
                            // failure, such as an unreadable file or a missing rotation value that
                            // makes parseInt throw, is printed and leaves degree at 0. The
                            // retriever is released in the finally block even when reading fails.
                            try {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                try {
                                    retriever.setDataSource(cursor.getString(cursor.getColumnIndex("_data")));
                                    degree = Integer.parseInt(retriever
                                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                                } finally {
                                    retriever.release();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Still images carry their rotation in the orientation column.
                            int rotateidx = cursor.getColumnIndex("orientation");
                            if (rotateidx > 0) {
                                degree = cursor.getInt(rotateidx);
                            }
                        }
                        int w;
                        int h;
                        // A quarter turn swaps the axes: a 4000x3000 image with orientation 90 is
                        // reported as 3000 wide and 4000 high. Other values, including 180, keep
                        // the stored order.
                        if (degree == 90 || degree == 270) {
                            w = cursor.getInt(heightidx);
                            h = cursor.getInt(widthidx);
                        } else {
                            w = cursor.getInt(widthidx);
                            h = cursor.getInt(heightidx);
                        }

                        builder.put(
                                DTPixelRotatedDimension.class,
                                new DTPixelRotatedDimension(
                                        new DTPixelRotatedDimension.Dimension(w, h)));
                    }
                }
            }

            // datetaken and date_modified are copied as raw longs, without unit conversion.
            if (projections.contains(DTTakenAt.class)) {
                if (cursor.getColumnIndex("datetaken") > 0) {

                    builder.put(DTTakenAt.class, new DTTakenAt(cursor.getLong(getColumnIndex("datetaken"))));
                }
            }

            if (projections.contains(DTLastMod.class)) {
                if (getColumnIndex("date_modified") > 0) {

                    builder.put(DTLastMod.class, new DTLastMod(cursor.getLong(getColumnIndex("date_modified"))));
                }
            }
            // The revision is the modification value as a decimal string, so it changes whenever
            // date_modified changes.
            if (projections.contains(DTRevision.class)) {
                if (getColumnIndex("date_modified") > 0) {
                    builder.put(DTRevision.class, new DTRevision(String.valueOf(cursor.getLong(getColumnIndex("date_modified")))));
                }
            }
            if (projections.contains(DTBlobSize.class)) {
                if (getColumnIndex("_size") > 0) {
                    builder.put(DTBlobSize.class, new DTBlobSize(cursor.getLong(getColumnIndex("_size"))));
                }
            }
            // Buckets map to directories and media rows to regular files.
            if (projections.contains(DTEntryType.class)) {
                if (this.type == MediaEntryType.BUCKET) {
                    builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
                } else if (this.type == MediaEntryType.MEDIA) {
                    builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
                }
            }
            // Media rows take the file name from _data, and buckets take the stored
            // bucket_display_name.
            if (projections.contains(DTDisplayName.class)) {
                if (this.type == MediaEntryType.MEDIA) {
                    String data = cursor.getString(getColumnIndex("_data"));
                    if (data != null) {
                        builder.put(DTDisplayName.class, new DTDisplayName(new File(data).getName()));
                    }
                } else if (this.type == MediaEntryType.BUCKET) {
                    String bucketName = cursor.getString(getColumnIndex("bucket_display_name"));
                    if (bucketName != null) {
                        builder.put(DTDisplayName.class, new DTDisplayName(bucketName));
                    }
                }
            }

            if (this.type == MediaEntryType.BUCKET) {
                if (projections.contains(DTRepresentatives.class)) {
                    // Looks ahead from the current row and collects at most one representative id.
                    // Rows without a media id are skipped, and the search ends at the first row of
                    // another bucket or at the end of the cursor. Only the following adjacent rows
                    // are examined, so each bucket's rows are expected to appear together.
                    String bucketId = getBucketId(true, true);
                    List<Id> tmp = new ArrayList<>(MediaStore.MAX_REPRESENTATIVES);
                    int pos = cursor.getPosition();
                    for (int i = 0;
                         i < 1 && //only 1 preview image
                                 (getBucketId(true, false)).equals(bucketId);
                         i++) {
                        String dataId = getMediaId();
                        if (dataId != null) {
                            tmp.add(Id.create("mediastore", getBucketId(true, false), dataId));
                        } else {
                            i--;//nix daten dann nächensten...manchmal liefert die abbfrage was nicht exisiert
                        }

                        if (!cursor.move(1)) {
                            break;
                        }
                    }
                    // Moving back by the offset restores the row toDTO started on, so the caller's
                    // position and later move results are unaffected.
                    cursor.move(pos - cursor.getPosition()); // return to previous position
                    builder.put(DTRepresentatives.class, new DTRepresentatives(new ArrayList<>(tmp)));
                }
            }

            return Result.ok(builder.create());
        }
        return Result.err(new DSErr(DSErr.DSErrType.NoData));
    }

    /**
     * Looks the index up once per column name and caches it. With no cursor it returns -1 without
     * caching.
     */
    private int getColumnIndex(String column) {
        if (!columnMap.containsKey(column)) {
            if (cursor == null) {
                return -1;
            }
            columnMap.put(column, cursor.getColumnIndex(column));
        }
        return columnMap.get(column);
    }

    /**
     * Returns the bucketId: <br />
     * * if MediaStoreProvider.legacyMode == true: the base64 encoded path of the bucket folder<br />
     * * if MediaStoreProvider.legacyMode == false: the bucket prefix followed by bucket_id.
     *
     * @param dropfile should we find the folder which produces the hash, may be we need to remove some parent directories to find
     *                 the path which has been used to generate this hash. Only used if legacyMode == true.
     * @param dropHash not evaluated
     * @return the bucket id. May be null most times due threads should not throw.
     */
    private String getBucketId(boolean dropfile, boolean dropHash) {
        // Outside legacy mode the id is the bucket prefix plus bucket_id, read straight from the
        // row.
        if (!legacyMode) {
            return MediaEntryType.BUCKET.getPrefix() + cursor.getString(getColumnIndex("bucket_id"));
        }
        // Legacy ids are built from the row's file path, and a row without _data has no bucket id.
        String file = cursor.getString(getColumnIndex("_data"));
        if (file != null) {
            //ensure its an absolute path, prevent duplicates
            file = new File(file).getAbsolutePath();
        } else {
            return null;
        }

        String hash = cursor.getString(getColumnIndex("bucket_id"));

        // Without bucket_id, the file's parent folder is used. Otherwise the path is shortened one
        // level at a time until the decimal String.hashCode of its lower-cased form equals
        // bucket_id. For example, with /storage/x/DCIM/Camera/a.jpg the full path is tried first,
        // then /storage/x/DCIM/Camera, where the walk stops if that folder's lower-cased hash
        // matches.
        if (hash == null) {
            //it is possible, that this value could be null, e.g. if return from cursor via projection.
            //in this case, we use whatever comes here
            file = new File(file).getParent();
        } else {
            //find the folder which creates the correct hash
            while (dropfile && file != null && !hash.equals("" + file.toLowerCase().hashCode()) && file.length() > 1) {
                file = new File(file).getParent();
            }
        }

        // If no ancestor matches, the length check stops the walk at the root "/", and that root
        // path is encoded. Only when no folder path is left is the bucket_id text encoded instead.
        if (file == null) {
            //nothing found, its using whatever comes in the cursor
            try {
                return Base64.encodeToString(cursor.getString(getColumnIndex("bucket_id")).getBytes
                        ("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("utf-8 is always supported", e);
            }
        } else {
            //there is something useful
            try {
                // Encodes the folder path in its original case as URL-safe Base64 without padding
                // or line breaks, so the id can be compared and embedded as a plain string.
                return Base64.encodeToString(file.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("utf-8 is always supported", e);
            }
        }
    }

    /**
     * Returns the mediaId: * if MediaStoreProvider.legacyMode == true: the file name of _data<br>
     * * if MediaStoreProvider.legacyMode == false: the media prefix followed by _id
     *
     * @return the media id (file name e.g. Broccoli.jpg without a path in legacy mode). May be null-
     */
    private String getMediaId() {
        // Outside legacy mode the id is the media prefix plus _id.
        if (!legacyMode) {
            return MediaEntryType.MEDIA.getPrefix() + cursor.getString(getColumnIndex("_id"));
        }
        String file = cursor.getString(getColumnIndex("_data"));
        if (file != null) {
            return new File(file).getName();
        }
        return null;
    }
}
