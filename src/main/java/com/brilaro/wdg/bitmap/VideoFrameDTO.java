/*
 * Builds and reads frame entries. create starts from a video entry and adds a DTVideoFrameIndex
 * field; isInstance tests for that field; extractFrameIndex reads it back. Any entry made by
 * create is therefore recognised by the other two.
 */
package com.brilaro.wdg.bitmap;

import javax.annotation.Nullable;

import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The entry of a single frame of a video: the video's entry plus the index of the frame.
 */
public final class VideoFrameDTO {

    private VideoFrameDTO() {
    }

    /**
     * The frame index field of a frame entry.
     */
    public static final class DTVideoFrameIndex extends ImmutableDataTransfer<VideoCreatorQueue.VideoFrameIndex> {
        public DTVideoFrameIndex(VideoCreatorQueue.VideoFrameIndex value) {
            super(value);
        }

        @Override
        public DTVideoFrameIndex setValue(VideoCreatorQueue.VideoFrameIndex value) {
            // The field is immutable: setting a value returns a new instance and leaves this one
            // unchanged.
            return new DTVideoFrameIndex(value);
        }
    }

    /**
     * The entry of the frame at the index of the video.
     */
    public static DTO create(DTO video, VideoCreatorQueue.VideoFrameIndex index) {
        return DTOBuilder.define(video).put(DTVideoFrameIndex.class, new DTVideoFrameIndex(index)).create();
    }

    /**
     * True if the entry stands for a frame of a video.
     */
    public static boolean isInstance(@Nullable DTO dto) {
        // The field's presence alone marks a frame entry, and a null entry is never one.
        return dto != null && dto.get(DTVideoFrameIndex.class).isOk();
    }

    /**
     * The frame index of a frame entry; null for other entries.
     */
    @Nullable
    public static VideoCreatorQueue.VideoFrameIndex extractFrameIndex(DTO dto) {
        return isInstance(dto) ? dto.get(DTVideoFrameIndex.class).get() : null;
    }
}
