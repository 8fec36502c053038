package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Dimension;

import std.Function;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;

final /* synthetic */ class StandardBitmapLoader$$Lambda$7 implements Function {
    private final /* synthetic */ StandardBitmapLoader arg$1;
    private final /* synthetic */ BitmapLookAndFeel arg$2;
    private final /* synthetic */ Id arg$3;
    private final /* synthetic */ Dimension arg$4;

    /**
     * Captures the loader together with look and feel, Id and Dimension; each factory call builds
     * a new instance.
     */
    private StandardBitmapLoader$$Lambda$7(StandardBitmapLoader standardBitmapLoader, BitmapLookAndFeel bitmapLookAndFeel, Id id, Dimension dimension) {
        this.arg$1 = standardBitmapLoader;
        this.arg$2 = bitmapLookAndFeel;
        this.arg$3 = id;
        this.arg$4 = dimension;
    }

    public static Function lambdaFactory$(StandardBitmapLoader arg0, BitmapLookAndFeel arg1, Id arg2, Dimension arg3) {
        return new StandardBitmapLoader$$Lambda$7(arg0, arg1, arg2, arg3);
    }

    public Object apply(Object arg0) {
        // The argument must be a DSIdRead or the cast throws ClassCastException.
        return StandardBitmapLoader._lambda$null$9(this.arg$1, this.arg$2, this.arg$3, this.arg$4, (DSIdRead) arg0);
    }
}
