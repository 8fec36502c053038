package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.ImageDecoderOptions;

import java.io.InputStream;

import std.ExceptionalFunction;

final class StandardBitmapLoaderScaledStreamDecode implements ExceptionalFunction {
    private final BitmapLookAndFeel lookAndFeel;
    private final ImageDecoderOptions options;

    /**
     * Captures look and feel and decoder options; each factory call builds a new instance.
     */
    private StandardBitmapLoaderScaledStreamDecode(BitmapLookAndFeel bitmapLookAndFeel, ImageDecoderOptions imageDecoderOptions) {
        this.lookAndFeel = bitmapLookAndFeel;
        this.options = imageDecoderOptions;
    }

    public static ExceptionalFunction create(BitmapLookAndFeel lookAndFeel, ImageDecoderOptions options) {
        return new StandardBitmapLoaderScaledStreamDecode(lookAndFeel, options);
    }

    public Object apply(Object stream) {
        try {
            return StandardBitmapLoader.decodeStreamWithOptions(this.lookAndFeel, this.options, (InputStream) stream);
        } catch (Throwable th) {
            // Any Throwable from decoding propagates unchanged, including checked IOExceptions.
            throw rethrowUnchecked(th);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
