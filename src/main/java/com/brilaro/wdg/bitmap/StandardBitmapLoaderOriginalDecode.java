package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Dimension;

import std.Function;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;

final class StandardBitmapLoaderOriginalDecode implements Function {
    private final StandardBitmapLoader loader;
    private final BitmapLookAndFeel lookAndFeel;
    private final Id id;
    private final Dimension target;

    /**
     * Captures the loader together with look and feel, Id and Dimension; each factory call builds
     * a new instance.
     */
    private StandardBitmapLoaderOriginalDecode(StandardBitmapLoader standardBitmapLoader, BitmapLookAndFeel bitmapLookAndFeel, Id id, Dimension dimension) {
        this.loader = standardBitmapLoader;
        this.lookAndFeel = bitmapLookAndFeel;
        this.id = id;
        this.target = dimension;
    }

    public static Function create(StandardBitmapLoader loader, BitmapLookAndFeel lookAndFeel, Id id, Dimension target) {
        return new StandardBitmapLoaderOriginalDecode(loader, lookAndFeel, id, target);
    }

    public Object apply(Object read) {
        // The argument must be a DSIdRead or the cast throws ClassCastException.
        return StandardBitmapLoader.decodeOriginalScaled(this.loader, this.lookAndFeel, this.id, this.target, (DSIdRead) read);
    }
}
