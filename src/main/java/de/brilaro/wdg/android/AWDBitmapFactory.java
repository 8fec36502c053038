/*
 * Android implementation of WDBitmapFactory that creates, decodes, crops and transforms, scales
 * and encodes bitmaps through android.graphics.Bitmap and returns them wrapped in AWDBitmap. File
 * decoding goes through the decoder from BitmapFactoryFactory, whose result
 * WDYBitmapBuffer.createAndroidBitmap turns into an Android bitmap. Bitmap and matrix arguments
 * are cast to AWDBitmap and AWDMatrix, so they must come from the Android classes.
 * decodeBitmapSize reports the stored image size and can swap it for EXIF orientations that lie on
 * their side.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.gplus.ImageOrientation;
import de.brilaro.wdg.WDBitmap;
import de.brilaro.wdg.WDBitmapFactory;
import de.brilaro.wdg.WDColorspace;
import de.brilaro.wdg.WDMatrix;

import java.io.FileOutputStream;
import java.io.IOException;

public class AWDBitmapFactory implements WDBitmapFactory {

   /**
    * Copies width and height from the gplus Dimension into a new core Dimension.
    */
   public static de.brilaro.core.graphics.Dimension wrapDim(de.brilaro.gplus.Dimension dimension) {
      return new de.brilaro.core.graphics.Dimension(dimension.getWidth(), dimension.getHeight());
   }

   @Override
   public WDBitmap createBitmap(int width, int height, WDColorspace colorspace) {
      // Only PRE_RGBA_8888 is accepted; it is backed by ARGB_8888, which Android stores
      // premultiplied by default.
      if (colorspace != WDColorspace.PRE_RGBA_8888) {
         throw new NotYetImplementedException();
      }
      Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      return new AWDBitmap(bmp);
   }

   @Override
   public de.brilaro.core.graphics.Dimension decodeBitmapSize(String path,
                                                                boolean readExifOrientation) throws IOException {
      // The orientation is read even when readExifOrientation is false, before the size is
      // checked.
      ImageOrientation orientation = ImageOrientation.decodeFromImage(path);
      de.brilaro.gplus.Dimension rawDim = de.brilaro.gplus.Dimension.decodeFromImage(path);
      if (rawDim == null) {
         throw new IOException("not able to decode size from " + path);
      }
      de.brilaro.core.graphics.Dimension dim = wrapDim(rawDim);
      if (!readExifOrientation) {
         return dim;
      }

      // The four listed orientations are turned by a quarter, so width and height trade places;
      // for example, 4000x3000 stored as RightSideTop is reported as 3000x4000.
      switch (orientation) {
         case LeftSideTop:
         case RightSideTop:
         case RightSideBottom:
         case LeftSideBottom:
            // swapped width & height required
            return new de.brilaro.core.graphics.Dimension(dim.getHeight(), dim.getWidth());
         default:
            return dim;
      }
   }

   @Override
   public WDBitmap decode(String absolutePath, boolean applyExif) throws IOException {
      // Uses the same decoding path as the scale-aware decode below, but with fixed scale options.
      Bitmap bmp = WDYBitmapBuffer.createAndroidBitmap(
            de.brilaro.graphics.BitmapFactoryFactory.getFactory().decode(absolutePath, new ScaleOptions(-1, 0.0, 0.0), 1, applyExif));
      return new AWDBitmap(bmp);
   }

   /**
    * Copies the x, y, width, height region of the source through the matrix with
    * Bitmap.createBitmap, which throws IllegalArgumentException if the region lies outside the
    * source.
    */
   @Override
   public WDBitmap createBitmap(WDBitmap src, int x, int y, int width, int height, WDMatrix matrix,
                                WDBitmapFactory.Interpolation interpolation) {
      // TODO interpolation
      Bitmap bmp = Bitmap.createBitmap(((AWDBitmap) src).getDelegate(),
            x, y, width, height, ((AWDMatrix) matrix).getDelegate(), true);
      return new AWDBitmap(bmp);

   }

   private static void checkXYSign(int x, int y) {
      if (x < 0) {
         throw new IllegalArgumentException("x must be >= 0");
      }
      if (y < 0) {
         throw new IllegalArgumentException("y must be >= 0");
      }
   }

   private static void checkWidthHeight(int width, int height) {
      if (width <= 0) {
         throw new IllegalArgumentException("width must be > 0");
      }
      if (height <= 0) {
         throw new IllegalArgumentException("height must be > 0");
      }
   }


   @Override
   public void encode(WDBitmap bitmap, String dstFilePath, WDBitmapFactory.Format format,
                      int quality) throws IOException {


      // The stream is opened before the format switch and closed in the finally block on every
      // path, including the throw for an unsupported format.
      FileOutputStream fos = new FileOutputStream(dstFilePath);
      try {
         switch (format) {
            case JPG:
               ((AWDBitmap) bitmap).getDelegate().compress(Bitmap.CompressFormat.JPEG, quality, fos);
               return;
            case PNG:
               ((AWDBitmap) bitmap).getDelegate().compress(Bitmap.CompressFormat.PNG, quality, fos);
               return;
            default:
               throw new NotYetImplementedException();
         }

      } finally {
         fos.close();
      }

   }

   @Override
   public boolean copyPixel(WDBitmap src, WDBitmap dst) {
      throw new NotYetImplementedException();
   }


   @Override
   public WDBitmap scaleBitmap(WDBitmap src, int dstWidth, int dstHeight, Interpolation interpolation) {
      // Filtering is on only for Bilinear; every other interpolation value gives unfiltered
      // nearest-pixel scaling.
      Bitmap bmp = Bitmap.createScaledBitmap(((AWDBitmap) src).getDelegate(),
            dstWidth, dstHeight, interpolation == Interpolation.Bilinear);
      return new AWDBitmap(bmp);
   }


   @Override
   public WDBitmap createBitmap(WDBitmap src) {
      throw new NotYetImplementedException();
   }

   @Override
   public WDBitmap decode(String absolutePath, boolean applyExif, ScaleOptions scaleOptions,
                          Interpolation interpolation) throws IOException {


      // The scale mode, x and y of the given options are copied into a new ScaleOptions before
      // decoding.
      Bitmap bmp = WDYBitmapBuffer.createAndroidBitmap(
            de.brilaro.graphics.BitmapFactoryFactory.getFactory().decode(absolutePath,
                  new ScaleOptions(scaleOptions.getScaleMode(), scaleOptions.getX(), scaleOptions.getY()), 1, applyExif));


      return new AWDBitmap(bmp);

   }
}
