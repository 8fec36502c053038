package com.brilaro.wdg.bitmap;

import java.io.InputStream;

import std.ExceptionalFunction;

final /* synthetic */ class StandardBitmapLoader$$Lambda$2 implements ExceptionalFunction {
    /**
     * Stateless; the factory always returns this single instance.
     */
    private static final /* synthetic */ StandardBitmapLoader$$Lambda$2 instance = new StandardBitmapLoader$$Lambda$2();

    private StandardBitmapLoader$$Lambda$2() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    public Object apply(Object arg0) {
        try {
            return StandardBitmapLoader._lambda$cacheThumbOrBlob$2((InputStream) arg0);
        } catch (Throwable th) {
            // Any Throwable, checked or not, propagates unchanged from the stream function.
            throw rethrowUnchecked(th);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
