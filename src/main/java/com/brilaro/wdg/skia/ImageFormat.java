/*
 * Lists the codec formats with their numeric id and whether reading and writing are supported;
 * callers check canRead or canWrite before using one.
 */
package com.brilaro.wdg.skia;

/**
 * The image formats of the Skia codecs, with Skia's format ids; WDYR is the own format handled by
 * {@link com.brilaro.wdg.codec.CodecWDYR}.
 */
public enum ImageFormat {
    /**
     * Readable formats are BMP, GIF, JPEG, PNG, WEBP and WDYR; only JPEG, PNG and WDYR are
     * writable.
     */
    UNKOWN(0, false, false),
    BMP(1, true, false),
    GIF(2, true, false),
    ICO(3, false, false),
    JPEG(4, true, true),
    PNG(5, true, true),
    WBMP(6, false, false),
    WEBP(7, true, false),
    PKM(8, false, false),
    KTX(9, false, false),
    ASTC(10, false, false),
    /**
     * Its id 100 lies outside the range of the others.
     */
    WDYR(100, true, true);

    private final int mId;
    private final boolean mRead;
    private final boolean mWrite;

    ImageFormat(int id, boolean read, boolean write) {
        mId = id;
        mRead = read;
        mWrite = write;
    }

    /**
     * The id passed to the native encoder.
     */
    public int getId() {
        return mId;
    }

    public boolean canRead() {
        return mRead;
    }

    public boolean canWrite() {
        return mWrite;
    }
}
