/*
 * Decodes image streams and files into Skia-backed bitmaps, and can also read only an image's
 * size, orientation and EXIF data. Every static entry point routes to one shared
 * CombinedImageDecoder. That decoder first makes a native bounds-only pass, then makes a full
 * native decode with a chosen sample size, and finishes with a matrix transform for scaling and
 * rotation. When the native decoder fails, the registered codecs are tried in turn.
 * FullBufferedInputStream records the bytes it reads so that each pass can rewind to the start.
 * Concurrent decodes share a job counter and an exclusive-lock flag, which let a decode that ran
 * out of memory retry alone.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.SurrogatePointer;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.codec.ImageCodec;
import com.brilaro.wdg.codec.ImageCodecFactory;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.RefObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.datasource.DSErr;

/**
 * Callers use the static methods; subclasses provide decodeImage and decodeImageInfo, and the
 * static methods forward to the single default instance.
 */
public abstract class ImageDecoder {
    private static final boolean DEBUG = false;
    /**
     * Created in the static initializer, after the native library is ensured, and shared by all
     * threads, so its decode-job bookkeeping covers every static call.
     */
    private static final SkImageDecoder sDefaultDecoder;
    /**
     * Set once by the application and read by notifyDecodingComplete after each successful native
     * decode; a null value disables notification.
     */
    private static ImageDecoder.DecodingCompleteCallback sDecodingCompleteNotifier = null;

    private static native boolean nativeDecodeStreamAdvanced(InputStream is, byte[] netto, long skbitmap, int mode, int sampleSize, boolean preferQualityOverSpeed, boolean upscale, JNI_Callback callback) throws Exception;

    public abstract ImageBitmap decodeImage(InputStream in, ImageDecoderOptions options) throws DecodingException;

    public abstract ImageInfo decodeImageInfo(InputStream in) throws DecodingException;

    /**
     * Any failure, including a DecodingException from the decoder itself, is wrapped in a new
     * DecodingException that names the file. The stream is closed in the finally block before the
     * wrapping happens.
     */
    public static ImageBitmap decodeFile(File path) throws DecodingException {
        if (path == null) {
            throw new IllegalArgumentException("null path");
        } else {
            try {
                FileInputStream in = new FileInputStream(path);
                try {
                    return decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                DecodingException e = new DecodingException("failed to decode " + path, ex);
                e.setImageName(path.getName());
                throw e;
            }
        }
    }

    public static ImageBitmap decodeStream(InputStream in) throws DecodingException {
        return decodeStream(in, null);
    }

    /**
     * Unlike the single-argument form, a DecodingException thrown by the decoder is rethrown as it
     * is, tagged only with the file name. Other exceptions are wrapped, without the image name
     * set.
     */
    public static ImageBitmap decodeFile(File path, ImageDecoderOptions options) throws DecodingException {
        if (path == null) {
            throw new IllegalArgumentException("null path");
        } else {
            try {
                FileInputStream in = new FileInputStream(path);
                try {
                    return decodeStream(in, options);
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                if (ex instanceof DecodingException) {
                    DecodingException e = (DecodingException) ex;
                    e.setImageName(path.getName());
                    throw e;
                } else {
                    throw new DecodingException("failed to decode " + path, ex);
                }
            }
        }
    }

    public static ImageBitmap decodeStream(InputStream in, ImageDecoderOptions options) throws DecodingException {
        return sDefaultDecoder.decodeImage(in, options);
    }

    /**
     * Only IOException is wrapped and tagged with the file name; a DecodingException from
     * decodeInfo(InputStream) propagates untagged.
     */
    public static ImageInfo decodeInfo(File path) throws DecodingException {
        if (path == null) {
            throw new IllegalArgumentException("null path");
        } else {
            try {
                FileInputStream in = new FileInputStream(path);
                try {
                    return decodeInfo(in);
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                DecodingException e = new DecodingException(ex);
                e.setImageName(path.getName());
                throw e;
            }
        }
    }

    public static ImageInfo decodeInfo(InputStream in) throws DecodingException {
        return sDefaultDecoder.decodeImageInfo(in);
    }

    /**
     * Replaces the process-wide callback; passing null turns notification off.
     */
    public static void setDecodingCompleteNotifier(ImageDecoder.DecodingCompleteCallback decodingCompleteNotifier) {
        sDecodingCompleteNotifier = decodingCompleteNotifier;
    }

    /**
     * The field is read once into a local, so the null check and the call always see the same
     * callback even if another thread changes it in between.
     */
    private static void notifyDecodingComplete(IBitmap bmp) {
        ImageDecoder.DecodingCompleteCallback notifier = sDecodingCompleteNotifier;
        if (notifier != null) {
            notifier.decodingComplete(bmp);
        }

    }

    /**
     * Convenience form with sample size 1, quality preference off and upscaling off; it is used
     * for the bounds-only passes.
     */
    private static boolean nativeCheckedDecodeStream(InputStream is, byte[] netto, long skbitmap, int mode, JNI_Callback callback) throws Exception {
        return nativeCheckedDecodeStreamAdvanced(is, netto, skbitmap, mode, 1, false, false, callback);
    }

    /**
     * The native call runs inside Interrupt.checked, and all arguments are captured as finals for
     * the lambda.
     */
    private static boolean nativeCheckedDecodeStreamAdvanced(final InputStream is, final byte[] netto, final long skbitmap, final int mode, final int sampleSize, final boolean preferQualityOverSpeed, final boolean upscale, final JNI_Callback callback) throws Exception {
        return Interrupt.checked(() -> {
            return nativeDecodeStreamAdvanced(is, netto, skbitmap, mode, sampleSize, preferQualityOverSpeed, upscale, callback);
        });
    }

    static {
        // Must run before the decoder is constructed, because every decode goes through the native
        // methods declared above.
        Native.ensure();
        sDefaultDecoder = new ImageDecoder.CombinedImageDecoder();
    }

    /**
     * Native Skia decoder whose fallback hooks return null, so a native failure ends in a
     * DecodingException unless a subclass overrides them.
     */
    private static class SkImageDecoder extends ImageDecoder {
        /**
         * Count of decodes currently running; guarded by its own monitor, which retrying decodes
         * wait on until it drops to zero.
         */
        AtomicInteger mDecodeJobs;
        /**
         * True while one decode holds exclusive access for its out-of-memory retry; guarded by its
         * own monitor, which new decodes wait on.
         */
        AtomicBoolean mDecoderLocked;

        private SkImageDecoder() {
            this.mDecodeJobs = new AtomicInteger();
            this.mDecoderLocked = new AtomicBoolean();
        }

        /**
         * Shared entry point. It registers as a running job, decodes with double memory
         * reservation, and on OutOfMemoryError retries once exclusively without the extra reserve.
         * The outer replay stream never gets disableBufferingWhenExceeding, so, except on the
         * file-channel path, it keeps every byte read for the retry's rewind.
         */
        public ImageBitmap decodeImage(InputStream inputStream, ImageDecoderOptions imageDecoderOptions) throws DecodingException {
            ImageBitmap bitmap;
            try {
                // Keeps the caller's stream replayable so an exclusive retry can start from the
                // beginning again.
                FullBufferedInputStream replayStream = inputStream == null ? null : new FullBufferedInputStream(inputStream, 2048);
                // New decodes block here for as long as an exclusive retry holds the lock, and
                // then count themselves as running.
                synchronized (this.mDecoderLocked) {
                    while (true) {
                        if (!this.mDecoderLocked.get()) {
                            this.mDecodeJobs.incrementAndGet();
                            break;
                        }

                        this.mDecoderLocked.wait();
                    }
                }

                // The inner try decrements the job count for every failure, OutOfMemoryError
                // included, before the outer catch sees it. By the time a retry waits for the
                // count to reach zero, the failing job has therefore already removed itself.
                try {
                    try {
                        bitmap = this.decodeImage(replayStream, imageDecoderOptions, true);
                    } catch (Throwable t) {
                        // notifyAll wakes an exclusive retry that may be waiting for the count to
                        // drop.
                        synchronized (this.mDecodeJobs) {
                            this.mDecodeJobs.decrementAndGet();
                            this.mDecodeJobs.notifyAll();
                        }

                        throw t;
                    }

                    synchronized (this.mDecodeJobs) {
                        this.mDecodeJobs.decrementAndGet();
                        this.mDecodeJobs.notifyAll();
                    }

                    return bitmap;
                } catch (OutOfMemoryError e) {
                    // When MemoryManager reports overcommitting, no retry is tried and the error
                    // propagates unchanged.
                    if (MemoryManager.isOvercommitting()) {
                        throw e;
                    }

                    // retry exclusively, once all other running decode jobs have finished
                    synchronized (this.mDecoderLocked) {
                        // compareAndSet lets only one failing thread win the lock; the others wait
                        // until it is released and then try again in turn.
                        do {
                            if (this.mDecoderLocked.compareAndSet(false, true)) {
                                break;
                            }

                            this.mDecoderLocked.wait();
                        } while (true);
                    }

                    try {
                        // Waits until every other running decode has finished. The retry then
                        // counts itself so that bookkeeping stays balanced in the finally block.
                        synchronized (this.mDecodeJobs) {
                            do {
                                if (this.mDecodeJobs.get() <= 0) {
                                    this.mDecodeJobs.incrementAndGet();
                                    break;
                                }

                                this.mDecodeJobs.wait();
                            } while (true);
                        }

                        try {
                            // Replays the original stream from its first byte; on a
                            // FileInputStream this repositions the channel.
                            replayStream.rewind();
                            bitmap = this.decodeImage(replayStream, imageDecoderOptions, false);
                        } finally {
                            synchronized (this.mDecodeJobs) {
                                this.mDecodeJobs.decrementAndGet();
                                this.mDecodeJobs.notifyAll();
                            }

                        }
                    } finally {
                        // Releasing the flag and notifying both run even when the retry fails, so
                        // blocked decodes never stay locked out.
                        synchronized (this.mDecoderLocked) {
                            this.mDecoderLocked.set(false);
                            this.mDecoderLocked.notifyAll();
                        }

                    }

                    return bitmap;
                }
            } catch (InterruptedException e) {
                throw new DecodingException("interrupted in wait", e);
            } catch (IOException e) {
                throw new DecodingException(e);
            }
        }

        /**
         * Makes two native passes over one rewindable stream. The first, bounds-only pass yields
         * the dimensions for ImageInfo; the second is the real decode with subsampling. Any
         * Exception is wrapped into a DecodingException carrying the ImageInfo gathered so far.
         * Errors such as OutOfMemoryError are not Exceptions, so they pass through to the retry
         * logic above.
         */
        public ImageBitmap decodeImage(InputStream in, ImageDecoderOptions options, boolean doubleReserve) throws DecodingException {
            if (in == null) {
                throw new IllegalArgumentException("null stream");
            } else {
                if (options == null) {
                    options = new ImageDecoderOptions();
                }

                ImageInfo imageInfo = null;
                byte[] tmp = options.getTmpStorage();

                try {
                    // Wraps the caller's stream again. When the caller's stream is the replay
                    // stream, it is not a FileInputStream, so this layer uses its own byte buffer.
                    FullBufferedInputStream fbin = new FullBufferedInputStream(in, 2048);
                    // Orientation is only parsed when autoRotate is set; otherwise TopLeftSide is
                    // assumed and no rotation is applied later.
                    ImageOrientation imageOrientation = options.isAutoRotate() ? ImageOrientation.decodeFromStream(fbin) : ImageOrientation.TopLeftSide;
                    fbin.rewind();
                    ImageBitmap result = new ImageBitmap();

                    try {
                        SkiaError skiaError = new SkiaError();
                        RefObject<Boolean> aBoolean = new RefObject();

                        boolean success;
                        Throwable entry;
                        try {
                            // This bitmap exists only to receive dimensions from the bounds pass
                            // and is destroyed in the finally block below.
                            success = nativeCheckedDecodeStream(fbin, tmp, result.getSkBitmap(), DecoderMode.kDecodeBounds_Mode.getId(), new JNI_Callback() {
                                public void onICCProfile(byte[] bytes) {
                                }

                                public void onError(int code, String msg) {
                                    skiaError.errorCode = code;
                                    skiaError.errorString = msg;
                                }
                            });
                            entry = null;
                        } catch (Throwable t) {
                            entry = t;
                            // IOExceptions are converted through DSErr before chaining. An
                            // interrupt anywhere in the cause chain aborts at once instead of
                            // falling back to another decoder.
                            if (entry instanceof IOException) {
                                entry = DSErr.auto(entry).asException();
                            } else if (Interrupt.traceContainsInterrupt(entry)) {
                                throw new DecodingException(entry);
                            }
                            success = false;
                        }

                        // A nonzero code reported through onError counts as failure even when the
                        // native call returned true, and it is chained onto any thrown cause.
                        if (skiaError.errorCode != 0) {
                            entry = new Exception("SkiaError: " + skiaError.errorCode + " Desc:" + skiaError.errorString, entry);
                        }

                        // On failure the rewound stream goes to the fallback hook. Its result is
                        // returned directly, skipping the sampling, the memory accounting and the
                        // completion notification.
                        if (!success || entry != null) {
                            fbin.rewind();
                            ImageBitmap fallback = this.fallbackDecodeImage(fbin, options);
                            if (fallback == null) {
                                throw new DecodingException("cannot decode from stream", entry);
                            }

                            return fallback;
                        }

                        MetaTags.IExifRead exifTags;
                        try {
                            // EXIF loading sits between two rewinds, so the stream is at its start
                            // both before and after, whatever the loader consumed.
                            fbin.rewind();
                            exifTags = MetaTags.loadFromStream(fbin).toExifRead();
                        } finally {
                            fbin.rewind();
                        }

                        // The dimensions are copied out here because the bounds bitmap is
                        // destroyed in the finally block that follows.
                        imageInfo = new ImageInfo(new Dimension(result.getWidth(), result.getHeight()), imageOrientation, exifTags);
                        if (imageInfo.getRotatedSize().getWidth() <= 0 || imageInfo.getRotatedSize().getHeight() <= 0) {
                            throw new DecodingException("read bad values: width/height are 0");
                        }

                        options.setOutImageInfo(imageInfo);
                    } finally {
                        result.destroy();
                    }

                    fbin.rewind();

                    Dimension realSize;
                    Dimension targetSize;
                    ImageBitmap bb;
                    if (options.isAutoRotate()) {
                        realSize = imageInfo.getRotatedSize();
                    } else {
                        realSize = imageInfo.getSize();
                    }

                    // With autoRotate the scale applies to the rotated size, because that is the
                    // size the caller will receive.
                    targetSize = options.getScale().apply(realSize);
                    if (targetSize.getWidth() <= 0 || targetSize.getHeight() <= 0) {
                        throw new DecodingException("The given scale will create an invalid bitmap: " + options.getScale() + " on " + realSize + " => " + targetSize);
                    }

                    // Example: real 4000x3000 scaled to 1000x750 gives factors 4.0 and 4.0, so
                    // sampleSize is 4. For a 1500x1125 target the factors are about 2.67, which
                    // truncates to 2. An upscale target gives factors below 1, which truncate to
                    // 0, and the check below raises that to 1.
                    float scaleX = (float) realSize.getWidth() / (float) targetSize.getWidth();
                    float scaleY = (float) realSize.getHeight() / (float) targetSize.getHeight();
                    int sampleSize = (int) Math.min(scaleX, scaleY);
                    if (sampleSize <= 0) {
                        sampleSize = 1;
                    }

                    // GIF images are decoded without subsampling
                    byte[] headerGif = new byte[3];
                    // Reads the first three bytes to test the format; the rewind afterwards undoes
                    // this read.
                    if (fbin.read(headerGif, 0, 3) == 3 && headerGif[0] == 71 && headerGif[1] == 73 && headerGif[2] == 70) {
                        sampleSize = 1;
                    }

                    fbin.rewind();
                    // From now on, a read that has to grow the inner buffer turns buffering off.
                    // This layer cannot rewind again after that, and the code below does not
                    // rewind it.
                    fbin.disableBufferingWhenExceeding(true);
                    bb = new ImageBitmap();
                    // Worst-case size of the full-resolution bitmap at 4 bytes per pixel, less
                    // what the empty bitmap already holds, clamped at 0. Example: 1000x500 gives
                    // 2,000,000. With doubleReserve the extra reserve is 4,000,000, so 6,000,000
                    // is reserved in total; on the exclusive retry it is 4,000,000.
                    long maxByteCount = Math.max(realSize.getWidth() * realSize.getHeight() * 4 - bb.getAllocationByteCount(), 0L);
                    long deltaToMaxImage = maxByteCount;
                    if (doubleReserve) {
                        deltaToMaxImage = 2L * maxByteCount;
                    }

                    // Reserves the bitmap estimate plus the extra reserve with MemoryManager
                    // before the native decode runs.
                    MemoryManager.malloc("decodingSurrogate", maxByteCount + deltaToMaxImage);

                    SkiaError skiaError = new SkiaError();
                    RefObject<Boolean> aBoolean = new RefObject();
                    boolean success;
                    Throwable entry1 = null;

                    try {
                        boolean preferQualityOverSpeed = options.isPreferQualityOverSpeed();
                        success = nativeCheckedDecodeStreamAdvanced(fbin, tmp, bb.getSkBitmap(), 1, sampleSize, preferQualityOverSpeed, false, new JNI_Callback() {
                            public void onICCProfile(byte[] bytes) {
                            }

                            public void onError(int code, String msg) {
                                skiaError.errorCode = code;
                                skiaError.errorString = msg;
                            }
                        });
                    } catch (Throwable t) {
                        success = false;
                        entry1 = t;
                        if (entry1 instanceof IOException) {
                            entry1 = DSErr.auto(entry1).asException();
                        }
                    } finally {
                        // The extra reserve is always returned, on success and on failure, leaving
                        // only maxByteCount reserved.
                        MemoryManager.free(SurrogatePointer.create("just the tmp buffer", deltaToMaxImage));
                    }

                    if (skiaError.errorCode != 0) {
                        entry1 = new Exception("Skia error " + skiaError.errorCode + ": " + skiaError.errorString, entry1);
                    }

                    if (!success) {
                        // On failure the remaining maxByteCount reservation is returned as well,
                        // so the failed decode leaves no accounting behind.
                        MemoryManager.free(SurrogatePointer.create("already account for real image", maxByteCount));
                        bb.destroy();
                        throw new DecodingException("cannot decode from stream", entry1);
                    }

                    // Keeps a reservation equal to the real allocation when that is smaller than
                    // the estimate. Example: an estimate of 2,000,000 with a decoded bitmap of
                    // 500,000 frees 1,500,000. If the bitmap is larger than the estimate, nothing
                    // is freed.
                    MemoryManager.free(SurrogatePointer.create("deltaToMaxImage", Math.max(0L, maxByteCount - bb.getAllocationByteCount())));
                    // A transform is needed when the image is rotated or when subsampling did not
                    // land exactly on the target size, for example a sampleSize of 2 on a
                    // 1500x1125 target from 4000x3000.
                    if (imageInfo.getOrientation().getDegree() != 0 || bb.getWidth() != targetSize.getWidth() || bb.getHeight() != targetSize.getHeight()) {
                        // The scaled rotated size is mapped back through the orientation, so both
                        // scale factors compare against the unrotated decoded bitmap. The matrix
                        // then scales before it rotates.
                        Dimension rotatedSize = options.getScale().apply(imageInfo.getRotatedSize());
                        Dimension postScaleSize = imageInfo.getOrientation().rotate(rotatedSize);
                        scaleX = (float) postScaleSize.getWidth() / (float) bb.getWidth();
                        scaleY = (float) postScaleSize.getHeight() / (float) bb.getHeight();
                        Matrix m = new Matrix();
                        m.preScale(scaleX, scaleY);
                        m.preRotate((float) imageInfo.getOrientation().getDegree());
                        IBitmap dst2 = UtilBitmap.createBitmap(bb, 0, 0, bb.getWidth(), bb.getHeight(), m, true);
                        // createBitmap may return its source unchanged. The source is destroyed
                        // only when a new bitmap was produced, so the returned bitmap is never a
                        // destroyed one.
                        if (dst2 != bb) {
                            bb.destroy();
                        }

                        notifyDecodingComplete(dst2);
                        return (ImageBitmap) dst2;
                    }

                    notifyDecodingComplete(bb);
                    return bb;
                } catch (Exception e) {
                    DecodingException ex = new DecodingException(e);
                    ex.setImageInfo(imageInfo);
                    throw ex;
                }
            }
        }

        /**
         * Runs only the bounds pass plus metadata parsing and never allocates pixel memory. Unlike
         * decodeImage, it always parses the orientation, and it throws DecodingException rather
         * than IllegalArgumentException on a null stream.
         */
        public ImageInfo decodeImageInfo(InputStream is) throws DecodingException {
            if (is == null) {
                throw new DecodingException("null stream");
            } else {
                byte[] tempStorage = new byte[16384];

                try {
                    FullBufferedInputStream fin = new FullBufferedInputStream(is, 2048);
                    ImageBitmap empty = new ImageBitmap();
                    boolean result = false;

                    try {
                        SkiaError skiaError = new SkiaError();
                        Exception err = null;

                        try {
                            // A fixed 16 KiB scratch array is used here instead of the options'
                            // temporary storage.
                            result = nativeCheckedDecodeStream(fin, tempStorage, empty.getSkBitmap(), DecoderMode.kDecodeBounds_Mode.getId(), new JNI_Callback() {
                                public void onICCProfile(byte[] imgIccProfileBytes) {
                                }

                                public void onError(int code, String msg) {
                                    skiaError.errorCode = code;
                                    skiaError.errorString = msg;
                                }
                            });
                        } catch (Exception e) {
                            err = e;
                            if (Interrupt.traceContainsInterrupt(e)) {
                                throw new DecodingException(e);
                            }
                        }

                        if (skiaError.errorCode != 0) {
                            err = new Exception("Skia error " + skiaError.errorCode + " :" + skiaError.errorString, err);
                        }

                        // Only the native return value selects the fallback. An onError code with
                        // a true result does not fall back; it is merely attached as the cause of
                        // a later error.
                        if (!result) {
                            fin.rewind();
                            ImageInfo decoded = this.fallbackDecodeImageInfo(fin);
                            if (decoded == null) {
                                throw new DecodingException("failed to decode image info from " + is, err);
                            }

                            return decoded;
                        }

                        // Zero or negative dimensions after a reported success are rejected, so
                        // callers never receive an empty size.
                        if (empty.getWidth() <= 0 || empty.getHeight() <= 0) {
                            throw new DecodingException("decoding was successfull but the dimension (" + empty.getWidth() + "x" + empty.getHeight() + ") is bad " + is);
                        }

                        MetaTags.IExifRead exifTags;
                        try {
                            fin.rewind();
                            exifTags = MetaTags.loadFromStream(fin).toExifRead();
                        } finally {
                            fin.rewind();
                        }

                        // The orientation parse is the final read, so turning buffering off here
                        // cannot break a later rewind.
                        fin.rewind();
                        fin.disableBufferingWhenExceeding(true);
                        ImageOrientation imageOrientation = ImageOrientation.decodeFromStream(fin);
                        return new ImageInfo(new Dimension(empty.getWidth(), empty.getHeight()), imageOrientation, exifTags);
                    } finally {
                        empty.destroy();
                    }
                } catch (IOException e) {
                    throw new DecodingException(e);
                }
            }
        }

        /**
         * Hook for a decoder to try when the native pass fails. Returning null makes decodeImage
         * throw "cannot decode from stream".
         */
        protected ImageBitmap fallbackDecodeImage(FullBufferedInputStream fin, ImageDecoderOptions options) throws IOException {
            return null;
        }

        protected ImageInfo fallbackDecodeImageInfo(FullBufferedInputStream fin) throws IOException {
            return null;
        }

        /**
         * Written from the native callback during a single call; a nonzero errorCode marks the
         * decode as failed or annotated.
         */
        class SkiaError {
            int errorCode = 0;
            String errorString = null;

            SkiaError() {
            }
        }
    }

    /**
     * Default decoder; it overrides both fallback hooks to try the registered codecs after the
     * native decoder fails.
     */
    private static class CombinedImageDecoder extends ImageDecoder.SkImageDecoder {
        private CombinedImageDecoder() {
            super();
        }

        /**
         * The first codec that returns an ImageInfo is chosen, with the stream rewound between
         * attempts. The same codec then does the full decode, and the result is scaled, and with
         * autoRotate also rotated, to match the options.
         */
        protected ImageBitmap fallbackDecodeImage(FullBufferedInputStream fin, ImageDecoderOptions options) throws IOException {
            ImageInfo imageInfo = null;
            Iterator it = ImageCodecFactory.getCodecs();

            ImageCodec codec = null;
            while (it.hasNext()) {
                codec = (ImageCodec) it.next();
                imageInfo = codec.decode(fin);
                if (imageInfo != null) {
                    break;
                }

                fin.rewind();
            }

            if (imageInfo == null) {
                return null;
            } else {
                // Rewinds after the successful info probe so the full codec decode starts at the
                // first byte.
                fin.rewind();
                fin.disableBufferingWhenExceeding(true);
                ImageBitmap result = (ImageBitmap) codec.decode(SkiaGraphics.getInstance(), fin);
                if (result != null) {
                    // Uses the same scale-then-rotate matrix as the native path, based on the
                    // rotated size.
                    if (options.isAutoRotate()) {
                        Dimension rotatedSize = options.getScale().apply(imageInfo.getRotatedSize());
                        Dimension postScaleSize = imageInfo.getOrientation().rotate(rotatedSize);
                        float scaleX = (float) postScaleSize.getWidth() / (float) result.getWidth();
                        float scaleY = (float) postScaleSize.getHeight() / (float) result.getHeight();
                        Matrix m = new Matrix();
                        m.preScale(scaleX, scaleY);
                        m.preRotate((float) imageInfo.getOrientation().getDegree());
                        IBitmap dst2 = UtilBitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), m, true);
                        if (dst2 != result) {
                            result.destroy();
                        }

                        return (ImageBitmap) dst2;
                    } else {
                        // Without autoRotate the bitmap is only resized to the scaled unrotated
                        // size; no rotation is applied.
                        Dimension targetSize = options.getScale().apply(imageInfo.getUnrotatedSize());
                        IBitmap dst1 = UtilBitmap.createBitmap(result, targetSize.getWidth(), targetSize.getHeight(), true);
                        if (dst1 != result) {
                            result.destroy();
                        }

                        return (ImageBitmap) dst1;
                    }
                } else {
                    // Reached when a codec recognised the header but could not produce pixels;
                    // null lets the caller raise its DecodingException.
                    LoggerFactory.getLogger(this.getClass()).warn("fallback, {} cannot decode stream", codec);
                    return null;
                }
            }
        }

        /**
         * Returns the info from the first codec that recognises the stream, rewinding between
         * attempts so each codec sees the stream from its start; returns null when none does.
         */
        protected ImageInfo fallbackDecodeImageInfo(FullBufferedInputStream fin) throws IOException {
            Iterator it = ImageCodecFactory.getCodecs();

            while (it.hasNext()) {
                ImageCodec codec = (ImageCodec) it.next();
                ImageInfo info = codec.decode(fin);
                if (info != null) {
                    return info;
                }

                fin.rewind();
            }

            return null;
        }
    }

    /**
     * Callback handed to the native decoder. The constants are the codes that may arrive in
     * onError, and zero means no error. Every callback shown ignores onICCProfile.
     */
    interface JNI_Callback {
        int NO_ERROR = 0;
        int INVALID_ARGUMENT = 1;
        int INVALID_OPERATION = 2;
        int INVALID_HANDLE = 3;
        int INVALID_PAINT = 4;
        int OUT_OF_MEMORY = 5;
        int PARSE_ERROR = 6;
        int INTERNAL_ERROR = 7;

        void onICCProfile(byte[] profile);

        void onError(int code, String msg);
    }

    public interface DelegatedStream {
        InputStream getDelegateStream();
    }

    /**
     * Rewindable input stream. With a FileInputStream it reads through the file channel and
     * rewinds by repositioning it. Otherwise it keeps every byte read in a growing array, so
     * rewind can replay them until buffering is switched off.
     */
    static class FullBufferedInputStream extends InputStream implements ImageDecoder.DelegatedStream {
        private static final boolean REDIRECT_FILECHANNEL = true;
        private final InputStream mIn;
        private final int mInitialBufferSize;
        /**
         * Channel position at construction time, so rewind returns to where the stream stood when
         * it was wrapped, not necessarily to the file's start.
         */
        private final long mFileChannelStartPos;
        private final byte[] mTmp = new byte[1];
        /**
         * Holds every byte read so far from mIn. Only the first mBufferFilledBytes entries are
         * valid, and mBufferPos is the replay cursor within them.
         */
        private byte[] mBuffer;
        private int mBufferPos;
        private int mBufferFilledBytes;
        private long mBytesReadTotal;
        private boolean mDisableBufferWhenExceeding;
        private boolean mUseBuffer;
        private final FileChannel mFileChannel;

        public FullBufferedInputStream(InputStream in, int initialBufferSize) throws IOException {
            this.mIn = in;
            this.mBuffer = new byte[initialBufferSize];
            this.mInitialBufferSize = initialBufferSize;
            this.mUseBuffer = true;
            // A FileInputStream gets channel access, so rewinding it needs no copy of the data.
            if (in instanceof FileInputStream) {
                this.mFileChannel = ((FileInputStream) in).getChannel();
                this.mFileChannelStartPos = this.mFileChannel.position();
            } else {
                this.mFileChannel = null;
                this.mFileChannelStartPos = -1L;
            }

        }

        public InputStream getDelegateStream() {
            return this.mIn;
        }

        /**
         * The buffered branch keeps this invariant: after replaying, either the request is
         * satisfied or the cursor is at the end of the recorded bytes. New bytes are therefore
         * always appended at the end of the buffer.
         */
        public int read(byte[] dstBuffer, int offset, int length) throws IOException {
            // An interrupted thread sees end-of-stream, which makes a running native decode stop
            // reading.
            if (Thread.currentThread().isInterrupted()) {
                return -1;
            } else {
                int readResult;
                if (this.mFileChannel != null) {
                    ByteBuffer out = ByteBuffer.wrap(dstBuffer, offset, length);
                    readResult = this.mFileChannel.read(out);
                } else if (this.mUseBuffer) {
                    boolean expanded = false;
                    // Example: after a rewind with 100 bytes recorded and 3000 requested, 100 are
                    // copied from the buffer and 2900 remain to read.
                    int bytesFromBuffer = Math.min(length, this.mBufferFilledBytes - this.mBufferPos);
                    System.arraycopy(this.mBuffer, this.mBufferPos, dstBuffer, offset, bytesFromBuffer);
                    offset += bytesFromBuffer;
                    length -= bytesFromBuffer;
                    this.mBufferPos += bytesFromBuffer;

                    // Doubles the array until the remaining request fits. In the example, 2048
                    // bytes with the cursor at 100 leaves 1948 free, so the array grows to 4096.
                    for (int freeSpace = this.mBuffer.length - this.mBufferPos; freeSpace < length; freeSpace = this.mBuffer.length - this.mBufferPos) {
                        this.enlargeBuffer();
                        expanded = true;
                    }

                    int bytesReadDirect;
                    // Only reached with a zero remaining length when the request was served
                    // entirely from the buffer.
                    if (length == 0) {
                        bytesReadDirect = 0;
                    } else {
                        bytesReadDirect = this.mIn.read(this.mBuffer, this.mBufferPos, length);
                        // End of input still returns the replayed bytes first; -1 comes only when
                        // nothing at all was delivered.
                        if (bytesReadDirect == -1) {
                            if (bytesFromBuffer > 0) {
                                return bytesFromBuffer;
                            }

                            return -1;
                        }
                    }

                    System.arraycopy(this.mBuffer, this.mBufferPos, dstBuffer, offset, bytesReadDirect);
                    this.mBufferPos += bytesReadDirect;
                    this.mBufferFilledBytes += bytesReadDirect;
                    this.mBytesReadTotal += (long) bytesReadDirect;
                    // Once a read needed growth and the flag is set, the recorded data is dropped,
                    // and later reads go straight to mIn.
                    if (expanded && this.mDisableBufferWhenExceeding) {
                        this.setBufferingEnabled(false);
                    }

                    readResult = bytesReadDirect + bytesFromBuffer;
                } else {
                    readResult = this.mIn.read(dstBuffer, offset, length);
                    if (readResult != -1) {
                        this.mBytesReadTotal += (long) readResult;
                    }
                }

                return readResult;
            }
        }

        /**
         * Doubling keeps the number of copies logarithmic in the stream size; the existing bytes
         * keep their offsets.
         */
        private void enlargeBuffer() {
            byte[] tmp = new byte[this.mBuffer.length * 2];
            System.arraycopy(this.mBuffer, 0, tmp, 0, this.mBuffer.length);
            this.mBuffer = tmp;
        }

        /**
         * A zero-length result is also reported as -1, because no byte was delivered.
         */
        public int read() throws IOException {
            int read = this.read(this.mTmp);
            return read > 0 ? this.mTmp[0] & 255 : -1;
        }

        public int read(byte[] dstBuffer) throws IOException {
            return this.read(dstBuffer, 0, dstBuffer.length);
        }

        /**
         * Replay cursor within the buffer; the file-channel path never moves it.
         */
        public int getPosition() {
            return this.mBufferPos;
        }

        /**
         * With buffering disabled the recorded bytes are gone, so rewinding fails instead of
         * silently replaying nothing.
         */
        public void rewind() throws IOException {
            if (this.mFileChannel != null) {
                this.mFileChannel.position(this.mFileChannelStartPos);
            } else {
                if (!this.mUseBuffer) {
                    throw new IOException("buffering is currently disabled");
                }

                this.mBufferPos = 0;
            }

        }

        /**
         * Re-enabling starts with a fresh empty buffer, so bytes read earlier cannot be replayed.
         */
        public void setBufferingEnabled(boolean enableBuffering) {
            this.mUseBuffer = enableBuffering;
            if (!this.mUseBuffer) {
                this.mBuffer = null;
                this.mBufferPos = -1;
                this.mBufferFilledBytes = -1;
            } else {
                this.mBuffer = new byte[this.mInitialBufferSize];
                this.mBufferPos = 0;
                this.mBufferFilledBytes = 0;
            }

        }

        /**
         * Only sets the flag; buffering actually stops at the next read that has to grow the
         * buffer.
         */
        public void disableBufferingWhenExceeding(boolean bool) {
            this.mDisableBufferWhenExceeding = bool;
        }

        public long getTotalBytesRead() {
            return this.mBytesReadTotal;
        }

        public int getBufferSize() {
            return this.mBuffer == null ? 0 : this.mBuffer.length;
        }
    }

    /**
     * Exposes BufferedInputStream's protected cursor and array.
     */
    private static class MyBufferedInputStream extends BufferedInputStream {
        public MyBufferedInputStream(InputStream is, int internalBufferSize) {
            super(is, internalBufferSize);
        }

        public int getPosition() {
            return this.pos;
        }

        /**
         * Returns the capacity of the internal array, not the number of valid bytes in it.
         */
        public int getBufferedBytes() {
            return this.buf.length;
        }
    }

    /**
     * Called with the finished bitmap after each successful native decode; results from the
     * fallback path are not reported.
     */
    public interface DecodingCompleteCallback {
        void decodingComplete(IBitmap bitmap);
    }
}
