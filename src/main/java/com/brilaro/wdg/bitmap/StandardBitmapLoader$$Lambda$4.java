package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.IGraphics;

import std.Function;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;

final /* synthetic */ class StandardBitmapLoader$$Lambda$4 implements Function {
    private final /* synthetic */ Id arg$1;
    private final /* synthetic */ IGraphics arg$2;

    /**
     * Captures the Id and IGraphics; each factory call builds a new instance.
     */
    private StandardBitmapLoader$$Lambda$4(Id id, IGraphics iGraphics) {
        this.arg$1 = id;
        this.arg$2 = iGraphics;
    }

    public static Function lambdaFactory$(Id arg0, IGraphics arg1) {
        return new StandardBitmapLoader$$Lambda$4(arg0, arg1);
    }

    public Object apply(Object arg0) {
        // The argument must be a DSIdRead or the cast throws ClassCastException.
        return StandardBitmapLoader._lambda$cacheRotatedDimension$5(this.arg$1, this.arg$2, (DSIdRead) arg0);
    }
}
