package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Dimension;

import std.Function;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSImageThumbnails;

final /* synthetic */ class StandardBitmapLoader$$Lambda$5 implements Function {
    private final /* synthetic */ Dimension arg$1;
    private final /* synthetic */ Id arg$2;
    private final /* synthetic */ BitmapLookAndFeel arg$3;

    /**
     * Captures Dimension, Id and BitmapLookAndFeel in that order for the call in apply.
     */
    private StandardBitmapLoader$$Lambda$5(Dimension dimension, Id id, BitmapLookAndFeel bitmapLookAndFeel) {
        this.arg$1 = dimension;
        this.arg$2 = id;
        this.arg$3 = bitmapLookAndFeel;
    }

    public static Function lambdaFactory$(Dimension arg0, Id arg1, BitmapLookAndFeel arg2) {
        return new StandardBitmapLoader$$Lambda$5(arg0, arg1, arg2);
    }

    public Object apply(Object arg0) {
        // The argument must be a DSImageThumbnails or the cast throws ClassCastException.
        return StandardBitmapLoader._lambda$decodeUncached$7(this.arg$1, this.arg$2, this.arg$3, (DSImageThumbnails) arg0);
    }
}
