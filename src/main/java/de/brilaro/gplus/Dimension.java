/*
 * Reads the width and height of a JPEG, PNG, GIF or BMP file from its first bytes, without
 * decoding any pixels. decodeFromImage picks the format from the first two bytes and reads the
 * size at that format's fixed offset. JPEG is the exception: jpeg walks the marker segments until
 * it meets a frame header. A stream that ends early surfaces as an IOException naming the file.
 */
package de.brilaro.gplus;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * The pixel size of an image file as stored, read from the file's header (JPEG, PNG, GIF, BMP).
 */
public final class Dimension {
    private final int mWidth;
    private final int mHeight;

    public Dimension(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * @throws IOException if the file cannot be read or its format is not known
     */
    public static Dimension decodeFromImage(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            if (b0 == 0xFF && b1 == 0xD8) {
                return jpeg(in);
            }
            if (b0 == 0x89 && b1 == 'P') {
                // PNG: 6 more signature bytes, IHDR length and type, then width and height
                in.skipBytes(6 + 8);
                return new Dimension(in.readInt(), in.readInt());
            }
            if (b0 == 'G' && b1 == 'I') {
                // GIF: skips the rest of the six-byte signature, then reads the little-endian
                // logical screen width and height.
                in.skipBytes(4);
                return new Dimension(le16(in), le16(in));
            }
            if (b0 == 'B' && b1 == 'M') {
                // BMP: skips the remaining 12 file header bytes and the 4-byte info header size,
                // then reads width and height as little-endian ints. A negative height marks a
                // top-down bitmap, hence the absolute value.
                in.skipBytes(16);
                int w = le32(in);
                int h = le32(in);
                return new Dimension(w, Math.abs(h));
            }
            throw new IOException("unknown image format: " + path);
        } catch (EOFException e) {
            throw new IOException("truncated image: " + path, e);
        }
    }

    private static Dimension jpeg(DataInputStream in) throws IOException {
        while (true) {
            // Resynchronises on a marker: while the high byte is not 0xFF, the next byte is
            // shifted in, so stray bytes before a marker are skipped one at a time.
            int marker = in.readUnsignedShort();
            while ((marker & 0xFF00) != 0xFF00) {
                marker = ((marker & 0xFF) << 8) | in.readUnsignedByte();
            }
            // An end of image or a start of scan before any frame header means the size cannot be
            // found.
            if (marker == 0xFFD9 || marker == 0xFFDA) {
                throw new IOException("no frame header in jpeg");
            }
            // The segment length counts its own two bytes, hence the skip of length minus 2 below.
            int length = in.readUnsignedShort();
            // SOF0..SOF15 without DHT (C4), JPG (C8) and DAC (CC)
            if (marker >= 0xFFC0 && marker <= 0xFFCF && marker != 0xFFC4 && marker != 0xFFC8 && marker != 0xFFCC) {
                // Frame header: the sample precision byte, then the height before the width.
                in.readUnsignedByte();
                int h = in.readUnsignedShort();
                int w = in.readUnsignedShort();
                return new Dimension(w, h);
            }
            in.skipBytes(length - 2);
        }
    }

    private static int le16(DataInputStream in) throws IOException {
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }

    private static int le32(DataInputStream in) throws IOException {
        return le16(in) | (le16(in) << 16);
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
