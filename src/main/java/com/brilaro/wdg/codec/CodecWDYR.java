/*
 * Reads and writes bitmaps as a big-endian header of six ints (a four-byte marker, version, width,
 * height, pixel format id and encoding mode) followed by the bitmap's buffer bytes. Those bytes
 * are either copied verbatim (mode 0) or deflated, with the mode doubling as the Deflater level
 * (1–9). Header owns the fixed prefix. decode parses it, checks the size, asks the canvas for a
 * bitmap and fills its locked buffer; encode writes the header and then streams the locked buffer
 * out. Every buffer access is paired with unlockData in a finally block.
 */
package com.brilaro.wdg.codec;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.DeflaterOutputStream;

import org.slf4j.LoggerFactory;

public class CodecWDYR implements ImageCodec {

    /**
     * No compression used. This means, the raw file shall be the same size as the memory structure of the
     * IColor format.
     */
    public static final int MODE_NOCOMPRESSION = 0;

    /**
     * The characters w, d, y, r packed big-endian by getInt, so a file starts with those four
     * bytes in order; parse compares its first readInt against this value.
     */
    private static final int MAGIC = getInt((byte) 'w', (byte) 'd', (byte) 'y', (byte) 'r');

    /**
     * The encode mode becomes the compression level. finish writes the remaining compressed data
     * and the trailer without closing the wrapper, so the caller's stream stays open.
     */
    private void compressWithDeflater(IBitmap bitmap, OutputStream outputStream, int hint) throws IOException {
        DeflaterOutputStream dos = new DeflaterOutputStream(outputStream, new Deflater(hint));
        // TODO somehting with the BPP?
        ByteBuffer data = bitmap.lockData();
        try {
            byte[] tmp = new ImageDecoderOptions().getTmpStorage();
            while (data.hasRemaining()) {
                int len = Math.min(data.remaining(), tmp.length);
                data.get(tmp, 0, len);
                dos.write(tmp, 0, len);
            }
            dos.flush();
            dos.finish();
        } finally {
            bitmap.unlockData();
        }
    }

    /**
     * Inflates until the bitmap buffer is full, not until the compressed data ends, so the byte
     * count comes from the buffer of the freshly created bitmap. InflaterInputStream reads ahead
     * from the underlying stream, so bytes after the compressed data cannot be read reliably
     * afterwards.
     */
    private void decompressWithDeflater(IBitmap bitmap, InputStream inputStream) throws IOException {
        InflaterInputStream dis = new InflaterInputStream(inputStream);
        ByteBuffer data = bitmap.lockData();
        try {
            byte[] tmp = new ImageDecoderOptions().getTmpStorage();
            while (data.hasRemaining()) {
                int len = Math.min(data.remaining(), tmp.length);
                int read = dis.read(tmp, 0, len);
                if (read == -1) {
                    break;
                }
                data.put(tmp, 0, read);
                // Checked after every chunk so a long decode can be cancelled;
                // InterruptedIOException is an IOException, so decode logs it and returns null.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                if (read == -1) {
                    break;
                }
            }
            // if we got all data, we do not bother of checking if there is something more to read (second circle), esp. for the deflate
            // the evaluated read data may trigger the codec notifying that it is done
            if (data.hasRemaining()) {
                // Reached only when the stream ended before the buffer was full; decode turns this
                // into a null result.
                throw new IOException("image is truncated");
            }
        } finally {
            bitmap.unlockData();
        }
    }

    /**
     * Returns null instead of throwing for a wrong marker, a short header, bad dimensions, an
     * unknown encoding or any read failure. parse reads through a DataInputStream, which does no
     * read-ahead, so the pixel bytes start exactly where the header ended.
     */
    @Override
    public IBitmap decode(IGraphics canvas, InputStream inputStream) {
        try {
            Header header = Header.parse(inputStream);
            if (header == null) {
                return null;
            }
            // The product is taken in long so it cannot overflow before the test. For example,
            // 50000x50000 is 2,500,000,000, which is above Integer.MAX_VALUE and is rejected.
            if (header.width <= 0 || header.height <= 0
                    || (long) header.width * header.height > Integer.MAX_VALUE) {
                LoggerFactory.getLogger(getClass()).warn("invalid bitmap dimensions " + header.width + "x" + header.height);
                return null;
            }

            IBitmap bitmap = canvas.createBitmap(header.width, header.height);
            // Inflating needs no level, so modes 1–9 share one branch; any other value falls
            // through to null.
            switch (header.encoding) {
                case MODE_NOCOMPRESSION:
                    read(bitmap, inputStream);
                    return bitmap;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // compressed data is inflated into the bitmap
                    decompressWithDeflater(bitmap, inputStream);
                    return bitmap;
                default:
                    break;
            }
            return null;
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to decode bitmap", e);
            return null;
        }
    }

    /**
     * Consumes only the header and reports width and height; returns null when the marker or
     * header cannot be read.
     */
    @Override
    public ImageInfo decode(InputStream inputStream) {
        Header header = Header.parse(inputStream);
        if (header == null) {
            return null;
        }
        return new ImageInfo(new Dimension(header.width, header.height));

    }

    /**
     * The header is written before the mode is checked, so an unsupported mode throws after the
     * header is already on the stream. IOExceptions from either step are wrapped in
     * EncodingException.
     */
    @Override
    public void encode(IBitmap bitmap, OutputStream outputStream, int mode) throws EncodingException {

        Header buf = new Header();
        buf.width = bitmap.getWidth();
        buf.height = bitmap.getHeight();
        buf.encoding = mode;
        buf.pixelFormat = bitmap.getPixelFormat().getId();
        buf.version = 1;

        try {
            buf.write(outputStream);
            switch (mode) {
                case MODE_NOCOMPRESSION:
                    write(bitmap, outputStream);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    compressWithDeflater(bitmap, outputStream, mode);
                    break;
                default:
                    throw new EncodingException("unssupported mode " + mode);
            }
        } catch (IOException e) {
            throw new EncodingException(e);
        }
    }

    private void read(IBitmap bitmap, InputStream inputStream) throws IOException {
        // A FileInputStream's channel shares its file position, so this read continues right after
        // the header and fills the buffer without the temporary array.
        if (inputStream instanceof FileInputStream) {
            FileInputStream fis = (FileInputStream) inputStream;
            ByteBuffer data = bitmap.lockData();
            try {
                fis.getChannel().read(data);
            } finally {
                bitmap.unlockData();
            }
        } else {
            ByteBuffer data = bitmap.lockData();
            try {
                byte[] tmp = new ImageDecoderOptions().getTmpStorage();
                while (data.hasRemaining()) {
                    int len = Math.min(data.remaining(), tmp.length);
                    int read = inputStream.read(tmp, 0, len);
                    if (read == -1) {
                        break;
                    }
                    data.put(tmp, 0, read);
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    if (read == -1) {
                        break;
                    }
                }

                // if we got all data, we do not bother of checking if there is something more to read (second circle), esp. for the deflate
                // the evaluated read data may trigger the codec notifying that it is done
                if (data.hasRemaining()) {
                    throw new IOException("image is truncated");
                }
            } finally {
                bitmap.unlockData();
            }
        }
    }

    /**
     * Writes the locked buffer uncompressed; the channel of a FileOutputStream writes at the
     * stream's current position, right after the header.
     */
    private void write(IBitmap bitmap, OutputStream outputStream) throws IOException {
        //optimize if it is a file output stream
        if (outputStream instanceof FileOutputStream) {
            FileOutputStream fos = (FileOutputStream) outputStream;
            ByteBuffer data = bitmap.lockData();
            try {
                fos.getChannel().write(data);
            } finally {
                bitmap.unlockData();
            }
        } else {
            ByteBuffer data = bitmap.lockData();
            try {

                byte[] tmp = new ImageDecoderOptions().getTmpStorage();
                while (data.hasRemaining()) {
                    int len = Math.min(data.remaining(), tmp.length);
                    data.get(tmp, 0, len);
                    outputStream.write(tmp, 0, len);
                }
            } finally {
                bitmap.unlockData();
            }
        }
    }

    /**
     * Masking with 0xff stops sign extension, so (byte) 0x80 adds only 0x80 and not a run of one
     * bits; bytes 0x01, 0x02, 0x03, 0x04 give 0x01020304.
     */
    private static int getInt(byte a, byte b, byte c, byte d) {
        return (((int) (a)) & 0xff) << 24
                | (((int) (b)) & 0xff) << 16
                | (((int) (c)) & 0xff) << 8
                | (((int) (d)) & 0xff) << 0;
    }

    /**
     * A fixed 24-byte prefix: the marker and five ints, in the same order in parse and write.
     */
    private static class Header {
        int version;
        int width;
        int height;
        int pixelFormat;
        int encoding;

        /**
         * Returns null both on a marker mismatch and on any IOException, including EOFException
         * when fewer than 24 bytes are available.
         */
        static Header parse(InputStream inputStream) {
            try {
                DataInputStream dis = new DataInputStream(inputStream);
                int readed = dis.readInt();
                if (readed != MAGIC) {
                    return null;
                }
                Header b = new Header();
                b.version = dis.readInt();
                b.width = dis.readInt();
                b.height = dis.readInt();
                b.pixelFormat = dis.readInt();
                b.encoding = dis.readInt();
                return b;
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * DataOutputStream does not buffer, so each int reaches os at once; it is not closed, and
         * the caller keeps ownership of os.
         */
        void write(OutputStream os) throws IOException {
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeInt(MAGIC);

            dos.writeInt(version);
            dos.writeInt(width);
            dos.writeInt(height);
            dos.writeInt(pixelFormat);
            dos.writeInt(encoding);
        }
    }
}
