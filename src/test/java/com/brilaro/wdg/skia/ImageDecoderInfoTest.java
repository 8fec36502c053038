/*
 * Tests image decoding and metadata on images built in memory. A helper renders a small RGB
 * picture with ImageIO in the requested format. Each test then decodes it back through
 * ImageDecoder, ImageBitmap or MetaTags. One test checks that decodeInfo reports exact PNG and
 * JPEG dimensions, one round-trips a bitmap through the WDYR encoder, and one writes an EXIF
 * orientation with Apache Commons Imaging and checks that it survives a tag transfer into another
 * JPEG.
 */
package com.brilaro.wdg.skia;

import static org.junit.Assert.assertEquals;

import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.MetaTags;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import org.junit.Test;

/**
 * Decoding the info of images gives their real size (native stand-in built by stubs/native/build.sh).
 */
public class ImageDecoderInfoTest {

    private static byte[] image(String format, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Sets one pixel to a non-background colour, so the image is not uniform; w and h must
        // each be at least 2, or setRGB throws.
        img.setRGB(1, 1, 0xFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    @Test
    public void pngAndJpegInfoHaveTheirRealSize() throws Exception {
        // Non-square sizes such as 123x45 and 64x200 catch a width and height that have been
        // swapped.
        ImageInfo png = ImageDecoder.decodeInfo(new ByteArrayInputStream(image("png", 123, 45)));
        assertEquals(123, png.getSize().getWidth());
        assertEquals(45, png.getSize().getHeight());

        ImageInfo jpeg = ImageDecoder.decodeInfo(new ByteArrayInputStream(image("jpg", 64, 200)));
        assertEquals(64, jpeg.getSize().getWidth());
        assertEquals(200, jpeg.getSize().getHeight());
    }

    @Test
    public void compressedWdyrDecodesToItsPixels() throws Exception {
        ImageBitmap bmp = ImageBitmap.createBitmap(3, 2);
        bmp.eraseColor(0xFF00FF00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageEncoder.encodeStream(bmp, out, ImageFormat.WDYR, 6);

        ImageBitmap back = ImageDecoder.decodeStream(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(3, back.getWidth());
        assertEquals(2, back.getHeight());
        // Compares the bottom-right pixel (2,1) of the 3x2 bitmap with the source rather than with
        // a fixed value, so the check does not depend on how pixel bytes are ordered.
        assertEquals(bmp.getPixel(2, 1), back.getPixel(2, 1));
    }

    @Test
    public void orientationTransfersFromBigEndianExif() throws Exception {
        // The byte order is set explicitly to big-endian, so the transfer has to read EXIF written
        // in that order.
        TiffOutputSet set = new TiffOutputSet(ByteOrder.BIG_ENDIAN);
        // Orientation value 6, which the last assertion expects to read back as RightSideTop.
        set.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) 6);
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        new ExifRewriter().updateExifMetadataLossless(image("jpg", 8, 4), src, set);
        File dst = File.createTempFile("dst", ".jpg");
        try {
            // The target is a fresh JPEG without that EXIF, so RightSideTop can only come from the
            // transfer.
            Files.write(dst.toPath(), image("jpg", 8, 4));

            // transferTags must report true, meaning the named tag was copied from the stream into
            // the file.
            assertEquals(true, MetaTags.transferTags(new ByteArrayInputStream(src.toByteArray()), dst, "Orientation"));
            try (InputStream in = new FileInputStream(dst)) {
                assertEquals(ImageOrientation.RightSideTop, ImageOrientation.decodeFromStream(in));
            }
        } finally {
            // The temporary file is deleted even when an assertion fails.
            dst.delete();
        }
    }
}
