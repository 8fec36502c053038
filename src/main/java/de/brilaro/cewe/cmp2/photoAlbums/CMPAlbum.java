/*
 * Holds one album read from a JSON object and supplies factories that turn a response body into
 * one album or into a list of albums that have photos. asDTO converts an album into a directory
 * entry of the "cwcloud" data source, parented at the source's root. Its last-modified time comes
 * from the start date when present, else the creation time, and its display name comes from the
 * name or, failing that, a short date. A cover photo, if set, becomes the entry's single
 * representative. Timestamps are epoch milliseconds read in the API.UTC zone.
 */
package de.brilaro.cewe.cmp2.photoAlbums;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;

public class CMPAlbum {

    @Nonnull
    private String id;
    @Nullable
    private String name;
    @Nullable
    private String coverPhotoId;
    @Nonnull
    private String type;
    private int photoCount;
    private long tsCreated;
    private boolean linked;
    @Nullable
    private Long startDate;


    /**
     * name and coverPhotoId become null when absent; the other fields are read with get* calls, so
     * a missing or mistyped value surfaces through the declared JSONException.
     */
    public CMPAlbum(JSONObject object) throws JSONException {
        this.id = object.getString("id");


        this.name = object.optString("name", null);

        this.coverPhotoId = object.optString("coverPhotoId", null);

        this.type = object.getString("type");

        this.photoCount = object.getInt("photoCount");

        this.tsCreated = object.getLong("tsCreated");

        this.linked = object.getBoolean("linked");

        this.startDate = null;

        // -1 marks an absent start date, so a stored value of -1 is also treated as no start date.
        long startDateTs = object.optLong("startDate", -1);
        if (startDateTs != -1) {
            startDate = startDateTs;
        }
    }

    /**
     * Returns a factory creating a CMPAlbum
     * 
     * @return the factory
     */
    @Nonnull
    public static CMPResponseFactory<CMPAlbum> factory() {
        // The whole body is parsed as a single album object.
        return json -> new CMPAlbum(new JSONObject(json));
    }

    /**
     * Returns a factory creating a List of non-empty CMPAlbums
     * 
     * @return the factory
     */
    @Nonnull
    public static CMPResponseFactory<List<CMPAlbum>> listFactory() {
        // Expects a body shaped like {"albums":[...]}. Albums whose photoCount is zero or less are
        // dropped, so counts 3, 0 and 5 yield two albums in their original order.
        return json -> {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("albums");
            List<CMPAlbum> content = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                CMPAlbum cmpAlbum = new CMPAlbum(jsonArray.getJSONObject(i));
                if (cmpAlbum.getPhotoCount() > 0) {
                    content.add(cmpAlbum);
                }
            }
            return content;
        };
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getCoverPhotoId() {
        return coverPhotoId;
    }

    @Nonnull
    public String getType() {
        return type;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public long getTsCreated() {
        return tsCreated;
    }

    public DateTime getTsCreatedAsDateTime() {
        return DateTime.forInstant(tsCreated, API.UTC);
    }

    @Nullable
    public Long getStartDate() {
        return startDate;
    }

    /**
     * Returns null when no start date was given, so callers must check getStartDate first.
     */
    public DateTime getStartDateAsDateTime() {
        if (startDate == null) {
            return null;
        }
        return DateTime.forInstant(startDate, API.UTC);
    }

    public boolean isLinked() {
        return linked;
    }

    public Result<DTO, DSErr> asDTO() {
        DTOBuilder dtoBuilder = DTO.define("cwcloud");
        dtoBuilder.put(DTId.class, new DTId(Id.create("cwcloud", DataSourceCeweMyPhotos.EVENT_ID.getLastSegment(), String.valueOf(getId()))));
        dtoBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
        // Start date wins for last-modified, while the revision below always uses the creation
        // time.
        if (getStartDate() != null) {
            dtoBuilder.put(DTLastMod.class, new DTLastMod(getStartDateAsDateTime().getMilliseconds(API.UTC)));
        } else {
            dtoBuilder.put(DTLastMod.class, new DTLastMod(getTsCreatedAsDateTime().getMilliseconds(API.UTC)));
        }
        dtoBuilder.put(DTParentId.class, new DTParentId(DataSourceCeweMyPhotos.ROOT_ID));
        dtoBuilder.put(DTRevision.class, new DTRevision(String.valueOf(getTsCreatedAsDateTime().getMilliseconds(API.UTC))));


        if (getName() != null) {
            dtoBuilder.put(DTDisplayName.class, new DTDisplayName(getName()));
        } else if (getStartDate() != null || getTsCreatedAsDateTime() != null) {

            long timestamp = getStartDate() != null ? getStartDate() : getTsCreated();
            dtoBuilder.put(DTDisplayName.class, new DTDisplayName(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(timestamp))));
        }
        if (coverPhotoId != null) {
            // The cover photo id is wrapped as a photo Id of the same source, giving a list of
            // exactly one representative.
            ArrayList<Id> representatives = new ArrayList<>(1);
            representatives.add(Id.create("cwcloud", DataSourceCeweMyPhotos.PHOTO_ID.getLastSegment(), coverPhotoId));
            dtoBuilder.put(DTRepresentatives.class, new DTRepresentatives(representatives));
        }
        return Result.ok(dtoBuilder.create());
    }

}
