package com.brilaro.wdg.ds;

import com.brilaro.wdg.ImageInfo;

import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The image info (size, orientation, exif) of an entry, stored as "imageInfo".
 */
public class DTImageInfo extends ImmutableDataTransfer<ImageInfo> {

    static {
        DTOFactory.getFactory().registerSerializer(new DTImageInfo$1());
    }

    public DTImageInfo(ImageInfo value) {
        super(value);
    }

    @Override
    public DTImageInfo setValue(ImageInfo value) {
        return new DTImageInfo(value);
    }

    /**
     * Registers the JSON serializer (once, when the class initializes).
     */
    public static void init() {
        // the static initializer did the work
    }
}
