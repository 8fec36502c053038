package com.brilaro.wdg.bitmap;

import std.Function;

final class StandardBitmapLoaderIdentity implements Function {
    /**
     * Stateless, so one shared instance is returned by every factory call.
     */
    private static final StandardBitmapLoaderIdentity instance = new StandardBitmapLoaderIdentity();

    private StandardBitmapLoaderIdentity() {
    }

    public static Function create() {
        return instance;
    }

    public Object apply(Object value) {
        // The argument is passed on without a cast.
        return StandardBitmapLoader.identity(value);
    }
}
