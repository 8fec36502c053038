package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.IGraphics;

import java.io.InputStream;

import std.ExceptionalFunction;

final class StandardBitmapLoaderCacheDecode implements ExceptionalFunction {
    private final IGraphics graphics;

    /**
     * Holds the IGraphics passed to the factory; a new instance is built per call.
     */
    private StandardBitmapLoaderCacheDecode(IGraphics iGraphics) {
        this.graphics = iGraphics;
    }

    public static ExceptionalFunction create(IGraphics graphics) {
        return new StandardBitmapLoaderCacheDecode(graphics);
    }

    public Object apply(Object stream) {
        try {
            return StandardBitmapLoader.decodeCachedStream(this.graphics, (InputStream) stream);
        } catch (Throwable th) {
            // Checked exceptions are rethrown unchanged through the unchecked generic cast, so
            // callers may see them without a throws clause.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, which lets a checked Throwable pass
     * unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
