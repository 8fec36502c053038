/*
 * Encodes an ImageBitmap to a stream or a file in a given ImageFormat and quality. All calls go
 * through one static CombinedEncoder: WDYR goes to CodecWDYR, every other format goes to the Skia
 * native encoder in SkImageEncoder. The native path locks the image's monitor, rejects a destroyed
 * bitmap, books memory equal to the bitmap's size with MemoryManager while encoding and frees it
 * afterwards. Failures come out as EncodingException.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.SurrogatePointer;
import com.brilaro.wdg.codec.CodecWDYR;
import com.brilaro.wdg.internal.Native;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ImageEncoder {

    /**
     * Made once in the static block and shared by every encodeStream call.
     */
    private final static ImageEncoder sDefaultEncoder;

    static {
        // The native library has to be loaded before nativeEncodeStream can be called.
        Native.ensure();
        sDefaultEncoder = new CombinedEncoder();
    }

    public static void encodeFile(ImageBitmap image, File out, ImageFormat format, int quality) throws EncodingException {
        try {
            FileOutputStream fos = new FileOutputStream(out);
            try {
                encodeStream(image, fos, format, quality);
            } finally {
                // Closed in finally so the file handle is released when encoding fails, and an
                // IOException from opening or closing becomes an EncodingException.
                fos.close();
            }
        } catch (IOException iox) {
            throw new EncodingException(iox);
        }
    }

    public static void encodeStream(ImageBitmap image, OutputStream out, ImageFormat format, int quality) throws EncodingException {
        sDefaultEncoder.encodeImage(image, out, format, quality);
    }

    private static native boolean nativeEncodeStream(OutputStream os, byte[] tmpStorage, long skBitmap, int format, int quality) throws IOException;

    public abstract void encodeImage(ImageBitmap image, OutputStream out, ImageFormat format, int quality) throws EncodingException;

    private static class CombinedEncoder extends SkImageEncoder {
        @Override
        public void encodeImage(ImageBitmap image, OutputStream out, ImageFormat format, int quality) throws EncodingException {
            // Only WDYR is handled in Java, every other value of ImageFormat reaches the native
            // Skia encoder.
            switch (format) {
                case WDYR:
                    new CodecWDYR().encode(image, out, quality);
                    break;
                default:
                    // use the default skia encoder
                    super.encodeImage(image, out, format, quality);
            }
        }
    }

    private static class SkImageEncoder extends ImageEncoder {
        @Override
        public void encodeImage(ImageBitmap image, OutputStream out, ImageFormat format, int quality) throws EncodingException {
            // Scratch buffer from ImageDecoderOptions that the native encoder uses while writing
            // to the stream.
            byte[] tmpStorage = new ImageDecoderOptions().getTmpStorage();

            try {

                // Holds the bitmap's monitor, the same one unlockData synchronizes on, so the
                // destroyed check and the native call see the same state.
                synchronized (image) {
                    if (image.isDestroyed()) {
                        throw new EncodingException("cannot encode an already destroyed bitmap");
                    }

                    // account for the memory used while encoding
                    SurrogatePointer sp = SurrogatePointer.createFromBitmap(image);
                    MemoryManager.malloc(sp);

                    try {
                        // A false return without an exception is turned into an EncodingException
                        // too, so a caller never gets partial output reported as success.
                        if (!nativeEncodeStream(out, tmpStorage, image.getSkBitmap(), format.getId(), quality)) {
                            throw new EncodingException("native encoding failed without throwing an exception");
                        }
                    } catch (Throwable ee) {
                        throw new EncodingException("native encoding failed throwing an exception", ee);
                    } finally {
                        // return estimated process memory
                        MemoryManager.free(sp);
                    }

                }
            } catch (Exception e) {
                // Failures raised inside the block are wrapped again here, so a native error
                // reaches the caller as an EncodingException whose cause is another
                // EncodingException.
                throw new EncodingException("not able to encode image", e);
            }
        }
    }
}
