/*
 * Provides the Skia-backed graphics factory as one shared instance, created eagerly and returned
 * by getInstance. Most methods pass their arguments straight to backend classes such as
 * ImageDecoder, ImageEncoder, Shader and ImageBitmap. Where an image format crosses between the
 * public IImageFormat enum and the backend ImageFormat enum, the two switch methods convert it.
 * The constructor builds the readable and writable format lists once from the backend format table
 * and then freezes them. It also installs a font manager that reads typefaces from streams.
 * Methods that take an IBitmap cast it to ImageBitmap, so they accept only bitmaps produced by
 * this backend.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IColorMatrixColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.PixelFormat;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SkiaGraphics implements IGraphics {
    /**
     * Created during class initialization, so the format lists and the font manager exist before
     * getInstance first returns.
     */
    private static final SkiaGraphics sGraphics = new SkiaGraphics();
    /**
     * Off by default; callers read it through logDestroy and change it through setLogDestroy.
     */
    private boolean mLogDestroy = false;

    /**
     * Filled in the constructor and then replaced by unmodifiable views, so callers of the getters
     * cannot change the lists.
     */
    private List<IImageFormat> mFormatsWrite = new ArrayList<>();
    private List<IImageFormat> mFormatsRead = new ArrayList<>();

    private SkiaFontManager mFontManager;


    private SkiaGraphics() {
        // Each backend format goes into the write list, the read list, both or neither, according
        // to its own canWrite and canRead answers; list order follows the declaration order of
        // ImageFormat.
        for (ImageFormat format : ImageFormat.values()) {
            if (format.canWrite()) {
                mFormatsWrite.add(getIImageFormat(format));
            }
            if (format.canRead()) {
                mFormatsRead.add(getIImageFormat(format));
            }
        }

        // The lists are wrapped only after filling, because adding to an unmodifiable view throws
        // UnsupportedOperationException.
        mFormatsWrite = Collections.unmodifiableList(mFormatsWrite);
        mFormatsRead = Collections.unmodifiableList(mFormatsRead);

        mFontManager = new SkiaFontManager();
    }

    @Override public FontManager getFontManager() {
        return mFontManager;
    }

    public static SkiaGraphics getInstance() {
        return sGraphics;
    }

    @Override public ImageBitmap createBitmap(int w, int h) {
        return ImageBitmap.createBitmap(w, h);
    }

    @Override public List<IImageFormat> getReadableImageFormats() {
        return mFormatsRead;
    }

    @Override public IBitmap decodeFile(File file) throws DecodingException {
        return ImageDecoder.decodeFile(file);
    }

    @Override public IBitmap decodeStream(InputStream in) {
        return ImageDecoder.decodeStream(in);
    }

    @Override public IBitmap decodeFile(File file, ImageDecoderOptions options) throws DecodingException {
        return ImageDecoder.decodeFile(file, options);
    }

    @Override public IBitmap decodeStream(InputStream in, ImageDecoderOptions options) throws DecodingException {
        return ImageDecoder.decodeStream(in, options);
    }

    @Override public Paint createPaint() {
        return new Paint();
    }

    @Override public List<IImageFormat> getWriteableImageFormats() {
        return mFormatsWrite;
    }

    /**
     * Casts the bitmap to ImageBitmap, so a bitmap from another implementation raises
     * ClassCastException; the public format is mapped to the backend format before encoding.
     */
    @Override public void encodeFile(IBitmap image, File file, IImageFormat format, int quality) throws EncodingException {
        ImageEncoder.encodeFile((ImageBitmap) image, file, getImageFormat(format), quality);
    }

    @Override
    public void encodeStream(IBitmap image, OutputStream out, IImageFormat format, int quality) throws EncodingException {
        ImageEncoder.encodeStream((ImageBitmap) image, out, getImageFormat(format), quality);
    }

    @Override public IXfermode createXfermode(IXfermode.Mode mode) {
        return Xfermode.createFromMode(mode);
    }

    @Override public Matrix createMatrix() {
        return new Matrix();
    }

    @Override public Canvas createCanvas(IBitmap image) {
        return new Canvas((ImageBitmap) image);
    }

    @Override public ImageBitmap createBitmap(int w, int h, PixelFormat format) {
        return ImageBitmap.createBitmap(w, h, format);
    }

    /**
     * Maps each backend format constant to the public constant with the same name. A null argument
     * throws NullPointerException from the switch, and the trailing throw is reached only for a
     * constant that no case lists.
     */
    public static IImageFormat getIImageFormat(ImageFormat format) {
        switch (format) {
            case ASTC:
                return IImageFormat.ASTC;
            case BMP:
                return IImageFormat.BMP;
            case GIF:
                return IImageFormat.GIF;
            case ICO:
                return IImageFormat.ICO;
            case JPEG:
                return IImageFormat.JPEG;
            case WEBP:
                return IImageFormat.WEBP;
            case KTX:
                return IImageFormat.KTX;
            case PKM:
                return IImageFormat.PKM;
            case PNG:
                return IImageFormat.PNG;
            case WBMP:
                return IImageFormat.WBMP;
            case WDYR:
                return IImageFormat.WDYR;
            case UNKOWN:
                return IImageFormat.UNKOWN;
        }
        throw new RuntimeException("todo not yet implemented " + format);
    }

    /**
     * Inverse of getIImageFormat; the encode methods use it to turn the caller's public format
     * into the backend format.
     */
    public static ImageFormat getImageFormat(IImageFormat format) {
        switch (format) {
            case ASTC:
                return ImageFormat.ASTC;
            case BMP:
                return ImageFormat.BMP;
            case GIF:
                return ImageFormat.GIF;
            case ICO:
                return ImageFormat.ICO;
            case JPEG:
                return ImageFormat.JPEG;
            case WEBP:
                return ImageFormat.WEBP;
            case KTX:
                return ImageFormat.KTX;
            case PKM:
                return ImageFormat.PKM;
            case PNG:
                return ImageFormat.PNG;
            case WBMP:
                return ImageFormat.WBMP;
            case WDYR:
                return ImageFormat.WDYR;
            case UNKOWN:
                return ImageFormat.UNKOWN;
        }
        throw new RuntimeException("todo not yet implemented " + format);
    }

    @Override public IShader createRadialGradient(float centerX, float centerY, float radius, int[] colors, float[] stops, IShader.TileMode tileMode) {
        return Shader.createRadialGradient(centerX, centerY, radius, colors, stops, tileMode);
    }

    @Override public IShader createRadialGradient(float centerX, float centerY, float radius, int centerColor, int edgeColor, IShader.TileMode tileMode) {
        return Shader.createRadialGradient(centerX, centerY, radius, centerColor, edgeColor, tileMode);
    }

    @Override public IShader createLinearGradient(float startX, float startY, float endX, float endY, int[] colors, float[] positions, IShader.TileMode tile) {
        return Shader.createLinearGradient(startX, startY, endX, endY, colors, positions, tile);
    }

    @Override public IShader createLinearGradient(float startX, float startY, float endX, float endY, int color0, int color1, IShader.TileMode tile) {
        return Shader.createLinearGradient(startX, startY, endX, endY, color0, color1, tile);
    }

    @Override public IPath createPath() {
        return Path.create();
    }

    @Override public IColorMatrixColorFilter createColorMatrixColorFilter(float[] matrix) {
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * The source bitmap must be an ImageBitmap for the cast to succeed.
     */
    @Override public IShader createBitmapShader(IBitmap bitmap, IShader.TileMode tileModeX, IShader.TileMode tileModeY) {
        return Shader.createBitmapShader((ImageBitmap) bitmap, tileModeX, tileModeY);
    }

    public boolean logDestroy() {
        return mLogDestroy;
    }

    public void setLogDestroy(boolean logDestroy) {
        mLogDestroy = logDestroy;
    }

    /**
     * Font manager returned by getFontManager; its only override reads a typeface from a stream.
     */
    private static final class SkiaFontManager extends FontManager {

        @Override public ITypeface importTypeface(InputStream is, String name, FontStyle fontStyle) throws DecodingException {
            // Creates the typeface from the stream with the given name and style, registers it
            // with the base manager by passing the same object as both arguments, and returns what
            // that registration yields.
            Typeface typeface = HiddenAPITypeface.createFromStream(is, name, fontStyle, false);
            return addTypeface(typeface, typeface);
        }


    }
}
