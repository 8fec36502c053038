package com.brilaro.wdg;

import java.util.EnumSet;
import java.util.Set;

/**
 * A generic list of pixel formats in order to directly map, transfer or translate pixel formats. Note, that not all
 * implementations of {@link com.brilaro.wdg.IGraphics} may support all formats.
 * <p>
 * Note: on a (little) endian machine, the first byte is stored in the LSB. Ex8888 may also be accessed from the
 * underlying architecture as integer value.
 */
public enum PixelFormat {
    // note: the values differ from com_brilaro_wdg_PixelFormat
    UNKOWN(-1, -1),

    // premultiplied (data stream matches, depending on porting calls)
    PM_RGBA_8888(0, 32),
    PM_BGRA_8888(1, 32), //the OS native endian, using this results in a memory aligned access
    N32(2, 32),

    YUV_NV21(3, 12),


    YUV_420_888(4, 12),


    /**
     * Its id is out of sequence with the rest. fromId matches ids exactly, so the value itself is
     * what counts.
     */
    N8(1001, 8),
    GRAY8(7, 8);

    /**
     * Formats that are 32 bits per pixel and differ only in byte order.
     */
    public static final Set<PixelFormat> DEFAULT_BI_ENDIAN = EnumSet.of(PM_BGRA_8888, PM_RGBA_8888, N32);
    public static final Set<PixelFormat> ALL = EnumSet.allOf(PixelFormat.class);

    private static final PixelFormat[] VALUES = PixelFormat.values();
    private final int bitsPerPixel;
    private final int id;

    PixelFormat(int id, int numBits) {
        this.id = id;
        this.bitsPerPixel = numBits;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    public long getBytes(int width, int height) {
        // The cast happens after width * height has already been computed in int, so that product
        // can overflow for very large sizes. For example, YUV_NV21 at 640x480 gives 307200 × 12 /
        // 8 = 460800 bytes.
        long bits = (long) (width * height) * bitsPerPixel;
        return bits / 8L;
    }

    public int getId() {
        // we need to map the value to the value in com_brilaro_wdg_PixelFormat.h
        // until we have that mapping, id is a private field
        return id;
    }

    /**
     * Linear search over the cached values. Unknown ids map to UNKOWN rather than null.
     */
    public static PixelFormat fromId(int id) {
        for (PixelFormat c : VALUES) {
            if (c.id == id) {
                return c;
            }
        }
        return UNKOWN;
    }
}
