/*
 * Immutable video length value for the data source layer, with a JSON serializer that the static
 * initializer registers with the DTO factory. updateCache writes the length and the rotated pixel
 * size into a copy of a video's DTO in the VFS cache. getCachedDTOWithVideoLength reads that DTO
 * back only when the length is present.
 */
package com.brilaro.wdg.video;

import javax.annotation.Nullable;

import de.brilaro.core.json.JSONObject;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DTOFactory;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.FieldLong;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.ImmutableDataTransfer;
import std.datasource.implementations.DataSourceCache;

/**
 * The length of a video in milliseconds, stored as "videoLength".
 */
public class DTVideoLength extends ImmutableDataTransfer<Long> implements FieldLong {

    static {
        // Runs once when the class is initialized, so any first use of the class, including a call
        // to ensure(), registers the serializer.
        DTOFactory.getFactory().registerSerializer(new Serializer());
    }

    public DTVideoLength(Long milliseconds) {
        super(milliseconds);
    }

    @Override
    public DTVideoLength setValue(Long value) {
        // Values are immutable: a new instance is returned and this one stays unchanged.
        return new DTVideoLength(value);
    }

    public long getMilliseconds() {
        return getValue();
    }

    /**
     * Registers the JSON serializer (once, when the class initializes).
     */
    public static void ensure() {
        // the static initializer did the work
    }

    /**
     * Stores the length and the rotated size of the video in a copy of its dto in the VFS cache.
     */
    public static Result<DTO, DSErr> updateCache(DTO video, long milliseconds, int rotatedWidth, int rotatedHeight) {
        // The builder starts from the given video DTO and replaces or adds both fields; the cache
        // receives this copy, and the putDTO result is returned as is.
        DTO dto = DTOBuilder.define(video)
                .put(DTVideoLength.class, new DTVideoLength(milliseconds))
                .put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(rotatedWidth, rotatedHeight)))
                .create();
        return DataSourceCache.putDTO(VFS.getCache(), dto);
    }

    /**
     * The cached dto of the video if it holds a length, else null.
     */
    @Nullable
    public static DTO getCachedDTOWithVideoLength(Id video) {
        // A cache error and a cached DTO without a length both end in null, so callers cannot tell
        // them apart.
        Result<DTO, DSErr> dto = DataSourceCache.getDTO(VFS.getCache(), video);
        if (dto.hasErr() || dto.get().get(DTVideoLength.class).hasErr()) {
            return null;
        }
        return dto.get();
    }

    /**
     * Stores a DTVideoLength as a single long of milliseconds under the key "videoLength".
     */
    static final class Serializer implements DTOFactory.DTOJSONSerializer<DTVideoLength> {
    @Override
    public Class<DTVideoLength> getType() {
        return DTVideoLength.class;
    }

    @Override
        public Function getFactory() {
            // The factory wraps the constructor, mapping a Long of milliseconds to a new value.
            return (Function<DTVideoLength,Long>) DTVideoLength::new;
            }
        
    @Override
        public DTVideoLength read(JSONObject jsonObject) {
            // A missing key yields null rather than a zero length.
            if (!jsonObject.has(getFieldName())) {
            return null;
            }
        
            // For example, {"videoLength": 90000} reads back as 90000 ms, a 90 second video.
            return new DTVideoLength(jsonObject.getLong(getFieldName()));
        }

    @Override
        public void write(DTVideoLength dtVideoLength, JSONObject jsonObject) {
            // Written under the same key that read() checks, as a plain long.
            jsonObject.put(getFieldName(),dtVideoLength.getMilliseconds());
        }

    @Override
        public String getFieldName() {
            return "videoLength";
        }
        }
}
