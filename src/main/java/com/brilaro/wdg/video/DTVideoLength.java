package com.brilaro.wdg.video;

import javax.annotation.Nullable;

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
        DTOFactory.getFactory().registerSerializer(new DTVideoLength$1());
    }

    public DTVideoLength(Long milliseconds) {
        super(milliseconds);
    }

    @Override
    public DTVideoLength setValue(Long value) {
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
        Result<DTO, DSErr> dto = DataSourceCache.getDTO(VFS.getCache(), video);
        if (dto.hasErr() || dto.get().get(DTVideoLength.class).hasErr()) {
            return null;
        }
        return dto.get();
    }
}
