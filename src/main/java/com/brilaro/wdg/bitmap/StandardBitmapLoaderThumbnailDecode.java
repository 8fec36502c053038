package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Dimension;

import std.Function;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSImageThumbnails;

final class StandardBitmapLoaderThumbnailDecode implements Function {
    private final Dimension target;
    private final Id id;
    private final BitmapLookAndFeel lookAndFeel;

    /**
     * Captures Dimension, Id and BitmapLookAndFeel in that order for the call in apply.
     */
    private StandardBitmapLoaderThumbnailDecode(Dimension dimension, Id id, BitmapLookAndFeel bitmapLookAndFeel) {
        this.target = dimension;
        this.id = id;
        this.lookAndFeel = bitmapLookAndFeel;
    }

    public static Function create(Dimension target, Id id, BitmapLookAndFeel lookAndFeel) {
        return new StandardBitmapLoaderThumbnailDecode(target, id, lookAndFeel);
    }

    public Object apply(Object thumbs) {
        // The argument must be a DSImageThumbnails or the cast throws ClassCastException.
        return StandardBitmapLoader.decodeThumbnail(this.target, this.id, this.lookAndFeel, (DSImageThumbnails) thumbs);
    }
}
