/*
 * Maps the eight EXIF orientation values to a clockwise rotation plus a flip, and back again.
 * Lookups scan the constant table: fromExif matches by value, and fromDegree matches by normalized
 * angle and flip. Any miss ends at TopLeftSide, whose value 1 also stands for "no orientation
 * found". decodeFromStream walks the JPEG marker segments of a stream, finds the Exif APP1 segment
 * and reads tag 0x0112 from its first IFD; every failure along that path becomes TopLeftSide.
 * rotate gives the displayed size of an image stored at a given size.
 */
package com.brilaro.wdg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

/**
 * The eight EXIF orientations (tag 0x0112): where row 0 and column 0 of the stored image are to be shown.
 * Each is a clockwise rotation (0, 90, 180, 270 degree) of the stored image, possibly after a flip.
 */
public enum ImageOrientation {
    TopLeftSide(1, 0, ImageFlip.None),
    TopRightSide(2, 0, ImageFlip.Horizontal),
    BottomRightSide(3, 180, ImageFlip.None),
    BottomLeftSide(4, 0, ImageFlip.Vertical),
    LeftSideTop(5, 270, ImageFlip.Horizontal),
    RightSideTop(6, 90, ImageFlip.None),
    RightSideBottom(7, 90, ImageFlip.Horizontal),
    LeftSideBottom(8, 270, ImageFlip.None);

    /**
     * The EXIF value 1..8, matched by fromExif and written back by MetaTags; mDegree is always one
     * of 0, 90, 180 or 270.
     */
    private final int mExif;
    private final int mDegree;
    private final ImageFlip mFlip;

    ImageOrientation(int exif, int degree, ImageFlip flip) {
        mExif = exif;
        mDegree = degree;
        mFlip = flip;
    }

    public int getEXIFOrientationValue() {
        return mExif;
    }

    /**
     * The clockwise rotation in degree (0, 90, 180, 270) to show the image upright.
     */
    public int getDegree() {
        return mDegree;
    }

    public int getRotationDegree() {
        return mDegree;
    }

    public ImageFlip getFlipping() {
        return mFlip;
    }

    /**
     * The size after this rotation: width and height swap for 90 and 270 degree.
     */
    public Dimension rotate(Dimension size) {
        // Example: a 4000x3000 stored image with RightSideTop (90) shows as 3000x4000; for 0 and
        // 180 the same Dimension instance is returned, not a copy.
        if (mDegree == 90 || mDegree == 270) {
            return new Dimension(size.getHeight(), size.getWidth());
        }
        return size;
    }

    /**
     * The orientation of an EXIF value; unknown values give {@link #TopLeftSide}.
     */
    public static ImageOrientation fromExif(int exif) {
        // A linear scan over the eight constants; values such as 0 or 9 match nothing.
        for (ImageOrientation o : values()) {
            if (o.mExif == exif) {
                return o;
            }
        }
        return TopLeftSide;
    }

    /**
     * The orientation of a clockwise rotation (normalized to 0..359) and a flip; an angle which is not a multiple
     * of 90 gives {@link #TopLeftSide}.
     */
    public static ImageOrientation fromDegree(int degree, ImageFlip flip) {
        // The double modulo maps negative angles into 0..359: -90 gives (-90 + 360) % 360 = 270,
        // and 450 gives 90.
        int d = ((degree % 360) + 360) % 360;
        // Both degree and flip must match; the table holds Vertical only at 0, and Horizontal only
        // at 0, 90 and 270.
        for (ImageOrientation o : values()) {
            if (o.mDegree == d && o.mFlip == flip) {
                return o;
            }
        }
        // The recursion ends after one step because the second call passes Horizontal; for example
        // (90, Vertical) matches nothing, becomes (270, Horizontal) and returns LeftSideTop.
        if (flip == ImageFlip.Vertical) {
            // a vertical flip is a horizontal one rotated by 180 degree
            return fromDegree(d + 180, ImageFlip.Horizontal);
        }
        return TopLeftSide;
    }

    /**
     * Reads the orientation from the EXIF block of a JPEG stream. Any other data (or a JPEG without orientation)
     * gives {@link #TopLeftSide}. The stream is consumed; callers rewind it.
     */
    public static ImageOrientation decodeFromStream(InputStream in) {
        try {
            // DataInputStream supplies big-endian readUnsignedShort and readFully; data that ends
            // early throws EOFException, an IOException, and so yields TopLeftSide.
            return fromExif(readExifOrientation(new DataInputStream(in)));
        } catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger(ImageOrientation.class).debug("no exif orientation: {}", e.toString());
            return TopLeftSide;
        }
    }

    private static int readExifOrientation(DataInputStream in) throws IOException {
        // A JPEG starts with the SOI marker 0xFFD8; anything else is reported as orientation 1
        // without reading further.
        if (in.readUnsignedShort() != 0xFFD8) {
            return 1;
        }
        while (true) {
            // Each header segment is a two-byte marker followed by a two-byte big-endian length
            // that counts its own two bytes but not the marker.
            int marker = in.readUnsignedShort();
            // A value without 0xFF in the high byte is not a marker; SOS (0xFFDA) starts the
            // compressed data and EOI (0xFFD9) ends the image, so no Exif segment can follow
            // either one.
            if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                return 1;
            }
            // A length field below 2 would give a negative array size, so it ends the search.
            int length = in.readUnsignedShort() - 2;
            if (length < 0) {
                return 1;
            }
            byte[] segment = new byte[length];
            // Segments that are not Exif are read in full and discarded, just to reach the next
            // marker.
            in.readFully(segment);
            // An APP1 (0xFFE1) segment starting with "Exif" holds the TIFF structure at offset 6;
            // more than 14 bytes are needed to cover that offset plus the 8-byte TIFF header. Only
            // the first such segment is examined.
            if (marker == 0xFFE1 && length > 14 && segment[0] == 'E' && segment[1] == 'x' && segment[2] == 'i' && segment[3] == 'f') {
                return parseTiffOrientation(segment, 6);
            }
        }
    }

    private static int parseTiffOrientation(byte[] b, int base) {
        // TIFF data starts with "II" for little-endian or "MM" for big-endian; only the first byte
        // is checked, so anything other than 'I' is read as big-endian.
        boolean little = b[base] == 'I';
        // Bytes 4..7 of the TIFF header hold the offset of the first IFD relative to the header
        // start, which is why base is added.
        int ifd = base + readInt(b, base + 4, 4, little);
        // An IFD is a two-byte entry count followed by 12-byte entries: tag (2), type (2), count
        // (4) and value (4).
        int count = readInt(b, ifd, 2, little);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            // Stops at the first entry that does not fit in the segment, instead of reading past
            // its end.
            if (entry + 12 > b.length) {
                break;
            }
            if (readInt(b, entry, 2, little) == 0x0112) {
                // Orientation is a SHORT stored left-aligned in the value field, so its two bytes
                // sit at entry + 8 in either byte order.
                return readInt(b, entry + 8, 2, little);
            }
        }
        return 1;
    }

    /**
     * Builds an unsigned value of len bytes by shifting in one byte at a time, taking bytes from
     * the end for little-endian: bytes 0x12 0x01 give 0x0112 when little is true and 0x1201 when
     * it is false. Four bytes with the top bit set come out negative.
     */
    private static int readInt(byte[] b, int off, int len, boolean little) {
        int v = 0;
        for (int i = 0; i < len; i++) {
            int by = b[off + (little ? len - 1 - i : i)] & 0xFF;
            v = (v << 8) | by;
        }
        return v;
    }
}
