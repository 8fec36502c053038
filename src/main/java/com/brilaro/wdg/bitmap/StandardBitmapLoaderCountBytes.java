package com.brilaro.wdg.bitmap;

import java.io.InputStream;

import std.ExceptionalFunction;

final class StandardBitmapLoaderCountBytes implements ExceptionalFunction {
    /**
     * Stateless; the factory always returns this single instance.
     */
    private static final StandardBitmapLoaderCountBytes instance = new StandardBitmapLoaderCountBytes();

    private StandardBitmapLoaderCountBytes() {
    }

    public static ExceptionalFunction create() {
        return instance;
    }

    public Object apply(Object stream) {
        try {
            return StandardBitmapLoader.countBytes((InputStream) stream);
        } catch (Throwable th) {
            // Any Throwable, checked or not, propagates unchanged from the stream function.
            throw rethrowUnchecked(th);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
