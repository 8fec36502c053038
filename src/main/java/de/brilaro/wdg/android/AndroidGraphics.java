/*
 * Supplies the platform's graphics objects from one shared instance: bitmaps, canvases, paints,
 * paths, matrices, shaders, color filters, transfer modes and fonts, each wrapping its
 * android.graphics counterpart so callers only see the common interfaces. Image decoding buffers
 * the whole input and reads bounds, orientation and EXIF first. It then decodes with a
 * power-of-two sample size and finishes with one scaled, rotated draw into a bitmap of the exact
 * target size. Encoding maps the common format to a Bitmap.CompressFormat. Fonts are parsed twice,
 * once from memory for the common typeface and once from a temporary file for the android
 * typeface, and both are registered together.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IColorMatrixColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.skia.Typeface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The {@link IGraphics} of the Android platform: bitmaps are android.graphics.Bitmap ({@link AndroidBitmap}),
 * drawing goes through android.graphics.Canvas, decoding through BitmapFactory.
 */
public class AndroidGraphics implements IGraphics {
    /**
     * Every wrapper's getGraphics returns this one instance, so all objects created here report
     * the same graphics.
     */
    private static final AndroidGraphics INSTANCE = new AndroidGraphics();

    /**
     * Only the formats toCompressFormat can map; any other format makes encoding throw.
     */
    private static final List<IImageFormat> WRITEABLE = Collections.unmodifiableList(Arrays.asList(IImageFormat.JPEG, IImageFormat.PNG, IImageFormat.WEBP));
    /**
     * Formats listed as decodable; decodeStream itself does not check against this list and leaves
     * the decision to BitmapFactory.
     */
    private static final List<IImageFormat> READABLE = Collections.unmodifiableList(Arrays.asList(IImageFormat.BMP, IImageFormat.GIF, IImageFormat.ICO,
            IImageFormat.JPEG, IImageFormat.PNG, IImageFormat.WEBP, IImageFormat.WBMP));

    private final AndroidFontManager mFontManager = new AndroidFontManager();
    /**
     * Volatile so a folder set on one thread is seen by font imports on another; null means the
     * system temporary directory is used.
     */
    private volatile File mTemporaryFolder;

    private AndroidGraphics() {
    }

    public static AndroidGraphics getInstance() {
        return INSTANCE;
    }

    /**
     * The folder for temporary files, e.g. imported fonts which android can only load from files.
     */
    public void setTemporaryFolder(File folder) {
        mTemporaryFolder = folder;
    }

    File getTemporaryFolder() {
        // Reads the field once so a concurrent setTemporaryFolder cannot change it between the
        // null check and the use.
        File f = mTemporaryFolder;
        if (f == null) {
            f = new File(System.getProperty("java.io.tmpdir"));
        }
        // Creates the folder if it is missing; a folder that cannot be created shows up as an
        // IOException when the font file is written into it.
        f.mkdirs();
        return f;
    }

    public Matrix convertMatrix(IMatrix matrix) {
        // Returns the wrapped delegate itself for an AndroidMatrix, so changes to it affect the
        // IMatrix, and a new copy for any other implementation; null gives null.
        return AndroidMatrix.toAndroid(matrix);
    }

    public IMatrix convertMatrix(Matrix matrix) {
        // Copies the android matrix so later changes to the argument do not reach the returned
        // IMatrix.
        return new AndroidMatrix(new Matrix(matrix));
    }

    @Override
    public AndroidBitmap createBitmap(int width, int height) {
        return AndroidBitmap.create(width, height);
    }

    @Override
    public AndroidBitmap createBitmap(int width, int height, PixelFormat format) {
        return AndroidBitmap.wrap(Bitmap.createBitmap(width, height, AndroidBitmap.getAndroidBitmapConfig(format)));
    }

    @Override
    public IBitmap decodeFile(File file) throws DecodingException {
        return decodeFile(file, new ImageDecoderOptions());
    }

    @Override
    public IBitmap decodeFile(File file, ImageDecoderOptions options) throws DecodingException {
        // The file stream is closed here; failures to open or close it become a DecodingException
        // naming the file.
        try (InputStream in = new FileInputStream(file)) {
            return decodeStream(in, options);
        } catch (IOException e) {
            throw new DecodingException("cannot read " + file, e);
        }
    }

    @Override
    public IBitmap decodeStream(InputStream inputStream) {
        return decodeStream(inputStream, new ImageDecoderOptions());
    }

    /**
     * Decodes the image at the size of the options' scale (applied to the rotated size if auto rotating), with a
     * sample size for speed and an exact scale and rotation afterwards. The image info goes to the options.
     */
    @Override
    public IBitmap decodeStream(InputStream inputStream, ImageDecoderOptions options) throws DecodingException {
        // A replaced null options object means the image info written below is not visible to the
        // caller.
        if (options == null) {
            options = new ImageDecoderOptions();
        }
        byte[] data;
        try {
            // The whole stream is read into memory because the bytes are parsed four times
            // (bounds, orientation, EXIF, pixels), each from a fresh stream over the same array.
            // The input stream is not closed here; that stays with the caller.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The options' scratch buffer serves as read buffer; it must have a nonzero length,
            // since a zero-length read returns 0 instead of -1 and the loop would not end.
            byte[] buf = options.getTmpStorage();
            int r;
            while ((r = inputStream.read(buf)) != -1) {
                bout.write(buf, 0, r);
            }
            data = bout.toByteArray();
        } catch (IOException e) {
            throw new DecodingException(e);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled, and
        // they stay non-positive when the data is not a decodable image.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new DecodingException("cannot decode from stream");
        }
        // Without auto rotation the orientation is fixed to TopLeftSide, so the degree below is 0
        // and the size is not swapped.
        ImageOrientation orientation = options.isAutoRotate() ? ImageOrientation.decodeFromStream(new ByteArrayInputStream(data)) : ImageOrientation.TopLeftSide;
        MetaTags.IExifRead exif = MetaTags.loadFromStream(new ByteArrayInputStream(data)).toExifRead();
        ImageInfo info = new ImageInfo(new Dimension(bounds.outWidth, bounds.outHeight), orientation, exif);
        // The info is stored before the scale is checked, so the caller has it even when the next
        // check throws.
        options.setOutImageInfo(info);

        // The scale applies to the size as displayed: a 4000x3000 image with a 90 degree
        // orientation is scaled from 3000x4000.
        Dimension realSize = options.isAutoRotate() ? info.getRotatedSize() : info.getSize();
        Dimension target = options.getScale().apply(realSize);
        if (target.getWidth() <= 0 || target.getHeight() <= 0) {
            throw new DecodingException("The given scale will create an invalid bitmap: " + options.getScale() + " on " + realSize + " => " + target);
        }
        // Ratio of source to target on the tighter axis, truncated: 4000x3000 to 1500x1125 gives
        // 2.67, so 2.
        int sample = (int) Math.min((float) realSize.getWidth() / target.getWidth(), (float) realSize.getHeight() / target.getHeight());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // BitmapFactory wants a power of two, and highestOneBit rounds down (3 becomes 2), so the
        // decode never skips more pixels than the ratio allows and the exact size comes from the
        // later scaling. A target larger than the source gives a ratio below 1, truncated to 0 and
        // clamped to 1.
        opts.inSampleSize = Math.max(1, Integer.highestOneBit(Math.max(1, sample)));
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Mutable ARGB_8888 so the directly returned bitmap can be drawn on by a canvas.
        opts.inMutable = true;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        // A null result means the pixel decode failed even though the bounds could be read.
        if (decoded == null) {
            throw new DecodingException("cannot decode from stream");
        }
        int degree = options.isAutoRotate() ? orientation.getDegree() : 0;
        // For 90 and 270 degrees width and height swap; rotW and rotH are the decoded bitmap's
        // size after rotation and are the base of the scale factors.
        int rotW = degree % 180 == 0 ? decoded.getWidth() : decoded.getHeight();
        int rotH = degree % 180 == 0 ? decoded.getHeight() : decoded.getWidth();
        // Fast path: unrotated, and the sample size already hit the target exactly, e.g. 4000x3000
        // to 1000x750 with sample 4.
        if (degree == 0 && rotW == target.getWidth() && rotH == target.getHeight()) {
            return AndroidBitmap.wrap(decoded);
        }
        Matrix m = new Matrix();
        // Rotating about the center can move the image to negative coordinates, and the mapped
        // bounds tell how far. For 1000x750 turned 90 degrees around (500,375) the bounds are left
        // 125, top -125, right 875, bottom 875, so translating by (-125, 125) puts the image at
        // 0..750 by 0..1000.
        m.postRotate(degree, decoded.getWidth() / 2f, decoded.getHeight() / 2f);
        android.graphics.RectF r = new android.graphics.RectF(0, 0, decoded.getWidth(), decoded.getHeight());
        m.mapRect(r);
        m.postTranslate(-r.left, -r.top);
        // Applied last so it acts in the rotated frame: each factor is target size over rotated
        // size.
        m.postScale((float) target.getWidth() / rotW, (float) target.getHeight() / rotH);
        Bitmap result = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(result);
        // Bitmap filtering smooths the resampling instead of picking nearest pixels.
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(decoded, m, p);
        // The intermediate is no longer needed; recycling frees its pixel memory right away
        // instead of waiting for garbage collection.
        decoded.recycle();
        return AndroidBitmap.wrap(result);
    }

    private static Bitmap.CompressFormat toCompressFormat(IImageFormat format) throws EncodingException {
        switch (format) {
            case JPEG:
                return Bitmap.CompressFormat.JPEG;
            case PNG:
                return Bitmap.CompressFormat.PNG;
            case WEBP:
                return Bitmap.CompressFormat.WEBP;
            default:
                // Reached for any format outside WRITEABLE, before any byte is written.
                throw new EncodingException("unsupported format " + format);
        }
    }

    @Override
    public void encodeFile(IBitmap bitmap, File file, IImageFormat format, int quality) throws EncodingException {
        try (OutputStream out = new FileOutputStream(file)) {
            encodeStream(bitmap, out, format, quality);
        } catch (IOException e) {
            // IO errors while opening or closing the file are wrapped; encodeStream's own failures
            // pass through unchanged.
            throw new EncodingException(e);
        }
    }

    @Override
    public void encodeStream(IBitmap bitmap, OutputStream outputStream, IImageFormat format, int quality) throws EncodingException {
        Bitmap.CompressFormat cf = toCompressFormat(format);
        // compress returns false when android cannot encode; quality is passed unchanged and
        // android uses it, 0 to 100, for the lossy formats.
        if (!AndroidBitmap.createAndroidBitmap(bitmap).getDelegate().compress(cf, quality, outputStream)) {
            throw new EncodingException("cannot encode as " + format);
        }
    }

    @Override
    public List<IImageFormat> getWriteableImageFormats() {
        return WRITEABLE;
    }

    @Override
    public List<IImageFormat> getReadableImageFormats() {
        return READABLE;
    }

    @Override
    public IXfermode createXfermode(IXfermode.Mode mode) {
        return new AndroidXfermode(mode);
    }

    private static Shader.TileMode tile(IShader.TileMode mode) {
        // Maps by constant name, so both enums must use the same names; a name missing on the
        // android side throws IllegalArgumentException.
        return Shader.TileMode.valueOf(mode.name());
    }

    @Override
    public IShader createLinearGradient(float x0, float y0, float x1, float y1, int[] colors, float[] stops, IShader.TileMode mode) {
        // colors and stops go to android unchanged; stops may be null for even spacing and must
        // otherwise match colors in length.
        return new AndroidShader(new LinearGradient(x0, y0, x1, y1, colors, stops, tile(mode)));
    }

    @Override
    public IShader createLinearGradient(float x0, float y0, float x1, float y1, int color0, int color1, IShader.TileMode mode) {
        return new AndroidShader(new LinearGradient(x0, y0, x1, y1, color0, color1, tile(mode)));
    }

    @Override
    public IShader createRadialGradient(float centerX, float centerY, float radius, int[] colors, float[] stops, IShader.TileMode tileMode) {
        return new AndroidShader(new RadialGradient(centerX, centerY, radius, colors, stops, tile(tileMode)));
    }

    @Override
    public IShader createRadialGradient(float centerX, float centerY, float radius, int color0, int color1, IShader.TileMode tileMode) {
        return new AndroidShader(new RadialGradient(centerX, centerY, radius, color0, color1, tile(tileMode)));
    }

    @Override
    public IShader createBitmapShader(IBitmap bitmap, IShader.TileMode tileX, IShader.TileMode tileY) {
        return new AndroidShader(new BitmapShader(AndroidBitmap.createAndroidBitmap(bitmap).getDelegate(), tile(tileX), tile(tileY)));
    }

    @Override
    public IColorMatrixColorFilter createColorMatrixColorFilter(float[] matrix20) {
        // matrix20 is the 4x5 color matrix android expects, 20 entries row by row.
        return new AndroidColorFilter(new ColorMatrixColorFilter(matrix20));
    }

    @Override
    public IMatrix createMatrix() {
        return new AndroidMatrix();
    }

    @Override
    public IPaint createPaint() {
        return new AndroidPaint();
    }

    @Override
    public IPath createPath() {
        return new AndroidPath();
    }

    @Override
    public FontManager getFontManager() {
        return mFontManager;
    }

    @Override
    public ICanvas createCanvas(IBitmap bitmap) {
        // The canvas draws straight into the android bitmap obtained for the argument.
        return new AndroidCanvas(AndroidBitmap.createAndroidBitmap(bitmap).getDelegate());
    }

    /**
     * Fonts are kept twice: as the common typeface (which knows family and style) and as the android typeface,
     * created from a copy of the font in the temporary folder.
     */
    private final class AndroidFontManager extends FontManager {
        @Override
        public ITypeface importTypeface(InputStream stream, String fallbackName, @Nullable FontStyle fallbackSlant) throws DecodingException {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int r;
                while ((r = stream.read(buf)) != -1) {
                    bout.write(buf, 0, r);
                }
                byte[] data = bout.toByteArray();
                // Parsed from memory for the common typeface, which supplies family and style;
                // fallbackName and fallbackSlant go to it as given.
                Typeface common = HiddenAPITypeface.createFromStream(new ByteArrayInputStream(data), fallbackName, fallbackSlant, false);
                // A random name keeps concurrent imports from writing the same file.
                File tmp = new File(getTemporaryFolder(), UUID.randomUUID() + ".ttf");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(data);
                }
                android.graphics.Typeface platform;
                try {
                    platform = android.graphics.Typeface.createFromFile(tmp);
                } finally {
                    // Deleted in finally, whether or not android could load it, so no temporary
                    // font file stays behind.
                    tmp.delete();
                }
                // Registers the android and the common typeface as one pair with the font manager
                // and returns what addTypeface gives back.
                return addTypeface(platform, common);
            } catch (IOException | RuntimeException e) {
                throw new DecodingException("cannot import typeface " + fallbackName, e);
            }
        }
    }

    /**
     * {@link IShader} over an android.graphics.Shader.
     */
    public static final class AndroidShader implements IShader {
        private final Shader mShader;
        private boolean mDestroyed;

        public AndroidShader(Shader shader) {
            mShader = shader;
        }

        public Shader getDelegate() {
            return mShader;
        }

        @Override
        public IGraphics getGraphics() {
            return getInstance();
        }

        @Override
        public boolean isDestroyed() {
            return mDestroyed;
        }

        @Override
        public void destroy() {
            // Only marks the wrapper; the android shader is left as it is and stays in use by
            // paints holding it.
            mDestroyed = true;
        }
    }

    /**
     * {@link IColorMatrixColorFilter} over an android.graphics.ColorFilter.
     */
    public static final class AndroidColorFilter implements IColorMatrixColorFilter {
        private final ColorFilter mFilter;

        public AndroidColorFilter(ColorFilter filter) {
            mFilter = filter;
        }

        public ColorFilter getDelegate() {
            return mFilter;
        }

        @Override
        public IGraphics getGraphics() {
            return getInstance();
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * {@link IPath} over an android.graphics.Path.
     */
    public static final class AndroidPath implements IPath {
        /**
         * Created once per wrapper and handed out live by getDelegate, so drawing with the
         * delegate sees every segment added here.
         */
        private final Path mPath = new Path();

        public Path getDelegate() {
            return mPath;
        }

        @Override
        public IGraphics getGraphics() {
            return getInstance();
        }

        @Override
        public void moveTo(float x, float y) {
            mPath.moveTo(x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            mPath.lineTo(x, y);
        }

        @Override
        public void rLineTo(float x, float y) {
            // The end point is relative to the path's last point.
            mPath.rLineTo(x, y);
        }

        @Override
        public void cubicTo(float controlX1, float controlY1, float controlX2, float controlY2, float x, float y) {
            mPath.cubicTo(controlX1, controlY1, controlX2, controlY2, x, y);
        }
    }
}
