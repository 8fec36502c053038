package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.ImageDecoderOptions;

import java.io.InputStream;

import std.ExceptionalFunction;

final /* synthetic */ class StandardBitmapLoader$$Lambda$8 implements ExceptionalFunction {
    private final /* synthetic */ BitmapLookAndFeel arg$1;
    private final /* synthetic */ ImageDecoderOptions arg$2;

    /**
     * Captures look and feel and decoder options; each factory call builds a new instance.
     */
    private StandardBitmapLoader$$Lambda$8(BitmapLookAndFeel bitmapLookAndFeel, ImageDecoderOptions imageDecoderOptions) {
        this.arg$1 = bitmapLookAndFeel;
        this.arg$2 = imageDecoderOptions;
    }

    public static ExceptionalFunction lambdaFactory$(BitmapLookAndFeel arg0, ImageDecoderOptions arg1) {
        return new StandardBitmapLoader$$Lambda$8(arg0, arg1);
    }

    public Object apply(Object arg0) {
        try {
            return StandardBitmapLoader._lambda$null$8(this.arg$1, this.arg$2, (InputStream) arg0);
        } catch (Throwable th) {
            // Any Throwable from decoding propagates unchanged, including checked IOExceptions.
            throw rethrowUnchecked(th);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
