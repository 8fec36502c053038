package com.brilaro.wdg.bitmap;

import java.io.InputStream;

import std.ExceptionalFunction;

final class StandardBitmapLoaderReadAllBytes implements ExceptionalFunction {
    /**
     * Stateless; the factory always returns this single instance.
     */
    private static final StandardBitmapLoaderReadAllBytes instance = new StandardBitmapLoaderReadAllBytes();

    private StandardBitmapLoaderReadAllBytes() {
    }

    public static ExceptionalFunction create() {
        return instance;
    }

    public Object apply(Object stream) {
        try {
            return StandardBitmapLoader.readAllBytes((InputStream) stream);
        } catch (Throwable th) {
            // Any Throwable, checked or not, propagates unchanged from the stream function.
            throw rethrowUnchecked(th);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
