/*
 * Loads images from a shared DataSourcePool by string id and returns either square bitmaps or
 * image metadata. The pool sits in a static field set through setDataSourcePool, so that call must
 * come before getBitmap or getMetadata. Bitmaps come from a look-and-feel that either fits the
 * whole image inside the box or crops its center. Any decode failure is raised as a
 * RuntimeException. The native library is loaded once when the class initializes, and the two
 * native cache-cleaning methods depend on it.
 */
package de.brilaro.cwassistant.support;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cwassistant.jni.CWAssistantLib;

import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class BitmapProvider {
    private static DataSourcePool pool;

    static {
        // Runs before any static method is used, so the native cache methods below are bound by
        // the time they are called.
        CWAssistantLib.load();
    }

    public static void setDataSourcePool(DataSourcePool pool) {
        BitmapProvider.pool = pool;
    }

    public static IBitmap getBitmap(String id, int size, boolean fitInside) {
        Id parsedId = Id.parse(id).get();
        if (fitInside) {
            // fitInside keeps the whole image within a size×size box, and the loader's bitmap is
            // returned unchanged.
            BitmapLookAndFeel.AdvancedBitmapResult result = BitmapLookAndFeelFactory.fitInside(SkiaGraphics.getInstance(), size, size).execute(pool, parsedId, StandardBitmapLoader.EXACT);
            if (result.getBitmap().isPresent()) {
                return result.getBitmap().get();
            } else {
                // Only the first decoder error is wrapped and thrown.
                DecErr decoderError = result.getDecoderError().get(0);
                throw new RuntimeException(decoderError.asException());
            }
        } else {
            BitmapLookAndFeel.AdvancedBitmapResult result = BitmapLookAndFeelFactory.cropCenter(SkiaGraphics.getInstance(), size, size).execute(pool, parsedId, StandardBitmapLoader.EXACT);
            if (result.getBitmap().isPresent()) {
                IBitmap bitmap_local = result.getBitmap().get();
                // The center-cropped result is redrawn onto a new size×size bitmap so that the
                // output is exactly that size.
                IBitmap local = SkiaGraphics.getInstance().createBitmap(size, size);
                ICanvas canvas = local.getGraphics().createCanvas(local);
                IPaint paint = canvas.getGraphics().createPaint();
                paint.setFilterBitmap(true);
                IMatrix matrix = canvas.getGraphics().createMatrix();
                float factor = (float) size * 1.0f;
                // Each axis is scaled on its own. A 400×300 crop with size 200 gets factors 0.5
                // and about 0.667 and fills 200×200, and bitmap filtering smooths the resampling.
                matrix.setScale(factor / (float) bitmap_local.getWidth(), factor / (float) bitmap_local.getHeight());
                canvas.drawBitmap(bitmap_local, matrix, paint);

                return local;
            } else {
                DecErr decoderError = result.getDecoderError().get(0);
                throw new RuntimeException(decoderError.asException());
            }
        }
    }

    public static ImageMetadata getMetadata(String id) {
        Id _id = Id.parse(id).get();
        Result<ImageInfo, DecErr> imageInfo = UtilBitmap.getImageInfo(SkiaGraphics.getInstance(), pool, _id, false);
        return new Metadata(imageInfo.get());
    }

    public static native void cleanImageCache();

    public static native void cleanEvaluatorCache();

    public interface ImageMetadata{
        int getImageWidth();

        int getImageHeight();

        long getDateTimeOriginal();

        int getRating();
    }

    /**
     * Adapter over an ImageInfo. Width and height report its rotated size, and the rating is
     * always 0.
     */
    private static class Metadata implements ImageMetadata {
        private ImageInfo info;

        Metadata(ImageInfo info) {
            this.info = info;
        }

        @Override
        public int getImageWidth() {
            return info.getRotatedSize().getWidth();
        }

        @Override
        public int getImageHeight() {
            return info.getRotatedSize().getHeight();
        }

        @Override
        public long getDateTimeOriginal() {
            // Yields 0 when there is no EXIF block or when reading it throws anything, so callers
            // get 0 instead of an exception.
            try {
                final MetaTags.IExifRead exif = info.getExif();
                if (exif == null) return 0;
                return exif.getDateTimeOriginal();
            } catch (Throwable ignored) {
            }
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }
    }
}
