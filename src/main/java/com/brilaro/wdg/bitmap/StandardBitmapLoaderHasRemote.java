package com.brilaro.wdg.bitmap;

import std.Function;
import std.datasource.abstractions.ds.DSRemote;

final class StandardBitmapLoaderHasRemote implements Function {
    /**
     * Captures nothing, so a single shared instance is handed out by the factory.
     */
    private static final StandardBitmapLoaderHasRemote instance = new StandardBitmapLoaderHasRemote();

    private StandardBitmapLoaderHasRemote() {
    }

    public static Function create() {
        return instance;
    }

    public Object apply(Object remote) {
        // The argument must be a DSRemote or the cast throws ClassCastException.
        return StandardBitmapLoader.hasRemote((DSRemote) remote);
    }
}
