package com.brilaro.wdg;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** Factory for all objects and operations of a rendering backend. */
public interface IGraphics {

    /** Factory method for constructing a rectangular {@link IBitmap} with width and height in pixels. */
    IBitmap createBitmap(int width, int height);

    /** Factory method for constructing a rectangular {@link IBitmap} with width and height in pixels and provided pixel format. */
    IBitmap createBitmap(int width, int height, PixelFormat format);

    /**
     * Brute force decode an {@link IBitmap} from the given {@link File}.
     *
     * @param file
     *            must not be <code>null</code>. File with binary contents of an image to decode.
     * @return the {@link IBitmap} instance with decoded pixel data or <code>null</code> on failure.
     * @throws DecodingException
     *             if the image could not be decoded.
     */
    IBitmap decodeFile(File file) throws DecodingException;

    /**
     * Brute force decode an {@link IBitmap} from the given {@link File} with custom {@link ImageDecoderOptions}.
     *
     * @param file
     *            must not be <code>null</code>. File with binary contents of an image to decode.
     * @param options
     *            custom parameters for the decoding process.
     * @return the {@link IBitmap} instance with decoded pixel data or <code>null</code> on failure.
     * @throws DecodingException
     *             if the image could not be decoded.
     */
    IBitmap decodeFile(File file, ImageDecoderOptions options) throws DecodingException;

    /**
     * Brute force decode an {@link IBitmap} from the given {@link InputStream}.
     *
     * @param inputStream
     *            must not be <code>null</code>. Binary input stream of an image to decode.
     * @return the {@link IBitmap} instance with decoded pixel data or <code>null</code> on failure.
     */
    IBitmap decodeStream(InputStream inputStream);

    /**
     * Brute force decode an {@link IBitmap} from the given {@link InputStream} with custom {@link ImageDecoderOptions}.
     *
     * @param inputStream
     *            must not be <code>null</code>. Binary input stream of an image to decode.
     * @param options
     *            custom parameters for the decoding process.
     * @return the {@link IBitmap} instance with decoded pixel data or <code>null</code> on failure.
     * @throws DecodingException
     *             if the image could not be decoded.
     */
    IBitmap decodeStream(InputStream inputStream, ImageDecoderOptions options) throws DecodingException;

    /**
     * Brute force encode an {@link IBitmap} to a given {@link File}.
     *
     * @param bitmap
     *            Must not be <code>null</code> and must not be marked as recycled ({@link IBitmap#isValid()}).
     * @param file
     *            Must not be <code>null</code>. Will be replaced by an image file with the encoded data. If the file
     *            already exists, it will be truncated. The underlying system must ensure that permission is granted to
     *            create or override the file given its name. The parent directory must be already existing.
     * @param format
     *            Must not be <code>null</code>. Image format to encode the image to.
     * @param quality
     *            in percent. Value must be within the range 0..100. May be ignored for lossless encoding modes.
     *
     * @throws EncodingException
     *             if the image could not be encoded. In such a case, the file may be already created though being empty
     *             ensuring no garbage. Note, that in exceptional cases, abandoned file instances may exist (running
     *             process crashes) and must be handled as part of the platform file system cleanup task.
     */
    void encodeFile(IBitmap bitmap, File file, IImageFormat format, int quality) throws EncodingException;

    /**
     * Brute force encode an {@link IBitmap} to a given {@link OutputStream}. The outputStream will never be closed.
     *
     * @param bitmap
     *            Must not be <code>null</code> and must not be marked as recycled ({@link IBitmap#isValid()}).
     * @param outputStream
     *            Must not be <code>null</code>. Will be filled with bytes of the encoded image file stream. The
     *            implementation shall not close the stream and also must assume an infinite and real time writer. Also
     *            it can be assumed that a consumer is waiting for the given stream contents.
     * @param format
     *            Must not be <code>null</code>. Image format to encode the image to.
     * @param quality
     *            in percent. Value must be within the range 0..100. May be ignored for lossless encoding modes.
     * @throws EncodingException
     *             if the image could not be encoded.
     */
    void encodeStream(IBitmap bitmap, OutputStream outputStream, IImageFormat format, int quality)
            throws EncodingException;

    /**
     * Returns an immutable list of every supported image export format.
     *
     * @return a value, never <code>null</code>.
     */
    List<IImageFormat> getWriteableImageFormats();

    /**
     * Returns an immutable list of every supported image import format.
     *
     * @return a value, never <code>null</code>.
     */
    List<IImageFormat> getReadableImageFormats();


    /**
     * Known image formats keyed by file extension. Each constant keeps its extensions both as an
     * array, used for suffix probing in declaration order, and as an unmodifiable sorted set for
     * callers.
     */
    enum IImageFormat {
        /**
         * Has no extensions, so extension lookup never returns it. The same holds for KTX and
         * ASTC.
         */
        UNKOWN,

        WDYR(".wdyr"),

        BMP(".bmp"),

        GIF(".gif"),

        ICO(".ico"),

        /**
         * Both JPEG suffixes map here. The array order decides which one is probed first, but
         * either match returns JPEG.
         */
        JPEG(".jpg", ".jpeg"),

        PNG(".png"),

        WEBP(".webp"),

        WBMP(".wbmp"),

        PKM(".pkm"),

        KTX,

        ASTC;

        /**
         * Cached once, because values() allocates a new array on every call and lookup runs per
         * file name.
         */
        private static final IImageFormat[] ALL = values();
        private final String[] mExtA;
        private final Set<String> mExt;

        /**
         * An empty varargs list yields an empty set, and such a constant can never be matched by
         * suffix.
         */
        IImageFormat(String... ext) {
            mExtA = ext;
            TreeSet<String> exts = new TreeSet<>();
            for (String s : ext) {
                exts.add(s);
            }
            // Wrapping the set keeps callers of getExtensions from mutating the shared
            // per-constant set.
            mExt = Collections.unmodifiableSet(exts);
        }

        /**
         * Returns a set of supported file extensions, like ".png", ".jpg"
         */
        public Set<String> getExtensions() {
            return mExt;
        }

        /**
         * Figures out the corresponding enum type of an image by probing the ending of the filename. A null or invalid
         * filename will result in null.
         */
        public static IImageFormat getByExtension(String file) {
            if (file == null) {
                return null;
            }
            // Fixed locale, so that case folding does not depend on the default locale, where for
            // example a dotted or dotless i would break matches.
            file = file.toLowerCase(Locale.US);
            // The first match in declaration order wins. Suffixes are compared, not the extension
            // after the last dot, so "a.jpeg" matches JPEG through ".jpeg". A name without a dot
            // never matches, because every stored extension starts with a dot.
            for (IImageFormat type : ALL) {
                for (String str : type.mExtA) {

                    if (file.endsWith(str)) {
                        return type;
                    }
                }
            }
            return null;
        }

        /**
         * Like getByExtension(String), but only formats in the given collection are probed, in its
         * iteration order. A null collection or file name returns null, and an empty collection
         * always returns null.
         */
        public static IImageFormat getByExtension(Collection<IImageFormat> allowed, String file) {
            if (file == null || allowed == null) {
                return null;
            }
            file = file.toLowerCase(Locale.US);
            for (IImageFormat type : allowed) {
                for (String str : type.mExtA) {

                    if (file.endsWith(str)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }




    IXfermode createXfermode(IXfermode.Mode mode);

    /**
     * Creates a horizontal or vertical shader. The parameters x0/y0 and x1/y1 define the gradient shape and direction.
     * A horizontal gradient would set the same y coordinates and a vertical gradient would set the same x coordinates.
     */
    IShader createLinearGradient(float x0, float y0, float x1, float y1, int[] colors, float[] stops, IShader.TileMode mode);

    /**
     * Two-color convenience form of the gradient above, with no explicit stops.
     */
    IShader createLinearGradient(float x0, float y0, float x1, float y1,int color0, int color1, IShader.TileMode mode);

    /**
     * Creates a center shaded shader, aka spot light.
     */
    IShader createRadialGradient(float centerX, float centerY,float radius, int[] colors, float[] stops,IShader.TileMode tileMode);

    IShader createRadialGradient(float centerX, float centerY,float radius,int color0, int color1,IShader.TileMode tileMode);

    /**
     * Creates a brush shader using the given bitmap as template.
     *
     * @param bitmap The bitmap must be in the same platform specific implementation form
     * @param tileX the tile mode in horizontal direction.
     * @param tileY the tile mode in vertical direction.
     * @return The shader instance.
     */
    IShader createBitmapShader(IBitmap bitmap,IShader.TileMode tileX,IShader.TileMode tileY);

    /**
     * The name suggests the array holds 20 values, as its parameter name says.
     */
    IColorMatrixColorFilter createColorMatrixColorFilter(float[] matrix20);

    IMatrix createMatrix();

    IPaint createPaint();

    IPath createPath();

    FontManager getFontManager();

    /**
     * Creates a bitmap backed canvas instance.
     *
     * @param bitmap The bitmap must be initialized and must be in the same platform specific implementation form.
     * @return The canvas instance.
     */
    ICanvas createCanvas(IBitmap bitmap);

    /**
     * Describes all kinds of video formats. This library serves as source of truth, which means
     * that by default, only a predefined range of formats will be supported.
     */
    enum IVideoFormat {
        /**
         * Has no extensions, so extension lookup never returns it.
         */
        UNKOWN,
        /**
         * Underscore prefix because a Java identifier cannot start with a digit.
         */
        _3GP(".3gp"),

        // .asf, .wmv, .wma
        ASF(".asf", ".wma", ".wmv"),

        AVI(".avi"),

        MP4(".mp4", ".m4v"),

        // MPEG
        MPEG(".mpeg", ".mpg", ".m2p", ".ps", ".ts"),

        // Blu ray
        BDAV(".m2ts"),

        // Matroska
        MKV(".mkv", ".mk3d", ".mka", ".mks"),

        MOV(".mov", ".qt"),

        OGG(".ogg"),

        WEBM(".webm");

        /**
         * Cached once, because values() allocates a new array on every call.
         */
        private static final IVideoFormat[] ALL = values();
        private final String[] mExtA;
        private final Set<String> mExt;

        IVideoFormat(String... ext) {
            mExtA = ext;
            TreeSet<String> exts = new TreeSet<>();
            for (String s : ext) {
                exts.add(s);
            }
            mExt = Collections.unmodifiableSet(exts);
        }

        /**
         * Returns a set of supported file extensions, like ".mp4", ".ogg"
         */
        public Set<String> getExtensions() {
            return mExt;
        }

        /**
         * Figures out the corresponding enum type of a video by probing the ending of the filename. A null or invalid
         * filename will result in null.
         */
        public static IVideoFormat getByExtension(String file) {
            if (file == null) {
                return null;
            }
            // Fixed locale, for the same reason as in IImageFormat.
            file = file.toLowerCase(Locale.US);
            // The first suffix match in declaration order wins, so an earlier constant with a
            // shorter suffix shadows a later one.
            for (IVideoFormat type : ALL) {
                for (String str : type.mExtA) {
                    if (file.endsWith(str)) {
                        return type;
                    }

                }
            }
            return null;
        }

        /**
         * Only the allowed formats are probed, in the collection's iteration order. Null arguments
         * return null.
         */
        public static IVideoFormat getByExtension(Collection<IVideoFormat> allowed, String file) {
            if (file == null || allowed == null) {
                return null;
            }
            file = file.toLowerCase(Locale.US);
            for (IVideoFormat type : allowed) {
                for (String str : type.mExtA) {
                    if (file.endsWith(str)) {
                        return type;
                    }

                }
            }
            return null;
        }


    }
}
