/*
 * Parses one photo or video record from a service JSON object and exposes its fields through
 * getters. The two static factories turn a response body into either one instance or a list read
 * from its photos array, and endpoints hand these factories to api.getResponseObject. asDTO maps
 * the parsed fields onto a data-source DTO under the cwcloud source and links it to a parent event
 * id. Required keys throw JSONException when absent, while optional ones fall back to null, zero
 * or a default.
 */
package de.brilaro.cewe.cmp2.photos;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;

public class CMPPhoto {

    @Nonnull
    private String id;
    @Nonnull
    private String name;
    @Nullable
    private String originalFilename;
    private int width;
    private int height;
    /**
     * Epoch milliseconds, turned into a UTC DateTime by getTimestampAsDateTime and stored as the
     * taken-at value in asDTO.
     */
    private long timestamp;
    /**
     * Falls back to API.MISSING_TIMESTAMP_DEFAULT when the key is absent; asDTO uses it for both
     * last-modified and revision.
     */
    private long tsChanged;
    @Nonnull
    private String mimeType;
    @Nullable
    private Integer rating;
    private long duration;
    @Nullable
    private String avgHexColor;
    @Nonnull
    private List<String> videoResolutions = new ArrayList<>();
    /**
     * Null when the key is missing, and also when the service sends -1, since -1 doubles as the
     * "absent" marker while parsing.
     */
    @Nullable
    private Integer filesize;
    @Nullable
    private String md5Hash;

    public CMPPhoto(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        width = json.getInt("width");
        height = json.getInt("height");
        originalFilename = json.optString("originalFilename",null);
        timestamp = json.getLong("timestamp");
        tsChanged = json.optLong("tsChanged", API.MISSING_TIMESTAMP_DEFAULT);
        mimeType = json.getString("mimeType");
        // A has() check is used instead of optInt so that a missing rating gives null rather than
        // a default number.
        rating = json.has("rating") ? json.getInt("rating") : null;
        duration = json.optLong("duration", 0);
        avgHexColor = json.optString("avgHexColor",null);
        md5Hash = json.optString("md5Hash",null);
        // For example, no filesize key yields -1 here and the next step turns it into null; a real
        // value such as 2048 is kept.
        filesize = json.optInt("filesize", -1);
        if (filesize == -1) {
            filesize = null;
        }
        // Without this key the list stays empty; each element must be a string or getString throws
        // JSONException.
        if (json.has("videoResolutions")) {
            JSONArray jsonArray = json.getJSONArray("videoResolutions");
            for (int i = 0; i < jsonArray.length(); i++) {
                videoResolutions.add(jsonArray.getString(i));
            }
        }

    }

    @Nonnull
    public static CMPResponseFactory<List<CMPPhoto>> listFactory() {
        return new CMPResponseFactory<List<CMPPhoto>>() {
            @Override
            public List<CMPPhoto> response(@Nonnull String responseBody) throws JSONException {
                JSONObject json = new JSONObject(responseBody);
                // The body must be an object holding a photos array; a bare JSON array or a
                // missing key throws JSONException. The json variable is reused for each element
                // below.
                JSONArray jsonArray = json.getJSONArray("photos");
                List<CMPPhoto> result = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    json = jsonArray.getJSONObject(i);
                    result.add(new CMPPhoto(json));
                }
                return result;
            }
        };
    }


    @Nonnull
    public static CMPResponseFactory<CMPPhoto> factory() {
        return new CMPResponseFactory<CMPPhoto>() {
            @Override
            public CMPPhoto response(@Nonnull String responseBody) throws JSONException {
                JSONObject json = new JSONObject(responseBody);
                return new CMPPhoto(json);
            }
        };
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public DateTime getTimestampAsDateTime() {
        return DateTime.forInstant(timestamp, API.UTC);
    }

    public long getTsChanged() {
        return tsChanged;
    }

    public DateTime getTsChangedAsDateTime() {
        return DateTime.forInstant(tsChanged, API.UTC);
    }

    @Nonnull
    public String getMimeType() {
        return mimeType;
    }

    @Nullable
    public Integer getRating() {
        return rating;
    }

    public long getDuration() {
        return duration;
    }

    @Nullable
    public String getAvgHexColor() {
        return avgHexColor;
    }

    @Nonnull
    public List<String> getVideoResolutions() {
        // Returns the field's own list rather than a copy, so changes made by a caller show up in
        // this object.
        return videoResolutions;
    }

    /**
     * Always returns Result.ok; no step here produces a DSErr. Last-modified and revision both
     * come from tsChanged, so they change together.
     */
    public Result<DTO, DSErr> asDTO(@Nullable Id parentId){
        DTOBuilder b = DTO.define("cwcloud");
        // id
        b.put(DTId.class, new DTId(Id.create("cwcloud", DataSourceCeweMyPhotos.PHOTO_ID.getLastSegment(),String.valueOf(getId()))));
        // entrytype
        b.put(DTEntryType.class,new DTEntryType(DTEntryType.EntryType.Regular));
        // last mod
        b.put(DTLastMod.class,new DTLastMod(getTsChangedAsDateTime().getMilliseconds(API.UTC)));
        // timestamp
        b.put(DTTakenAt.class,new DTTakenAt(getTimestampAsDateTime().getMilliseconds(API.UTC)));
        // displayname
        b.put(DTDisplayName.class,new DTDisplayName(getName()));

        // Hash and size are only put when the JSON carried them, so the DTO lacks these entries
        // otherwise.
        if(md5Hash != null){
            b.put(DTHashMD5.class, new DTHashMD5(md5Hash));
        }
        if(filesize != null){
            // Widens the Integer size to the Long that DTBlobSize takes.
            b.put(DTBlobSize.class, new DTBlobSize(new Long(filesize)));
        }

        // parent
        if(parentId != null && parentId.getLastSegment() != null && parentId.getLastSegment().length() > 0 ){
             // A parent with a non-empty last segment becomes an id made from EVENT_ID's last
             // segment plus that segment, e.g. a parent ending in 42 gives an event id ending in
             // 42.
             b.put(DTParentId.class, new DTParentId(Id.create("cwcloud",DataSourceCeweMyPhotos.EVENT_ID.getLastSegment(),String.valueOf(parentId.getLastSegment()))));
        } else{
            // Null parent, null last segment or an empty one all fall back to EVENT_ID itself as
            // the parent.
            b.put(DTParentId.class, new DTParentId(DataSourceCeweMyPhotos.EVENT_ID));
        }

        // revision
        b.put(DTRevision.class, new DTRevision(String.valueOf(getTsChangedAsDateTime().getMilliseconds(API.UTC))));

        // mimetype
        if(getMimeType().startsWith("video")){
            // Any type starting with "video", such as "video/mp4", counts as video; everything
            // else, including unknown types, is treated as an image.
            b.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Video));
        } else {
            b.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Image));
        }

        // Dimension
        b.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(getWidth(),getHeight())));


        return Result.ok(b.create());
    }

    /**
     * Null both when the key was absent and when the service sent -1.
     */
    @Nullable
    public Integer getFilesize() {
        return filesize;
    }

    @Nullable
    public String getMD5Hash() {
        return md5Hash;
    }

    @Nullable
    public String getOriginalFilename() {
        return originalFilename;
    }
}
