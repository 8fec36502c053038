/*
 * Holds the one BitmapFactory of the process behind a singleton. The default implementation reads
 * image sizes with ImageIO, reads EXIF data with Apache Commons Imaging, and decodes pixels with
 * the Android BitmapFactory. Sizes and EXIF tags come from the file headers, and decoding scales
 * and turns the bitmap upright when asked. Only the decoding path needs the Android classes; all
 * three methods take a file path and report unreadable files as IOException.
 */
package de.brilaro.graphics;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.graphics.ScaleOptions;

/**
 * Gives access to the platform's bitmap factory: image sizes and EXIF data are read from the files' headers
 * (without decoding the pixels); decoding produces an android.graphics.Bitmap.
 */
public final class BitmapFactoryFactory {

    /**
     * Reads and decodes image files.
     */
    public interface BitmapFactory {

        /**
         * The pixel size of the image; with rotated, as shown after applying the EXIF orientation.
         */
        Dimension decodeBitmapSize(String path, boolean rotated) throws IOException;

        /**
         * The EXIF tags of the image by name (empty if it has none).
         */
        Map<String, String> readExifAttributes(String path) throws IOException;

        /**
         * Decodes the image scaled as given, reading every sampleSize-th pixel (an android.graphics.Bitmap).
         */
        Object decode(String path, ScaleOptions options, int sampleSize, boolean applyExif) throws IOException;
    }

    private static final BitmapFactoryFactory sInstance = new BitmapFactoryFactory();

    private final BitmapFactory mFactory = new DefaultBitmapFactory();

    private BitmapFactoryFactory() {
    }

    public static BitmapFactoryFactory getInstance() {
        return sInstance;
    }

    public static BitmapFactory getFactory() {
        return sInstance.getBitmapFactory();
    }

    public BitmapFactory getBitmapFactory() {
        return mFactory;
    }

    private static final class DefaultBitmapFactory implements BitmapFactory {

        @Override
        public Dimension decodeBitmapSize(String path, boolean rotated) throws IOException {
            int w;
            int h;
            // createImageInputStream gives null when no stream provider handles the file, and only
            // the first reader found for the format is used. dispose in the finally block releases
            // the reader even when reading the size fails.
            try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
                if (in == null) {
                    throw new IOException("cannot read " + path);
                }
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext()) {
                    throw new IOException("unknown image format: " + path);
                }
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    w = reader.getWidth(0);
                    h = reader.getHeight(0);
                } finally {
                    reader.dispose();
                }
            }
            // For orientations 5 to 8 the shown image is the stored one turned by a quarter, so
            // width and height swap. For example, a stored 4000x3000 image with orientation 6
            // reports 3000x4000.
            if (rotated && swapsSides(exifOrientation(path))) {
                return new Dimension(h, w);
            }
            return new Dimension(w, h);
        }

        /**
         * EXIF orientations 5 to 8 turn the image by 90 or 270 degrees.
         */
        private static boolean swapsSides(int orientation) {
            return orientation >= 5 && orientation <= 8;
        }

        private static TiffImageMetadata exif(String path) throws IOException {
            try {
                ImageMetadata m = Imaging.getMetadata(new File(path));
                // Only JPEG metadata yields EXIF here; other formats and unreadable metadata give
                // null, which callers treat as no EXIF.
                return m instanceof JpegImageMetadata ? ((JpegImageMetadata) m).getExif() : null;
            } catch (ImageReadException e) {
                return null;
            }
        }

        private static int exifOrientation(String path) throws IOException {
            TiffImageMetadata exif = exif(path);
            if (exif == null) {
                // No EXIF, no orientation tag, or an unreadable tag all count as orientation 1,
                // the unrotated case.
                return 1;
            }
            try {
                TiffField f = exif.findField(TiffTagConstants.TIFF_TAG_ORIENTATION);
                return f == null ? 1 : f.getIntValue();
            } catch (ImageReadException e) {
                return 1;
            }
        }

        @Override
        public Map<String, String> readExifAttributes(String path) throws IOException {
            Map<String, String> map = new TreeMap<>();
            TiffImageMetadata exif = exif(path);
            if (exif != null) {
                for (TiffField f : exif.getAllFields()) {
                    // The map is sorted by tag name, and a tag name present in several directories
                    // keeps the value met last.
                    map.put(f.getTagName(), f.getValueDescription());
                }
            }
            return map;
        }

        @Override
        public Object decode(String path, ScaleOptions options, int sampleSize, boolean applyExif) throws IOException {
            // Without applyExif, the EXIF orientation is ignored by passing 1.
            return AndroidDecoder.decode(path, options, sampleSize, applyExif ? exifOrientation(path) : 1);
        }
    }

    /**
     * The Android part, kept apart so that the rest works without the Android classes.
     */
    private static final class AndroidDecoder {

        static Object decode(String path, ScaleOptions options, int sampleSize, int orientation) throws IOException {
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            // A sample size below 1 is treated as 1, meaning every pixel is read.
            o.inSampleSize = Math.max(1, sampleSize);
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(path, o);
            if (bmp == null) {
                throw new IOException("cannot decode " + path);
            }
            // Only orientations 6 and 8 swap sides here, so calculateSize is given the upright
            // size. For example, a stored 4000x3000 image at orientation 6 is sized as 3000x4000.
            boolean swap = orientation == 6 || orientation == 8;
            Dimension size = Dimension.calculateSize(swap ? new Dimension(bmp.getHeight(), bmp.getWidth())
                    : new Dimension(bmp.getWidth(), bmp.getHeight()), options);
            android.graphics.Matrix m = new android.graphics.Matrix();
            // The scale is applied before the rotation, so the target size is mapped back to the
            // stored axes. With swap and a target of 750x1000, x scales by 1000/4000 and y by
            // 750/3000, both 0.25, and the 90 degree turn then yields 750x1000.
            m.postScale((swap ? size.getHeight() : size.getWidth()) / (float) bmp.getWidth(),
                    (swap ? size.getWidth() : size.getHeight()) / (float) bmp.getHeight());
            switch (orientation) {
                case 3:
                    m.postRotate(180);
                    break;
                case 6:
                    m.postRotate(90);
                    break;
                case 8:
                    m.postRotate(270);
                    break;
                default:
                    break;
            }
            // With scale 1 and no turn, the matrix is the identity and the decoded bitmap is
            // returned without a copy.
            if (m.isIdentity()) {
                return bmp;
            }
            // Filtering is turned on for a smoother result when scaling.
            return android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
    }
}
