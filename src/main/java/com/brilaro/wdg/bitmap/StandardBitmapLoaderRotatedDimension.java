package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.IGraphics;

import std.Function;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;

final class StandardBitmapLoaderRotatedDimension implements Function {
    private final Id id;
    private final IGraphics graphics;

    /**
     * Captures the Id and IGraphics; each factory call builds a new instance.
     */
    private StandardBitmapLoaderRotatedDimension(Id id, IGraphics iGraphics) {
        this.id = id;
        this.graphics = iGraphics;
    }

    public static Function create(Id id, IGraphics graphics) {
        return new StandardBitmapLoaderRotatedDimension(id, graphics);
    }

    public Object apply(Object read) {
        // The argument must be a DSIdRead or the cast throws ClassCastException.
        return StandardBitmapLoader.readRotatedDimension(this.id, this.graphics, (DSIdRead) read);
    }
}
