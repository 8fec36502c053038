package com.brilaro.wdg.bitmap;

import java.io.InputStream;

import std.ExceptionalFunction;

final /* synthetic */ class StandardBitmapLoader$$Lambda$9 implements ExceptionalFunction {
    private final /* synthetic */ BitmapLookAndFeel arg$1;

    /**
     * Captures only the look and feel; each factory call builds a new instance.
     */
    private StandardBitmapLoader$$Lambda$9(BitmapLookAndFeel bitmapLookAndFeel) {
        this.arg$1 = bitmapLookAndFeel;
    }

    public static ExceptionalFunction lambdaFactory$(BitmapLookAndFeel arg0) {
        return new StandardBitmapLoader$$Lambda$9(arg0);
    }

    public Object apply(Object arg0) {
        try {
            return StandardBitmapLoader._lambda$null$6(this.arg$1, (InputStream) arg0);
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
