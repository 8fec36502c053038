package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.IGraphics;

import java.io.InputStream;

import std.ExceptionalFunction;

final /* synthetic */ class StandardBitmapLoader$$Lambda$10 implements ExceptionalFunction {
    private final /* synthetic */ IGraphics arg$1;

    /**
     * Holds the IGraphics passed to the factory; a new instance is built per call.
     */
    private StandardBitmapLoader$$Lambda$10(IGraphics iGraphics) {
        this.arg$1 = iGraphics;
    }

    public static ExceptionalFunction lambdaFactory$(IGraphics arg0) {
        return new StandardBitmapLoader$$Lambda$10(arg0);
    }

    public Object apply(Object arg0) {
        try {
            return StandardBitmapLoader._lambda$null$4(this.arg$1, (InputStream) arg0);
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
