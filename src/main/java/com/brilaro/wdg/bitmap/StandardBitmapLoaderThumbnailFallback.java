package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Dimension;

import std.Function;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;

final class StandardBitmapLoaderThumbnailFallback implements Function {
    private final StandardBitmapLoader loader;
    private final BitmapLookAndFeel lookAndFeel;
    private final Id id;
    private final Dimension target;
    private final DataSourceTransaction transaction;

    /**
     * The transaction comes second in the constructor but is declared last; apply passes it
     * second, so the call order matches the constructor, not the field order.
     */
    private StandardBitmapLoaderThumbnailFallback(StandardBitmapLoader standardBitmapLoader, DataSourceTransaction dataSourceTransaction, BitmapLookAndFeel bitmapLookAndFeel, Id id, Dimension dimension) {
        this.loader = standardBitmapLoader;
        this.transaction = dataSourceTransaction;
        this.lookAndFeel = bitmapLookAndFeel;
        this.id = id;
        this.target = dimension;
    }

    public static Function create(StandardBitmapLoader loader, DataSourceTransaction transaction, BitmapLookAndFeel lookAndFeel, Id id, Dimension target) {
        return new StandardBitmapLoaderThumbnailFallback(loader, transaction, lookAndFeel, id, target);
    }

    public Object apply(Object err) {
        // The argument must be a DSErr or the cast throws ClassCastException.
        return StandardBitmapLoader.decodeOriginalOnThumbnailError(this.loader, this.transaction, this.lookAndFeel, this.id, this.target, (DSErr) err);
    }
}
