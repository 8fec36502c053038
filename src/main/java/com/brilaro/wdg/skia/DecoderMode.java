/*
 * Each mode carries a fixed int id, returned by getId, for the native side.
 */
package com.brilaro.wdg.skia;

/**
 * What the native decoder does: only read the bounds, or decode the pixels.
 */
enum DecoderMode {
    kDecodeBounds_Mode(0),
    kDecodePixels_Mode(1);

    private final int mId;

    DecoderMode(int id) {
        mId = id;
    }

    int getId() {
        return mId;
    }
}
