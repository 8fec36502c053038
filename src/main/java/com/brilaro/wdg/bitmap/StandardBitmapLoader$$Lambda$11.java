package com.brilaro.wdg.bitmap;

import std.Function;

final /* synthetic */ class StandardBitmapLoader$$Lambda$11 implements Function {
    /**
     * Stateless, so one shared instance is returned by every factory call.
     */
    private static final /* synthetic */ StandardBitmapLoader$$Lambda$11 instance = new StandardBitmapLoader$$Lambda$11();

    private StandardBitmapLoader$$Lambda$11() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    public Object apply(Object arg0) {
        // The argument is passed on without a cast.
        return StandardBitmapLoader._lambda$null$0(arg0);
    }
}
