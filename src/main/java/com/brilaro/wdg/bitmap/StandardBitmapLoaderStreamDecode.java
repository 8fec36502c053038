package com.brilaro.wdg.bitmap;

import java.io.InputStream;

import std.ExceptionalFunction;

final class StandardBitmapLoaderStreamDecode implements ExceptionalFunction {
    private final BitmapLookAndFeel lookAndFeel;

    /**
     * Captures only the look and feel; each factory call builds a new instance.
     */
    private StandardBitmapLoaderStreamDecode(BitmapLookAndFeel bitmapLookAndFeel) {
        this.lookAndFeel = bitmapLookAndFeel;
    }

    public static ExceptionalFunction create(BitmapLookAndFeel lookAndFeel) {
        return new StandardBitmapLoaderStreamDecode(lookAndFeel);
    }

    public Object apply(Object stream) {
        try {
            return StandardBitmapLoader.decodeStream(this.lookAndFeel, (InputStream) stream);
        } catch (Throwable th) {
            // Any Throwable propagates unchanged, including checked exceptions from reading the
            // stream.
            throw rethrowUnchecked(th);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
