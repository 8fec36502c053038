package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Dimension;

import std.Function;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;

final /* synthetic */ class StandardBitmapLoader$$Lambda$6 implements Function {
    private final /* synthetic */ StandardBitmapLoader arg$1;
    private final /* synthetic */ BitmapLookAndFeel arg$2;
    private final /* synthetic */ Id arg$3;
    private final /* synthetic */ Dimension arg$4;
    private final /* synthetic */ DataSourceTransaction arg$5;

    /**
     * The transaction comes second in the constructor but is stored as arg$5; apply passes it
     * second, so the call order matches the constructor, not the field numbers.
     */
    private StandardBitmapLoader$$Lambda$6(StandardBitmapLoader standardBitmapLoader, DataSourceTransaction dataSourceTransaction, BitmapLookAndFeel bitmapLookAndFeel, Id id, Dimension dimension) {
        this.arg$1 = standardBitmapLoader;
        this.arg$5 = dataSourceTransaction;
        this.arg$2 = bitmapLookAndFeel;
        this.arg$3 = id;
        this.arg$4 = dimension;
    }

    public static Function lambdaFactory$(StandardBitmapLoader arg0, DataSourceTransaction arg1, BitmapLookAndFeel arg2, Id arg3, Dimension arg4) {
        return new StandardBitmapLoader$$Lambda$6(arg0, arg1, arg2, arg3, arg4);
    }

    public Object apply(Object arg0) {
        // The argument must be a DSErr or the cast throws ClassCastException.
        return StandardBitmapLoader._lambda$decodeUncached$10(this.arg$1, this.arg$5, this.arg$2, this.arg$3, this.arg$4, (DSErr) arg0);
    }
}
