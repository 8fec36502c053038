package com.brilaro.wdg.bitmap;

import std.Function;
import std.datasource.abstractions.ds.DSRemote;

final /* synthetic */ class StandardBitmapLoader$$Lambda$1 implements Function {
    /**
     * Captures nothing, so a single shared instance is handed out by the factory.
     */
    private static final /* synthetic */ StandardBitmapLoader$$Lambda$1 instance = new StandardBitmapLoader$$Lambda$1();

    private StandardBitmapLoader$$Lambda$1() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    public Object apply(Object arg0) {
        // The argument must be a DSRemote or the cast throws ClassCastException.
        return StandardBitmapLoader._lambda$downloadRemote$1((DSRemote) arg0);
    }
}
