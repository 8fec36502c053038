/*
 * An encoding error made of an EncErrType, optionally with a causing error or throwable, all
 * handed to Err.
 */
package com.brilaro.wdg;

import std.Err;

/**
 * An error of encoding a bitmap.
 */
public final class EncErr extends Err<EncErrType> {

    public EncErr(EncErrType type) {
        super(type);
    }

    public EncErr(EncErrType type, Err<?> causeErr) {
        super(type, causeErr);
    }

    public EncErr(EncErrType type, Throwable causeThrowable) {
        super(type, causeThrowable);
    }
}
