/*
 * Wraps an Entry iterator and turns the current entry into a DTO each time getCurrent is called,
 * while move, size hint and revalidation go straight to the wrapped iterator. Attribute values
 * come from each entry's sys() Box read as a StrMap under fixed keys, with defaults or omission
 * when a key is absent. Per-iterator caches hold the parent id and path shared by all DTOs, the
 * two entry-type values, and the last image info. An optional Android Context enables localized
 * display names for well-known directory names.
 */
package de.brilaro.go.datasource;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ds.DTImageInfo;

import de.brilaro.cewe.std.Box;
import de.brilaro.cewe.std.StrMap;
import de.brilaro.cewe.vfs.Entry;
import de.brilaro.fatlib.R;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * An iterator which enumerates all entries within a connected VFS. The datasource by definition does not have file system
 * specifics. Thus, we must take what we get and must import our specific implementation knowledge into the DTO.
 */
public class DTOIterator implements Iterator<DTO> {
    private final String id;
    private final Iterator<Entry> it;
    /**
     * Null disables translated directory names; it can be supplied later through setContext.
     */
    @Nullable
    private Context context;
    private final Path parent;

    /**
     * Built once in initCache from id and parent and then put into every DTO this iterator
     * creates.
     */
    private DTParentId cachedDTParentId;
    private DTParentPath cachedDTParentPath;
    private DTEntryType cachedDirectory=new DTEntryType(DTEntryType.EntryType.Directory);
    private DTEntryType cachedRegular=new DTEntryType(DTEntryType.EntryType.Regular);
    /**
     * Last image info handed out, reused when the next entry has the same width and height.
     */
    private DTImageInfo cachedLastImageInfo;

    public DTOIterator(String id, Context context, Path parent, Iterator<Entry> it) {
        this.it = it;
        this.id = id;
        this.context = context;
        this.parent = parent;
        initCache();
    }

    /**
     * Leaves context null until setContext is called.
     */
    public DTOIterator(String id, Path parent, Iterator<Entry> it) {
        this.it = it;
        this.id = id;
        this.parent = parent;
        initCache();
    }

    private void initCache() {
        cachedDTParentPath = new DTParentPath(parent);
        cachedDTParentId = new DTParentId(Id.create(id, parent));
    }

    public Path getContextPath() {
        return parent;
    }

    public void setContext(@Nullable Context context) {
        this.context = context;
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        return it.getSizeHint();
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        // Errors from the wrapped iterator are passed through unchanged; on success a new DTO is
        // built on each call.
        Result<Entry, DSErr> err = it.getCurrent();
        if (err.hasErr()) {
            return Result.castErr(err);
        }
        return Result.ok(asDTO(getContextPath(), err.get()));
    }

    @Override
    public Result<Long, DSErr> move(long l) {
        return it.move(l);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        Result<Iterator<Entry>, DSErr> err = it.revalidate();
        if (err.hasErr()) {
            return Result.castErr(err);
        }

        // The new iterator keeps id, context and parent but starts with fresh caches, so the
        // previous cachedLastImageInfo is not carried over.
        return Result.ok(new DTOIterator(id, context, parent, err.get()));

    }

    /**
     * Builds a fully populated DTO based on a given Entry instance.
     */
    public DTO asDTO(Path parent, Entry entry) {
        // The entry's own path and id derive from the parent argument, while parent id and path
        // always come from the cached constructor values.
        Path path = Path.createChild(parent, entry.name());
        DTOBuilder builder = DTOBuilder.define(this.id)
            .put(DTPath.class, new DTPath(path))
            .put(DTId.class, new DTId(Id.create(this.id, path)))
            .put(DTParentPath.class, cachedDTParentPath)
            .put(DTParentId.class, cachedDTParentId)
            .put(DTBlobSize.class, new DTBlobSize(snoopSize(entry.sys())));


        DTImageInfo imgInfo = snoopImageInfo(entry.sys());
        if (imgInfo != null) {
            builder.put(DTImageInfo.class, imgInfo);
        }

        // For a directory, the translated name is put first and any sys-derived display name is
        // put after it.
        if (entry.isDir()) {
            String translated = snoopTranslatedAlbumName(entry.name());
            if (translated != null) {
                builder.put(DTDisplayName.class, new DTDisplayName(translated));
            }
        }
        String displayName = snoopDisplayName(entry.sys());
        if (displayName != null) {
            builder.put(DTDisplayName.class, new DTDisplayName(displayName));
        }

        if (entry.isDir()) {
            builder.put(DTEntryType.class, cachedDirectory);
        } else {
            builder.put(DTEntryType.class, cachedRegular);
        }

        // Zero stands for no timestamp, so DTTakenAt is left out whenever snoopTakenAt returns 0.
        long takenAt = snoopTakenAt(entry.sys());
        if (takenAt != 0) {
            builder.put(DTTakenAt.class, new DTTakenAt(takenAt));
        }

        // snoopRevision always yields a string, falling back to the current time, so entries
        // without a "time" value get a different revision on each conversion.
        String revision = snoopRevision(entry.sys());
        if (revision != null) {
            builder.put(DTRevision.class, new DTRevision(revision));
        }

        return builder.create();
    }


    private @Nullable
    String snoopTranslatedAlbumName(String entryName) {
        // Without a context, no name is translated.
        if (context == null) {
            return null;
        }
        // Case-sensitive exact match on the entry name; any other name gets no translation.
        switch (entryName) {
            case "faces":
                return context.getString(R.string.album_faces);
            case "timeline":
                return context.getString(R.string.album_timeline);
            case "albums":
                return context.getString(R.string.album_albums);
            case "sharedWithMe":
                return context.getString(R.string.album_sharedwithme);
            case "concepts":
                return context.getString(R.string.album_concepts);
            case "tags":
                return context.getString(R.string.album_tags);
            case "geo":
                return context.getString(R.string.album_geo);
            case "folders":
                return context.getString(R.string.album_folders);
            default:
                return null;
        }
    }

    /**
     * Uses the "time" string when it is non-empty; a missing box, map or value gives the current
     * time in milliseconds as text.
     */
    private static String snoopRevision(Box box) {
        if (box == null) {
            return fakeRevision();
        }

        StrMap strMap = box.asStrMap();
        if (strMap == null) {
            return fakeRevision();
        }

        String[] timestampFields = {"time"};
        for (String field : timestampFields) {
            String str = strMap.string(field);
            if (str != null && !str.isEmpty()) {
                return str;
            }
        }

        return fakeRevision();

    }

    /**
     * Returns the int64 of "time" on the first pass of the loop; 0 only when there is no box or
     * map.
     */
    private static long snoopTakenAt(Box box) {
        if (box == null) {
            return 0;
        }

        StrMap strMap = box.asStrMap();
        if (strMap == null) {
            return 0;
        }

        String[] timestampFields = {"time"};
        for (String field : timestampFields) {
            return strMap.int64(field);
        }

        return 0;
    }

    private static String fakeRevision() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Returns the first positive value among the keys in listed order; for example, {"Size": 10,
     * "length": 20} gives 10, and zero or negative values count as absent.
     */
    private static long snoopSize(Box box) {
        if (box == null) {
            return 0;
        }

        StrMap strMap = box.asStrMap();
        if (strMap == null) {
            return 0;
        }

        String[] sizeFields = {"size", "Size", "length", "Length", "filesize"};
        for (String sizeField : sizeFields) {
            long size = strMap.int64(sizeField);
            if (size > 0) {
                return size;
            }
        }

        return 0;
    }

    private static String snoopDisplayName(Box box) {
        if (box == null) {
            return null;
        }

        StrMap strMap = box.asStrMap();
        if (strMap == null) {
            return null;
        }

        // A non-empty "filename" wins over everything else.
        String[] sizeFields = {"filename"};
        for (String f : sizeFields) {
            String str = strMap.string(f);
            if (str != null && !str.isEmpty()) {
                return str;
            }
        }

        // entries without a filename fall back to name and item_count
        String displayName = strMap.string("name");
        if (displayName == null || displayName.isEmpty()) {
            return null;
        }

        // Keeps only the last path segment; for example, name "albums/Summer" with item_count 12
        // becomes "Summer (12)".
        if (displayName.contains("/")) {
            displayName = displayName.substring(displayName.lastIndexOf("/") + 1);
        }

        if (strMap.has("item_count")) {
            return displayName + " (" + strMap.int32("item_count") + ")";
        } else {
            return displayName;
        }

    }

    /**
     * Try to snoop for supported properties and generate a DTImageInfo if possible. Currently, only the resolution
     * is supported.
     *
     * @param box the box used for information snooping
     * @return null if no information is available;
     */
    @Nullable
    private DTImageInfo snoopImageInfo(Box box) {
        // The resolution is read from the nested additional.resolution map.
        if (box == null) {
            return null;
        }

        StrMap strMap = box.asStrMap();
        if (strMap == null) {
            return null;
        }
        // "{\"additional\": {\"resolution\": {\"height\": 88, \"width\": 145}}}"

        StrMap additional = strMap.strMap("additional");
        if (additional == null) {
            return null;
        }

        StrMap resolution = additional.strMap("resolution");
        if (resolution == null) {
            return null;
        }

        int width = resolution.int32("width");
        int height = resolution.int32("height");

        // Both dimensions must be positive; otherwise no image info is added.
        if (width > 0 && height > 0) {
            // The comparison uses the cached value's rotated size, so consecutive entries with
            // matching dimensions share one instance.
            if (cachedLastImageInfo != null) {
                int w = cachedLastImageInfo.getValue().getRotatedSize().getWidth();
                int h = cachedLastImageInfo.getValue().getRotatedSize().getHeight();
                if (h == height && w == width) {
                    return cachedLastImageInfo;
                }
            }

            // Remembered so the next entry can reuse it.
            cachedLastImageInfo = new DTImageInfo(new ImageInfo(new Dimension(width, height)));
            return cachedLastImageInfo;
        }

        return null;

    }
}
