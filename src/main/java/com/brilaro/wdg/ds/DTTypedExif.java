package com.brilaro.wdg.ds;

import com.brilaro.wdg.MetaTags;

import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The exif values of an entry, stored as "exif".
 */
public class DTTypedExif extends ImmutableDataTransfer<MetaTags.TypedExif> {

    static {
        DTOFactory.getFactory().registerSerializer(new DTTypedExif$1());
    }

    public DTTypedExif(MetaTags.TypedExif value) {
        super(value);
    }

    @Override
    public DTTypedExif setValue(MetaTags.TypedExif value) {
        return new DTTypedExif(value);
    }

    /**
     * Registers the JSON serializer (once, when the class initializes).
     */
    public static void init() {
        // the static initializer did the work
    }
}
