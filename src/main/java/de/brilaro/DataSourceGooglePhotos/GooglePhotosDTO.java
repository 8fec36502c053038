/*
 * Builds the data source's DTO entries for the Google Photos tree, where the root directory holds
 * albums and each album directory holds media items. Every id comes from
 * GooglePhotosId.makeId(albumId, mediaId). (null, null) is the root, (album, null) is an album,
 * and (album, item) is a media item scoped to that album. getSingleDto and getDtoIterator look at
 * which parts of an id are present to decide between the root, an album or an item. They fetch
 * through UtilCache or the album and media iterators.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.DataSourceGooglePhotos.iterators.AlbumsIterator;
import de.brilaro.DataSourceGooglePhotos.iterators.MediaItemsIterator;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.UtilMediaItems;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Nullable;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;

public class GooglePhotosDTO {

    /**
     * The root carries only an id and the directory type, with no parent, name or revision.
     */
    public static DTO rootDto() {
        DTOBuilder dtoBuilder = DTOBuilder.define("google");
        dtoBuilder.put(DTId.class, new DTId(GooglePhotosId.makeId(null, null)));
        dtoBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
        return dtoBuilder.create();
    }


    /**
     * An album becomes a directory under the root with a fixed revision "0". Its cover photo is
     * given as a representative, and that representative's id is scoped under this album, so it
     * resolves like any other item in the album.
     */
    public static DTO toDto(Album a) {
        DTOBuilder dtoBuilder = DTOBuilder.define("google");
        dtoBuilder.put(DTId.class, new DTId(GooglePhotosId.makeId(a.id, null)));
        dtoBuilder.put(DTParentId.class, new DTParentId(GooglePhotosId.makeId(null, null)));
        dtoBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
        if (a.title != null) {
            dtoBuilder.put(DTDisplayName.class, new DTDisplayName(a.title));
        }

        if (a.coverPhotoMediaItemId != null) {
            dtoBuilder.put(DTRepresentatives.class, new DTRepresentatives(Arrays.asList(GooglePhotosId.makeId(a.id, a.coverPhotoMediaItemId))));
        }

        dtoBuilder.put(DTRevision.class, new DTRevision("0"));


        return dtoBuilder.create();
    }

    /**
     * The album id is part of both the item id and the parent id. The same media item listed under
     * two albums therefore gets two different ids.
     */
    public static DTO toDto(String albumId, MediaItem i) {

        DTOBuilder dtoBuilder = DTOBuilder.define("google");

        dtoBuilder.put(DTId.class, new DTId(GooglePhotosId.makeId(albumId, i.id)));
        dtoBuilder.put(DTParentId.class, new DTParentId(GooglePhotosId.makeId(albumId, null)));
        dtoBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
        if (i.filename != null) {
            dtoBuilder.put(DTDisplayName.class, new DTDisplayName(i.filename));
            // The MIME type is guessed from the filename alone, so it is only set when a filename
            // is present.
            dtoBuilder.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.guess(i.filename)));
        }


        boolean revisionGiven = false;
        if (i.mediaMetadata != null) {

            if (!UtilText.isBlank(i.mediaMetadata.creationTime)) {
                try {
                    // When parsing succeeds, the one creation timestamp is used for both taken-at
                    // and last-modified. The raw creation-time string becomes the revision, so the
                    // revision only changes if the creation time does.
                    long t = UtilMediaItems.getDate(i.mediaMetadata.creationTime).getTime();
                    dtoBuilder.put(DTTakenAt.class, new DTTakenAt(t));
                    dtoBuilder.put(DTLastMod.class, new DTLastMod(t));
                    dtoBuilder.put(DTRevision.class, new DTRevision(i.mediaMetadata.creationTime));
                    revisionGiven = true;
                } catch (Throwable ignored) {
                    Log.e(GooglePhotosDTO.class, ignored);
                }
            }

            // The dimension is only set when both width and height are positive. The values are
            // cast to int.
            if (i.mediaMetadata.width > 0 && i.mediaMetadata.height > 0) {
                dtoBuilder.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension((int) i.mediaMetadata.width, (int) i.mediaMetadata.height)));
            }


        }

        if (!revisionGiven) {
            // no usable creation time: fixed fallback modification time and revision
            dtoBuilder.put(DTLastMod.class, new DTLastMod(100L));
            dtoBuilder.put(DTRevision.class, new DTRevision("1"));
        }


        return dtoBuilder.create();
    }

    public static DTO getSingleDto(PhotosClient client, Id id, @Nullable DataSourceGooglePhotosCache cache) throws GoogleException, InterruptedException {

        // An id without an album part is the root. An id with an album part but no media part is
        // an album, and an id with both is a media item. The last two are looked up through the
        // cache when one is given.
        String albumid = GooglePhotosId.getAlbumId(id);
        String itemid = GooglePhotosId.getMediaId(id);

        if (albumid == null) {
            return rootDto();
        } else if (itemid == null) {
            return toDto(UtilCache.getAlbum(client, cache, albumid));
        } else {
            return toDto(albumid, UtilCache.getMediaItem(client, cache, itemid));
        }
    }


    /**
     * Listing the root gives the albums, and listing an album gives its media items. Listing a
     * media item logs an error and returns an empty iterator rather than failing.
     */
    public static Iterator<DTO> getDtoIterator(PhotosClient client, Id id, @Nullable DataSourceGooglePhotosCache cache) {
        String itemid = GooglePhotosId.getMediaId(id);
        if (itemid != null) {
            //someone called DS.list()
            Log.e(GooglePhotosDTO.class, "Someone called DS.list() or something on a media-item. This is fishy...", new IllegalArgumentException());
            return DS.iteratorFrom(new ArrayList<>());
        }

        String albumid = GooglePhotosId.getAlbumId(id);
        if (albumid == null) {
            return new AlbumsIterator(client, cache);
        } else {
            return new MediaItemsIterator(client, cache, albumid);
        }
    }

}
