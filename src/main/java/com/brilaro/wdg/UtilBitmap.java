package com.brilaro.wdg;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.ds.DTImageInfo;
import com.brilaro.wdg.ds.DTTypedExif;
import com.brilaro.wdg.internal.Native;
import com.brilaro.wdg.skia.ImageBitmap;
import com.brilaro.wdg.skia.ImageDecoder;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.lang.NotYetImplementedException;

import io.IOErr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.ExceptionalFunction;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.AccessId;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTPixelUnrotatedDimension;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

/**
 * Shared utility and helper methods.
 */
public class UtilBitmap {
   @SuppressWarnings("checkstyle:JavadocVariable")
   private static final IBitmap sEmpty;
   
   static {
      Native.ensure();
      sEmpty = new IBitmap() {
         @Override
         public void checkDestroyed() {}
         
         public long getAllocationByteCount() {
            return 0;
         }
         
         public long getByteCount() {
            return 0;
         }
         
         public int getDensity() {
            return 0;
         }
         
         public Dimension getDimension() {
            return null;
         }
         
         public IGraphics getGraphics() {
            return null;
         }
         
         public int getHeight() {
            return 0;
         }
         
         public int getPixel(int x, int y) {
            return 0;
         }
         
         public PixelFormat getPixelFormat() {
            return null;
         }
         
         public int getWidth() {
            return 0;
         }
         
         public boolean isDestroyed() {
            return false;
         }
         
         public void lockBitmap() {}
         
         public ByteBuffer lockData() {
            return null;
         }
         
         public void setDensity(int density) {}
         
         public void unlockBitmap() {}
         
         
         public void unlockData() {}
   
         @Override
         public void destroy() {
            
         }

         @Override
         public void eraseColor(int color) {
            
         }
      };
   }
   
   /*
 * utility class, not instantiable
 */
   private UtilBitmap() {}
   
   /**
 * Returns a shared empty bitmap instance, whose methods do nothing and return zero or null values.
 *
 * @return the shared empty bitmap instance
 */
   public static IBitmap empty() {
      return sEmpty;
   }
   
   /**
 * Returns a new Bitmap, whose resolution is this bitmaps resolution scaled by newWidth/oldWidth and newHeight/oldHeight.
 *
 * @param bitmap    the original bitmap
 * @param newWidth  the target width
 * @param newHeight the target height
 * @param filterBmp if true, the bitmap is filtered while scaling
 * @return a new Bitmap, whose resolution is this bitmaps resolution scaled by newWidth/oldWidth and newHeight/oldHeight.
 */
   public static IBitmap createBitmap(IBitmap bitmap, int newWidth, int newHeight, boolean filterBmp) {
      return createBitmap(bitmap.getGraphics(), bitmap, newWidth, newHeight, filterBmp);
   }
   
   /**
 * Returns a new Bitmap, whose resolution is this bitmaps resolution scaled by newWidth/oldWidth and newHeight/oldHeight. The given
 * graphics instance will be used for the resulting bitmap.
 *
 * @param graphics  the graphics to use for the underlying bitmap
 * @param bitmap    the original bitmap
 * @param newWidth  the target width
 * @param newHeight the target height
 * @param filterBmp if true, the bitmap is filtered while scaling
 * @return a new Bitmap, whose resolution is this bitmaps resolution scaled by newWidth/oldWidth and newHeight/oldHeight.
 */
   public static IBitmap createBitmap(IGraphics graphics, IBitmap bitmap, int newWidth, int newHeight,
                                      boolean filterBmp) {
      final IMatrix mtx = bitmap.getGraphics().createMatrix();
      final int width = bitmap.getWidth();
      final int height = bitmap.getHeight();
      // Float division is needed, as integer division would truncate, e.g. 150/100 would give a
      // scale of 1 instead of 1.5. A source width or height of zero gives an infinite or NaN
      // scale.
      final float scaleX = (float)newWidth / (float)width;
      final float scaleY = (float)newHeight / (float)height;
      mtx.setScale(scaleX, scaleY);
   
      IBitmap bm = createBitmap(bitmap, 0, 0, width, height, mtx, filterBmp);
      // The scaled bitmap is always made by the source graphics; when another graphics was asked
      // for, it is copied over and the intermediate bitmap is freed so no native memory is left
      // behind.
      if (bm.getGraphics() != graphics) {
         IBitmap theActualBm = copy(graphics, bm);
         bm.destroy();
         bm = theActualBm;
      }
      return bm;
   }
   
   /**
 * Returns a new bitmap, which contains the given source region of the bitmap transformed by the given matrix. If the region
 * is the whole bitmap and the matrix is null or the identity, a plain copy is returned.
 *
 * @param source_x      left edge of the source region
 * @param source_y      top edge of the source region
 * @param source_width  width of the source region
 * @param source_height height of the source region
 * @param matrix        the transformation to apply, may be null
 * @param filterBmp     filter the bitmap while drawing
 * @return the newly created bitmap
 */
   public static <IBMP extends IBitmap> IBMP createBitmap(IBMP bitmap, int source_x, int source_y, int source_width,
                                                          int source_height, IMatrix matrix, boolean filterBmp) {
      // Only the right and bottom edges are checked here; negative offsets or sizes are not
      // rejected by this method.
      if ((source_x + source_width) > bitmap.getWidth()) {
         throw new IllegalArgumentException("x + width must be <= bitmap.width()");
      }
      if ((source_y + source_height) > bitmap.getHeight()) {
         throw new IllegalArgumentException("y + height must be <= bitmap.height()");
      }
   
      // The whole bitmap with no transform only needs a plain buffer copy, which skips creating a
      // canvas and drawing.
      if (source_x == 0 && source_y == 0 && source_width == bitmap.getWidth() && source_height == bitmap.getHeight() &&
          (matrix == null || matrix.isIdentity())) {
         return (IBMP)copy(bitmap.getGraphics(), bitmap);
      }
   
      @SuppressWarnings("InvalidMember")
      final Rect r = new Rect(source_x, source_y, source_x + source_width, source_y + source_height);
      @SuppressWarnings("InvalidMember")
      final RectF target = new RectF(0f, 0f, source_width, source_height);
      final IBitmap result;
      final ICanvas canvas;
      IPaint paint = null;
      // A non-identity matrix can grow, shrink or rotate the region, so the result size comes from
      // the bounds of the mapped target rectangle rather than from the source size.
      if (matrix != null && !matrix.isIdentity()) {
      
      
      
         RectF deviceR = new RectF();
         matrix.mapRect(deviceR, target);
      
      
         // The mapped bounds are float values and are rounded to whole pixels, e.g. a 100x50
         // region scaled by 1.5 gives a bitmap of 150x75.
         final int neww = Math.round(deviceR.width());
         final int newh = Math.round(deviceR.height());
      
      
         result = bitmap.getGraphics().createBitmap(neww, newh, bitmap.getPixelFormat());
         if (result == null) {
            throw new OutOfMemoryError("android was not able to create a bitmap with " + neww + "*" + newh);
         }
         // The result is cleared to fully transparent, because a rotated or skewed image does not
         // cover its whole bounding box and the corners would otherwise keep whatever the new
         // bitmap held.
         result.eraseColor(0);
      
         canvas = bitmap.getGraphics().createCanvas(result);
         // The mapped bounds can start at negative coordinates, e.g. after a rotation, so the
         // canvas is moved back by their top left corner to keep the image inside the result.
         canvas.translate(-deviceR.left, -deviceR.top);
         canvas.concat(matrix);
      
         paint = bitmap.getGraphics().createPaint();
         paint.setFilterBitmap(filterBmp);
         // Antialiasing is only switched on when rectangles stop being rectangles, i.e. for
         // rotation or skew, where the edges would otherwise be jagged.
         if (!matrix.rectStaysRect()) {
            paint.setAntiAlias(true);
         }
      } else {
   
         result = bitmap.getGraphics().createBitmap(source_width, source_height, bitmap.getPixelFormat());
         if (result == null) {
            throw new OutOfMemoryError("android was not able to create a bitmap with " + source_width + "*" + source_height);
         }
      
         canvas = bitmap.getGraphics().createCanvas(result);
      }
   
      // The density is kept so the new bitmap shows at the same physical size as the source.
      result.setDensity(bitmap.getDensity());
      // The paint stays null when no matrix is used, so a plain unscaled sub region copy is drawn
      // without filtering.
      canvas.drawBitmap(bitmap, r, target, paint);
   
      return (IBMP)result;
   }
   
   
   /**
 * Copies the underlying bitmap buffer from one bitmap to another buffer.
 *
 * @param src the bitmap to read from
 * @param dst the bitmap to write into, at most the smaller buffer capacity is copied
 */
   public static void copy(final IBitmap src, final IBitmap dst) {
      final ByteBuffer srcBuf = src.lockData();
      try {
         final ByteBuffer dstBuf = dst.lockData();
         try {
            // The copy length is the smaller of the two capacities, so a smaller destination gets
            // a cut off copy and a larger one keeps its remaining bytes. Rows and pixel formats
            // are not looked at, so the layouts of both bitmaps must already agree.
            MemoryManager.memcpy(srcBuf, 0L, dstBuf, 0L, Math.min(srcBuf.capacity(), dstBuf.capacity()));
         } finally {
            // The destination is unlocked before the source, the reverse of the locking order, and
            // each unlock sits in its own finally so an error still releases both buffers.
            dst.unlockData();
         }
      } finally {
         src.unlockData();
      }
   }
   
   /**
 * Returns a native bitmap implementation which contains an exact copy of the given instance.
 *
 * @param src the bitmap to copy
 * @return a newly allocated underlying native resource
 */
   public static IBitmap copy(final IBitmap src) {
      final IBitmap dst = src.getGraphics().createBitmap(src.getWidth(), src.getHeight(), src.getPixelFormat());
      copy(src, dst);
      return dst;
   }
   
   /**
 * Returns a native bitmap implementation which contains an exact copy of the given instance.
 * Note that the PixelFormat of the output will be the same as the input.
 *
 * @param gfx the graphics to use for the new bitmap created
 * @param src the bitmap to copy
 * @return a newly allocated underlying native resource
 */
   public static IBitmap copy(final IGraphics gfx, final IBitmap src) {
      final IBitmap dst = gfx.createBitmap(src.getWidth(), src.getHeight(), src.getPixelFormat());
      copy(src, dst);
      return dst;
   }
   
   /**
 * Returns true if, and only if this bitmap contains some pixel, whose color is not of full opacity.
 * This is computationally expensive, because it has to read all pixels.
 */
   public static boolean containsTransparentPixels(IBitmap bmp) {
   
      // Only the bit count is checked, so every 32 bit format is accepted although the native
      // check reads pixels as premultiplied 8888.
      if (bmp.getPixelFormat().getBitsPerPixel() != 32) {
         throw new IllegalArgumentException("can only detect pixels for usual prergba8888");
      }
   
      final ByteBuffer buf = bmp.lockData();
      try {
      
         // The length handed to the native check is in pixels, not bytes: four bytes per pixel,
         // e.g. a 4000 byte buffer is 1000 pixels.
         return nativeContainsTransparentPixelPRE8888(MemoryManager.getAddress(buf), buf.capacity() / 4);
      
      } finally {
         bmp.unlockData();
      }
   }
   
   private static native void nativeBlit8888(ByteBuffer src, ByteBuffer dst, int srcW, int srcH, int dstW, int dstH,
                                             int dstX, int dstY, int srcL, int srcT, int srcR, int srcB);
   
   /**
 * Blits the whole src into dst at the given offset.
 */
   public static void blit(final IBitmap src, final IBitmap dst, int dstX, int dstY) {
      final ByteBuffer srcBuf = src.lockData();
      try {
         final ByteBuffer dstBuf = dst.lockData();
         try {
            // The whole source is used as the region: left and top are zero, right and bottom are
            // the source width and height.
            nativeBlit8888(srcBuf, dstBuf, src.getWidth(), src.getHeight(), dst.getWidth(), dst.getHeight(), dstX, dstY, 0,
                           0, src.getWidth(), src.getHeight());
         } finally {
            dst.unlockData();
         }
      } finally {
         src.unlockData();
      }
   }
   
   /**
 * Blits the src into dst within the source region {@code l,t,r,b}, dstX and dstY determine the offset, where the source region
 * starts.
 * Warning: the arguments are not checked here.
 */
   public static void blit(final IBitmap src, final Rect srcRegion, final IBitmap dst, int dstX, int dstY) {
      final ByteBuffer srcBuf = src.lockData();
      try {
         final ByteBuffer dstBuf = dst.lockData();
         try {
            // The region is handed on as edges, right and bottom, not as width and height.
            nativeBlit8888(srcBuf, dstBuf, src.getWidth(), src.getHeight(), dst.getWidth(), dst.getHeight(), dstX, dstY,
                           srcRegion.left, srcRegion.top, srcRegion.right, srcRegion.bottom);
         } finally {
            dst.unlockData();
         }
      } finally {
         src.unlockData();
      }
   }
   
   /**
 * Fetches the color at some pixel coordinates. The bitmap must be an N32 or PM_RGBA_8888 bitmap, any other
 * pixel format will fail.
 */
   public static int getPixel(final IBitmap bmp, final int x, final int y) {
      if (bmp.getPixelFormat() != PixelFormat.N32 && bmp.getPixelFormat() != PixelFormat.PM_RGBA_8888) {
         throw new NotYetImplementedException("cannot convert to color " + bmp.getPixelFormat());
      }
   
      final ByteBuffer pixels = bmp.lockData();
      try {
         // 4 bytes per pixel
         return SkUtils.SkUnPreMultiply__PMColorToColor(pixels.getInt((y * bmp.getWidth() + x) * 4));
      } finally {
         bmp.unlockData();
      }
   }
   
   /**
 * Calls the bitmaps components destroy method and logs any throwable.
 */
   public static void destroy(IBitmap bmp) {
      // A null bitmap is silently ignored, and an already destroyed one is not destroyed again.
      if(bmp ==null){
         return;
      }
      if (!bmp.isDestroyed()) {
         try {
            bmp.destroy();
         } catch (Throwable t) {
            // Any throwable from destroy, including errors, is only logged, so cleanup code
            // calling this never fails.
            LoggerFactory.getLogger(UtilBitmap.class).warn("failed to destroy " + bmp, t);
         }
      }
   }
   
   /**
 * Converts this bitmap into another pixel format and returns a new underlying native bitmap instance with the converted values.
 *
 * @param fmt the target format to return. Unsupported conversions throw a {@link NotYetImplementedException}.
 */
   public static IBitmap convertPixelFormat(IBitmap bmp, PixelFormat fmt) {
      final IBitmap dst = bmp.getGraphics().createBitmap(bmp.getWidth(), bmp.getHeight(), fmt);
      convertPixelFormat(bmp, dst);
      return dst;
   }
   
   /**
 * Converts the source bitmap to a grayscale with the alpha channel of the source bitmap converted to luma values only in the
 * destination bitmap. The width and height of the two bitmaps must match and the destination bitmap must be {@link PixelFormat#GRAY8}.
 *
 * @param src Source bitmap
 * @param dst Destination bitmap
 */
   public static void extractAlpha(IBitmap src, IBitmap dst) {
      // The bitmaps are locked before their size and format are checked, so these values cannot
      // change while the buffers are read.
      src.lockBitmap();
      try {
         dst.lockBitmap();
         try {
            if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
               throw new IllegalArgumentException("dimensions do not match");
            }
            if (dst.getPixelFormat() != PixelFormat.GRAY8) {
               throw new IllegalArgumentException("dst is not GRAY8");
            }
   
            final ByteBuffer srcBuf = src.lockData();
            try {
               final ByteBuffer dstBuf = dst.lockData();
               try {
                  // The native call gets the pixel count, width times height, not a byte count.
                  nExtractAlpha(srcBuf, dstBuf, src.getWidth() * src.getHeight());
               } finally {
                  dst.unlockData();
               }
            } finally {
               src.unlockData();
            }
         } finally {
            dst.unlockBitmap();
         }
      } finally {
         src.unlockBitmap();
      }
   }
   
   protected static native void nExtractAlpha(ByteBuffer src, ByteBuffer dst, long pixelCount);
   
   /**
 * Returns this bitmap converted to a grayscale bitmap with the alpha channel of the source bitmap converted to luma values.
 */
   public static IBitmap extractAlpha(IBitmap src) {
      final IBitmap dst = src.getGraphics().createBitmap(src.getWidth(), src.getHeight(), PixelFormat.GRAY8);
      extractAlpha(src, dst);
      return dst;
   }
   
   /**
 * Converts this bitmap into another pixel format into the given bitmap. No conversion is done, if the pixel formats are equal.
 * The dimensions of the two bitmaps must match.
 */
   public static void convertPixelFormat(IBitmap src, IBitmap dst) {
   
      if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
         throw new IllegalArgumentException("dimensions do not match");
      }
   
      // Equal formats with equal dimensions have the same layout, so a raw buffer copy is enough.
      if (src.getPixelFormat() == dst.getPixelFormat()) {
         copy(src, dst);
         return;
      }
   
      final ByteBuffer srcBuf = src.lockData();
      try {
         final ByteBuffer dstBuf = dst.lockData();
         try {
         
            final long srcPtr = MemoryManager.getAddress(srcBuf);
            final long dstPtr = MemoryManager.getAddress(dstBuf);
         
            switch (src.getPixelFormat()) {
               case GRAY8:
               case N8:
                  switch (dst.getPixelFormat()) {
                     case PM_RGBA_8888:
                        nativeConvertGrayscaleTo8888(src.getWidth(), src.getHeight(), srcPtr, dstPtr);
                        break;
                     case N32:
                     default:
                        throw new NotYetImplementedException();
                  }
                  break;
               case PM_RGBA_8888:
               case PM_BGRA_8888:
                  switch (dst.getPixelFormat()) {
                     case GRAY8:
                     case N8:
                        nativeConvert8888ToGrayscale(src.getWidth(), src.getHeight(), srcPtr, dstPtr);
                        break;
                     default:
                        // For 8888 sources going to another format, a Skia copy is made and
                        // converted there, then copied into dst; if Skia cannot convert, the
                        // method fails as unsupported.
                        if(src instanceof ImageBitmap){
                           final ImageBitmap tmp = (ImageBitmap) copy(SkiaGraphics.getInstance(), src);
                           try {
                              if (tmp.convertToPixelFormat(dst.getPixelFormat())) {
                                 copy(tmp, dst);
                                 break;
                              }
                           } finally {
                              tmp.destroy();
                           }
                        }
                        throw new NotYetImplementedException();
                  }
                  break;
               default:
                  throw new NotYetImplementedException();
            }
         
         } finally {
            dst.unlockData();
         }
      } finally {
         src.unlockData();
      }
   }
   
   private static native void nativeConvertGrayscaleTo8888(int width, int height, long src, long dst);
   
   private static native void nativeConvert8888ToGrayscale(int width, int height, long src, long dst);
   
   /**
 * Encodes this bitmap into a binary, native encoded stream.
 */
   public static Result<None, EncErr> encodeBitmap(final IBitmap bitmap, OutputStream out, IGraphics.IImageFormat format,
                                                   int quality) {
   
      try {
         // An OutOfMemoryError is reported as its own kind of error; any other throwable that
         // carries an IOException in its trace becomes an Io error, and all others count as an
         // unsupported format.
         bitmap.getGraphics().encodeStream(bitmap, out, format, quality);
      } catch (OutOfMemoryError e) {
         return Result.err(new EncErr(EncErrType.OutOfMemory, e));
      } catch (Throwable e) {
         return Lang.matchTrace(e, Lang.unmatched(o -> onUnmatchedEnxcoding(e)),
                                Lang.is(IOException.class, UtilBitmap::onEncodingIOErr));
      }
      return Result.none();
   }
   
   private static Result<None, EncErr> onUnmatchedEnxcoding(Throwable e) {
      return Result.err(new EncErr(EncErrType.UnsupportedFormat, e));
   }
   
   private static Result<None, EncErr> onEncodingIOErr(IOException e) {
      return Result.err(new EncErr(EncErrType.Io, IOErr.fromException(e)));
   }
   
   /**
 * Encodes this bitmap into a binary, native encoded stream and writes the data into the openOutputStream from the given transaction to
 * the specified path.
 */
   public static Result<None, EncErr> encodeBitmap(IBitmap bitmap, DataSourceTransaction dst, Path path,
                                                   IGraphics.IImageFormat format, int quality) {
   
      final Result<Result<None, EncErr>, DSErr> res = DS.write(dst, path, (ExceptionalFunction<Result<Result<None, EncErr>, DSErr>, OutputStream, IOException>)out -> {
         return Result.ok(UtilBitmap.encodeBitmap(bitmap, out, format, quality));
      }).logErr();
   
      // Only a data source failure is mapped here; an encoding failure from inside the write is in
      // the ok value and is handed back unchanged.
      if (res.hasErr()) {
         return Result.err(new EncErr(EncErrType.DataSource, (Err)res.getErr()));
      }
   
      return res.get();
   
   }
   
   /**
 * Encodes this bitmap into a binary, native encoded stream and writes the data into the given DataSource in a given path.
 */
   public static Result<None, EncErr> encodeBitmap(IBitmap bitmap, DataSource dataSource, Path path,
                                                   IGraphics.IImageFormat format, int quality) {
      final Result<Result<None, EncErr>, DSErr> res = DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default, tx -> {
         return Result.ok(encodeBitmap(bitmap, tx, path, format, quality));
      });
      if (res.hasErr()) {
         return Result.err(new EncErr(EncErrType.DataSource, (Err)res.getErr()));
      }
   
      return res.get();
   }
   
   /**
 * Decodes bitmap from the given stream using default values.
 * This operation is potentially blocking.
 */
   public static Result<IBitmap, DecErr> decodeBitmap(IGraphics g, InputStream in) {
      return decodeBitmap(g, in, new ImageDecoderOptions());
   }
   
   /**
 * Decodes bitmap from the given stream using the given options.
 * This operation is potentially blocking.
 */
   public static Result<IBitmap, DecErr> decodeBitmap(IGraphics g, InputStream in, ImageDecoderOptions opts) {
      try {
         return Result.ok(g.decodeStream(in, opts));
      } catch (OutOfMemoryError e) {
         return Result.err(new DecErr(DecErrType.OutOfMemory, e));
      } catch (Throwable e) {
         // Errors are turned into results instead of thrown, so a caller only has to inspect the
         // returned value.
         return Lang.matchTrace(e, Lang.unmatched(o -> onUnmatchedDecoding(e)),
                                Lang.is(IOException.class, UtilBitmap::onIOErr));
      }
   }
   
   /**
 * Decodes only the image information from the given stream, without actually decoding the image itself.
 */
   public static Result<ImageInfo, DecErr> decodeInfo(IGraphics g, InputStream in) {
      try {
         return Result.ok(ImageDecoder.decodeInfo(in));
      } catch (OutOfMemoryError e) {
         return Result.err(new DecErr(DecErrType.OutOfMemory, e));
      } catch (Throwable e) {
         return Lang.matchTrace(e, Lang.unmatched(o -> onUnmatchedDecoding(e)),
                                Lang.is(IOException.class, UtilBitmap::onIOErr));
      }
   }
   
   private static <T> Result<T, DecErr> onUnmatchedDecoding(Throwable e) {
      return Result.err(new DecErr(DecErrType.UnsupportedFormat, e));
   }
   
   private static <T> Result<T, DecErr> onIOErr(IOException e) {
      return Result.err(new DecErr(DecErrType.DataSource, DSErr.auto(e)));
   }
   
   /**
 * Stores the given rotated dimension in a copy of the given dto and puts it into the VFS cache.
 * If you would also like to change the image info you should directly use {@link #putImageInfoIntoCache(DTO, ImageInfo)}.
 */
   public static Result<DTO, DSErr> putRotatedDimensionIntoCache(DTO oldDTO, int width, int height) {
      final DTO dto = DTOBuilder.define(oldDTO).put(DTPixelRotatedDimension.class,
                                                    new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(width, height))).create();
      return DataSourceCache.putDTO(VFS.getCache(), dto);
   }
   
   /**
 * Reads the dto of the given id from the VFS cache and stores the given rotated dimension in it.
 * If you would also like to change the image info you should directly use {@link #putImageInfoIntoCache(DTO, ImageInfo)}.
 */
   public static Result<DTO, DSErr> putRotatedDimensionIntoCache(Id id, int width, int height) {
      return DataSourceCache
            .getDTO(VFS.getCache(), id)
            .ifOk(oldDTO -> putRotatedDimensionIntoCache(oldDTO, width, height));
   }
   
   /**
 * Caches the rotation and dimension information from the given image info in the VFS cache.
 * Reads the previously stored dto from the cache and then updates the values.
 *
 * @see #putImageInfoIntoCache(DataSource, DTO, ImageInfo)
 */
   public static Result<DTO, DSErr> putImageInfoIntoCache(Id id, ImageInfo info) {
      return putImageInfoIntoCache(VFS.getCache(), id, info);
   }
   
   /**
 * Reads the previously stored dto from the given cache and then updates the values with the given image info,
 * see {@link #putImageInfoIntoCache(DTO, ImageInfo)}.
 */
   public static Result<DTO, DSErr> putImageInfoIntoCache(@Nullable DataSource ds, Id id, ImageInfo info) {
      return DataSourceCache.getDTO(ds, id).ifOk(oldDTO -> putImageInfoIntoCache(oldDTO, info));
   }
   
   /**
 * Updates the given dto with the given image info and puts it into the VFS cache.
 *
 * @see #putImageInfoIntoCache(DataSource, DTO, ImageInfo)
 */
   public static Result<DTO, DSErr> putImageInfoIntoCache(DTO oldDTO, ImageInfo info) {
      return putImageInfoIntoCache(VFS.getCache(), oldDTO, info);
   }
   
   /**
 * Updates the given dto with the image info, the rotated and unrotated dimension and, if present, the EXIF information.
 * The result is put into the given cache. If no cache is given, the updated dto is only returned.
 *
 * @see DTPixelUnrotatedDimension
 * @see DTPixelRotatedDimension
 * @see DTImageInfo
 * @see DTTypedExif
 */
   public static Result<DTO, DSErr> putImageInfoIntoCache(@Nullable DataSource ds, DTO oldDTO, ImageInfo info) {
      final DTOBuilder builder = DTOBuilder.define(oldDTO).put(DTImageInfo.class, new DTImageInfo(info)).put(
            DTPixelRotatedDimension.class, new DTPixelRotatedDimension(
                  new DTPixelRotatedDimension.Dimension(info.getRotatedSize().getWidth(), info.getRotatedSize().getHeight())))
                                            .put(DTPixelUnrotatedDimension.class, new DTPixelUnrotatedDimension(
                                                  new DTPixelRotatedDimension.Dimension(info.getUnrotatedSize().getWidth(),
                                                                info.getUnrotatedSize().getHeight())));
      if (info.getExif() != null) {
         builder.put(DTTypedExif.class, new DTTypedExif(new MetaTags.TypedExif(info.getExif())));
      }
      if (ds == null) {
         return Result.ok(builder.create());
      }
      return DataSourceCache.putDTO(ds, builder.create()).logErr();
   }
   
   /**
 * Updates the DTTypedExif of the given dto and caches it.
 *
 * @param oldDTO old dto without changed exif values
 * @param read   changed read meta data for TypedExif
 */
   public static Result<DTO, DSErr> putExifIntoCache(DTO oldDTO, MetaTags.IExifRead read) {
      final DTO dto = DTOBuilder.define(oldDTO).put(DTTypedExif.class, new DTTypedExif(new MetaTags.TypedExif(read)))
                                .create();
      return DataSourceCache.putDTO(VFS.getCache(), dto);
   }
   
   /**
 * Decodes the image info of an image from the data source of the pool and puts it into the cache of the pool.
 *
 * @param pool underlying pool
 * @param id   image to decode
 * @return the image infos of decoding
 */
   public static Result<ImageInfo, DecErr> decodeInfo(DataSourcePool pool, Id id) {
      final Result<ImageInfo, DSErr> res;
      Optional<DataSource> pooledDataSourceId = pool.getDataSource(id);
      if (!pooledDataSourceId.isPresent()) {
         return Result.err(
               new DecErr(DecErrType.DataSource, new DSErr(DSErr.DSErrType.ResourceNotFound, "no data source for " + id)));
      }
      try {
         res = DS.read(pooledDataSourceId.get(), id,
                       (ExceptionalFunction<Result<ImageInfo, DSErr>, InputStream, IOException>)in -> Result.ok(
                             ImageDecoder.decodeInfo(in)));
         // Putting the info into the pool cache is done only on success and its own result is not
         // checked, so a failed cache write does not fail the decode.
         res.ifOk(r -> putImageInfoIntoCache(pool.getCache().asNullable(), id, r));
         return res.ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      } catch (Throwable t) {
         // Throwables that cannot be mapped to a decode error are thrown again; mapped ones carry
         // the id to show which image failed.
         final @Nullable DecErr err = DecErr.mapThrowable(t);
         if (err == null) {
            throw t;
         }
         err.enrichErr(id);
         return Result.err(err);
      }
   }
   
   /**
 * Decodes the image info of an image in the given pool.
 *
 * @param g     the graphics
 * @param pool  underlying pool
 * @param id    image to decode
 * @param flags not used
 * @return the image infos of decoding
 * @deprecated use the primary access version, see {@link #decodeInfo(IGraphics, AccessId, Id, BitmapLookAndFeel.LoadFlag...)}
 */
   @Deprecated
   public static Result<ImageInfo, DecErr> decodeInfo(IGraphics g, DataSourcePool pool, Id id,
                                                      BitmapLookAndFeel.LoadFlag... flags) {
      // The pool is cast to an AccessId, which fails at run time if the pool does not implement
      // it. The load flags are not handed on.
      return decodeInfo(g, (AccessId)pool, id);
   }
   
   public static Result<ImageInfo, DecErr> decodeInfo(IGraphics g, DataSource ds, Id id, BitmapLookAndFeel.LoadFlag... flags) {
      final Result<ImageInfo, DSErr> res;
      try {
         res = DS.read(ds, id, (ExceptionalFunction<Result<ImageInfo, DSErr>, InputStream, IOException>)in -> Result
               .ok(ImageDecoder.decodeInfo(in)));
         res.ifOk(r -> putImageInfoIntoCache(id, r));
         return res.ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      } catch (Throwable t) {
         final @Nullable DecErr err = DecErr.mapThrowable(t);
         if (err == null) {
            throw t;
         }
         err.enrichErr(id);
         return Result.err(err);
      }
   }
   
   public static Result<ImageInfo, DecErr> decodeInfo(IGraphics g, DataSourceTransaction tx, Id id,
                                                      BitmapLookAndFeel.LoadFlag... flags) {
      final Result<ImageInfo, DSErr> res;
      try {
         res = DS.read(tx, id, (ExceptionalFunction<Result<ImageInfo, DSErr>, InputStream, IOException>)in -> Result
               .ok(ImageDecoder.decodeInfo(in)));
         res.ifOk(r -> putImageInfoIntoCache(id, r));
         return res.ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      } catch (Throwable t) {
         final @Nullable DecErr err = DecErr.mapThrowable(t);
         if (err == null) {
            throw t;
         }
         err.enrichErr(id);
         return Result.err(err);
      }
   }
   
   
   public static Result<ImageInfo, DecErr> decodeInfo(IGraphics g, AccessId access, Id id, BitmapLookAndFeel.LoadFlag... flags) {
      final Result<ImageInfo, DSErr> res;
      try {
         res = access.read(id, (ExceptionalFunction<Result<ImageInfo, DSErr>, InputStream, IOException>)in -> Result
               .ok(ImageDecoder.decodeInfo(in)));
         res.ifOk(r -> putImageInfoIntoCache(id, r));
         return res.ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      } catch (Throwable t) {
         final @Nullable DecErr err = DecErr.mapThrowable(t);
         if (err == null) {
            throw t;
         }
         err.enrichErr(id);
         return Result.err(err);
      }
   
   
   }
   
   public static Result<ImageInfo, DecErr> decodeInfo(IGraphics g, DSHandle handle, Id id, BitmapLookAndFeel.LoadFlag... flags) {
      final Result<ImageInfo, DSErr> res;
      try {
         res = DS.read(handle, id, (ExceptionalFunction<Result<ImageInfo, DSErr>, InputStream, IOException>)in -> Result
               .ok(ImageDecoder.decodeInfo(in)));
         res.ifOk(r -> putImageInfoIntoCache(id, r));
         return res.ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      } catch (Throwable t) {
         final @Nullable DecErr err = DecErr.mapThrowable(t);
         if (err == null) {
            throw t;
         }
         err.enrichErr(id);
         return Result.err(err);
      }
   }
   
   /**
 * Returns the image info from the cached DTImageInfo or, if it is missing, decodes it.
 *
 * @param g            the graphics
 * @param handle       the corresponding datasource for the given id
 * @param id           image to decode
 * @param cache        the cache, normally VFS#getCache()
 * @param useOldCache  should Id always be refreshed from DataSource (true) or should cache be used (false)
 */
   public static Result<ImageInfo, DecErr> getImageInfo(IGraphics g, DSHandle handle, Id id,
                                                        DataSource cache, boolean useOldCache) {
      Result<DTO, DSErr> dto = null;
      // With the refresh flag, the entry is reloaded through the handle into the cache; otherwise
      // the cached entry is read as is.
      if (useOldCache) {
         dto = DataSourceCache.updateId(cache, handle, id);
      } else {
         dto = DataSourceCache.getDTO(cache, id);
      }
      if (dto.hasErr()) {
         // A failed cache read is retried once with a refresh; a failed refresh ends the search
         // with an error, so there is no endless recursion.
         if (useOldCache) {
            return Result.err(DecErr.fromDataSource(dto.getErr()));
         }
         return getImageInfo(g, handle, id, cache, true);
      } else {
         final Result<ImageInfo, ?> res = dto.get().get(DTImageInfo.class);
         if (res.isOk()) {
            return Result.ok(res.get());
         }
         // A cached entry without image info falls back to decoding the image.
         return decodeInfo(g, handle, id);
      }
   }
   
   
   public static Result<ImageInfo, DecErr> getImageInfo(IGraphics g, DataSourcePool pool, Id id, boolean useOldCache) {
      final Iterable<DataSource> dataSources = pool.getDataSources();
      for (final DataSource ds : dataSources) {
         // The pool data source is matched by the id of the image's data source; with no match,
         // ResourceNotFound is returned.
         if (ds.getId().equals(id.getDataSourceId())) {
            
            // A pool without a cache hands on null as the cache.
            return getImageInfo(g, ds, id, pool.getCache().isPresent() ? pool.getCache().get() : null, useOldCache);
         }
      }
      return Result.err(DecErr.fromDataSource(
            new DSErr(DSErr.DSErrType.ResourceNotFound, "Unknwon datasource-id: " + id.getDataSourceId())));
   }
   
   public Result<ImageInfo, DecErr> getImageInfo(IGraphics g, DSHandle handle, Id id) {
      return getImageInfo(g, handle, id, VFS.getCache(), false);
   }
   
   /**
 * Loads the rotated image dimension information from the given dto.
 *
 * @param dto loaded DTO from cache with imageInfo or rotatedDimension or exif information
 */
   @Nullable
   public static Dimension getRotatedDimension(DTO dto) {
      Dimension dimension = null;
      // The sources are tried in order: stored rotated dimension, then EXIF width and height, then
      // the image info; null is returned if none of them has a value.
      DTPixelRotatedDimension.Dimension rotatedSize = dto.get(DTPixelRotatedDimension.class, null);
      if (rotatedSize != null) {
         dimension = new Dimension(rotatedSize.getWidth(), rotatedSize.getHeight());
         return dimension;
      }
      MetaTags.TypedExif typedExif = dto.get(DTTypedExif.class, null);
      if (typedExif != null) {
         Integer width = typedExif.getImageWidth();
         Integer height = typedExif.getImageHeight();
         if (width != null && height != null) {
            dimension = new Dimension(width, height);
            return dimension;
         }
      }
      ImageInfo imageInfo = dto.get(DTImageInfo.class, null);
      if (imageInfo != null) {
         dimension = imageInfo.getRotatedSize();
         return dimension;
      }
      return dimension;
   }
   
   /**
 * Loads the rotated image dimension information from the cache, if not valid, the value is decoded from the image.
 *
 * @param g             the graphics
 * @param handle        the corresponding datasource for the given id
 * @param id            image to decode
 * @param cache         the cache, normally VFS#getCache()
 * @param forceNewCache should Id always be refreshed from DataSource (true) or should cache be used (false)
 */
   public static Result<Dimension, DecErr> getRotatedDimension(IGraphics g, DSHandle handle, Id id,
                                                               DataSource cache, boolean forceNewCache) {
      Result<DTO, DSErr> dto = null;
      if (forceNewCache) {
         dto = DataSourceCache.updateId(cache, handle, id);
      } else {
         dto = DataSourceCache.getDTO(cache, id);
      }
      if (dto.hasErr()) {
         if (forceNewCache) {
            return Result.err(DecErr.fromDataSource(dto.getErr()));
         }
         return getRotatedDimension(g, handle, id, cache, true);
      }
      final DTO d = dto.get();
      final Result<DTPixelRotatedDimension.Dimension, ?> rotatedSize = d
            .get(DTPixelRotatedDimension.class);
      // Here, unlike the DTO only overload, stored zero or negative sizes count as missing and the
      // next source is tried, ending with decoding the image.
      if (rotatedSize.isOk() && rotatedSize.get().getWidth() > 0 && rotatedSize.get().getHeight() > 0) {
         return Result.ok(new Dimension(rotatedSize.get().getWidth(), rotatedSize.get().getHeight()));
      }
      final Result<MetaTags.TypedExif, ?> typedExif = d.get(DTTypedExif.class);
      if (typedExif.isOk()) {
         Integer w = typedExif.get().getImageWidth();
         Integer h = typedExif.get().getImageHeight();
         if (w != null && h != null && w != 0 && h != 0) {
            return Result.ok(new Dimension(w, h));
         }
      }
      final Result<ImageInfo, ?> imageInfo = d.get(DTImageInfo.class);
      if (imageInfo.isOk() && imageInfo.get().getRotatedSize().getWidth() > 0 &&
          imageInfo.get().getRotatedSize().getHeight() > 0) {
         return Result.ok(imageInfo.get().getRotatedSize());
      }
      return decodeInfo(g, handle, id).ifOk(i -> Result.ok(i.getRotatedSize()));
   }
   
   public Result<Dimension, DecErr> getRotatedDimension(IGraphics g, DSHandle handle, Id id) {
      return getRotatedDimension(g, handle, id, VFS.getCache(), false);
   }
   
   /**
 * Decodes a bitmap from the given id.
 *
 * @param g     the graphics used for decoding
 * @param pool  underlying pool
 * @param id    image to decode
 * @param scale the scale used in the decoder options
 */
   public static Result<IBitmap, DecErr> decodeBitmap(final IGraphics g, DataSourcePool pool, Id id, Scale scale) {
      final Optional<DataSource> ds = pool.getDataSource(id.getDataSourceId());
      if (!ds.isPresent()) {
         return Result.err(DecErr
                                 .fromDataSource(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such DataSource: " + id
                                       .getDataSourceId())));
      }
      return DS.read(ds.get(), id, new ExceptionalFunction<Result<IBitmap, DSErr>, InputStream, IOException>() {
         @Override
         public Result<IBitmap, DSErr> apply(InputStream in) throws IOException {
            try {
               final ImageDecoderOptions opts = new ImageDecoderOptions();
               opts.setScale(scale);
               final IBitmap bmp = g.decodeStream(in, opts);
               // Image info filled in by the decoder is cached as a side effect, so later size
               // lookups need not decode again.
               if (opts.getOutImageInfo() != null) {
                  UtilBitmap.putImageInfoIntoCache(id, opts.getOutImageInfo());
               }
               return Result.ok(bmp);
            
            } catch (Throwable t) {
               // Every throwable from decoding, including errors, is turned into a data source
               // error result instead of being thrown.
               return Result.err(DSErr.auto(t));
            }
         }
      }).ifErr(r -> Result.err(DecErr.fromDataSource(r)));
   }
   
   public static Result<IBitmap, DecErr> decodeBitmap(final IGraphics g, AccessId access, Id id, Scale scale) {
      try {
         final ImageDecoderOptions opts = new ImageDecoderOptions();
         opts.setScale(scale);
         return access.read(id, (ExceptionalFunction<Result<IBitmap, DSErr>, InputStream, IOException>)in -> {
            final IBitmap bmp = g.decodeStream(in, opts);
            if (opts.getOutImageInfo() != null) {
               UtilBitmap.putImageInfoIntoCache(id, opts.getOutImageInfo());
            }
            return Result.ok(bmp);
         }).ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      } catch (DecodingException e) {
         return Result.err(DecErr.mapThrowable(e));
      }
   }
   
   public static Result<IBitmap, DecErr> decodeBitmap(final IGraphics g, DataSource ds, Id id, Scale scale) {
      try {
         final ImageDecoderOptions opts = new ImageDecoderOptions();
         opts.setScale(scale);
         return DS.read(ds, id, (ExceptionalFunction<Result<IBitmap, DSErr>, InputStream, IOException>)in -> {
            final IBitmap bmp = g.decodeStream(in, opts);
            if (opts.getOutImageInfo() != null) {
               UtilBitmap.putImageInfoIntoCache(id, opts.getOutImageInfo());
            }
            return Result.ok(bmp);
         }).ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      } catch (DecodingException e) {
         return Result.err(DecErr.mapThrowable(e));
      }
   }
   
   public static Result<IBitmap, DecErr> decodeBitmap(final IGraphics g, DataSourceTransaction tx, Id id,
                                                      Scale scale) {
      try {
         final ImageDecoderOptions opts = new ImageDecoderOptions();
         opts.setScale(scale);
         return DS.read(tx, id, (ExceptionalFunction<Result<IBitmap, DSErr>, InputStream, IOException>)in -> {
            final IBitmap bmp = g.decodeStream(in, opts);
            if (opts.getOutImageInfo() != null) {
               UtilBitmap.putImageInfoIntoCache(id, opts.getOutImageInfo());
            }
            return Result.ok(bmp);
         }).ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      } catch (DecodingException e) {
         return Result.err(DecErr.mapThrowable(e));
      }
   }
   
   
   /**
 * Shuffles the channels of each pixel with the channel order {3, 0, 1, 2}.
 */
   public static void convertRGBA2ARGB(IBitmap src, IBitmap dst) {
      // Each destination channel i takes source channel order[i], e.g. with {3, 0, 1, 2} R,G,B,A
      // becomes A,R,G,B.
      shufflePixels(src, dst, new int[]{3, 0, 1, 2}, new int[4]);
   }
   
   /**
 * Shuffles the channels of each pixel with the channel order {1, 2, 3, 0}.
 */
   public static void convertARGB2RGBA(IBitmap src, IBitmap dst) {
      shufflePixels(src, dst, new int[]{1, 2, 3, 0}, new int[4]);
   }
   
   /**
 * Copy the pixels from src to dst, reordering the channels of each pixel. Both bitmaps must have the same
 * number of pixels.
 *
 * @param src   source bitmap that is copied
 * @param dst   destination bitmap, which should accept the pixels of source
 * @param order channel order, one entry per destination channel
 * @param temp  temporary array with one entry per destination channel
 */
   public static void shufflePixels(final IBitmap src, final IBitmap dst, final int[] order, final int[] temp) {
      src.lockBitmap();
      dst.lockBitmap();
      try {
         final int srcBytes = src.getPixelFormat().getBitsPerPixel() / 8;
         final int dstBytes = dst.getPixelFormat().getBitsPerPixel() / 8;
         // Both the order and the temp array must have one entry per destination byte, e.g. four
         // for a 32 bit format.
         if (order.length != dstBytes || temp.length != dstBytes) {
            throw new IllegalArgumentException("missing values");
         }
         // The pixel counts are compared, not the byte counts, so formats of different size per
         // pixel can be shuffled into each other.
         if (src.getByteCount() / srcBytes != dst.getByteCount() / dstBytes) {
            throw new IllegalArgumentException("different sizes");
         }
         final ByteBuffer srcBuf = src.lockData();
         final ByteBuffer dstBuf = dst.lockData();
      
         shufflePixels((int)(src.getByteCount() / srcBytes), srcBuf, srcBytes, dstBuf, dstBytes, order, temp);
      
         // These unlocks are not in a finally block, so a failure in the native shuffle leaves the
         // data locked while the bitmaps are still unlocked.
         src.unlockData();
         dst.unlockData();
      } finally {
         src.unlockBitmap();
         dst.unlockBitmap();
      }
   }
   
   public static native void shufflePixels(int nPixels, ByteBuffer src, int srcBytesPerPixel,
                                           ByteBuffer dst, int dstBytesPerPixel, int[] channelOrder, int[] tempPixels);
   
   /**
 * See {@link Scale#applicationMatrix(IGraphics, Dimension, EnumSet, Dimension, EnumSet)}.
 * The bitmap is painted with the given gravity into dst area described by a target dimension and
 * gravity on the destination canvas. The given paint is used to paint the bitmap.
 */
   public static void scaleBitmap(final IBitmap bmp, final EnumSet<Gravity> srcGravity, final Scale scale,
                                  final IBitmap dst, final EnumSet<Gravity> dstGravity, final IPaint paint) {
      final ICanvas c = dst.getGraphics().createCanvas(dst);
      final Scale.MatrixAndRect result = scale.applicationMatrix(dst.getGraphics(),
                                                                 bmp.getDimension(),
                                                                 srcGravity,
                                                                 dst.getDimension(),
                                                                 dstGravity);
      // The clip keeps the drawing inside the destination area given by the scale, and the matrix
      // places and sizes the bitmap there.
      c.clipRect(result.rect);
      c.concat(result.matrix);
      c.drawBitmap(bmp, 0, 0, paint);
   }
   
   /**
 * Similar to {@link #scaleBitmap(IBitmap, EnumSet, Scale, IBitmap, EnumSet, IPaint)} but a new instance of the size
 * of the scale is returned, into which the bitmap is painted centered.
 *
 * @param bmp   image
 * @param scale the scale, which also gives the size of the new bitmap
 */
   public static IBitmap scaleBitmapProportionally(final IBitmap bmp,
                                                   final EnumSet<Gravity> dstGravity,
                                                   final Scale scale) {
      // The scale values are truncated to whole pixels, e.g. 99.9 gives 99.
      final IBitmap dst = bmp.getGraphics().createBitmap((int)scale.getX(), (int)scale.getY());
      final IPaint p = bmp.getGraphics().createPaint();
      scaleBitmap(bmp, dstGravity, scale, dst, EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL), p);
      return dst;
   }
   
   /**
 * Returns the rotated bitmap size if the rotation angle is a right angle.
 *
 * @param bmp      the not rotated bitmap, which is the reference size
 * @param rotation one of 0, 90, 180 or 270
 * @return the width and height of the rotated bitmap
 */
   public static Dimension getRotatedSize(IBitmap bmp, int rotation) {
      final int w;
      final int h;
      switch (rotation) {
         case 0:
            w = bmp.getWidth();
            h = bmp.getHeight();
            break;
         case 90:
            w = bmp.getHeight();
            h = bmp.getWidth();
            break;
         case 180:
            w = bmp.getWidth();
            h = bmp.getHeight();
            break;
         case 270:
            w = bmp.getHeight();
            h = bmp.getWidth();
            break;
         default:
            throw new IllegalArgumentException("can only use right angles");
      }
      return new Dimension(w, h);
   }
   
   /**
 * Rotates the bitmap in one of 90 degree steps. The dest bitmap must have the dimensions
 * returned by {@link #getRotatedSize(IBitmap, int)}.
 */
   public static void rotateBitmap(final IBitmap src, final IBitmap dst, int rotation) throws IllegalArgumentException {
      // invert the rotation direction
      rotation = (360 - rotation) % 360;
   
      final Dimension expectedSize = getRotatedSize(src, rotation);
   
      if (dst.getWidth() != expectedSize.getWidth() || dst.getHeight() != expectedSize.getHeight()) {
         throw new IllegalArgumentException("dest-bitmap has wrong dimensions");
      }
   
      final IPaint paint = dst.getGraphics().createPaint();
      paint.setFilterBitmap(true);
      final ICanvas c = dst.getGraphics().createCanvas(dst);
   
      switch (rotation) {
         case 0:
            //nothing to do
            break;
         // After c.rotate(90) the source spans x from minus source height to zero, so shifting
         // right by the source height brings it back into the destination, which is source height
         // wide.
         case 90:
            //shift right by the source height
            c.translate(src.getHeight(), 0);
            break;
         // A 180 degree turn maps the source into the negative quadrant on both axes, so the shift
         // is the whole source size, e.g. 40x30 is shifted by (40, 30).
         case 180:
            //shift by the whole source size
            c.translate(src.getWidth(), src.getHeight());
            break;
         // After c.rotate(270) the source spans y from minus source width to zero, so shifting
         // down by the source width brings it back into the destination, which is source width
         // tall.
         case 270:
            //shift down by the source width
            c.translate(0, src.getWidth());
            break;
         default:
            throw new IllegalArgumentException("can only use right angles");
      }
   
      // The translate must happen before the rotate, because canvas transforms are applied to the
      // drawing in the reverse order of the calls.
      c.rotate(rotation);
      c.drawBitmap(src, 0, 0, paint);
   
   }
   
   /**
 * See {@link #rotateBitmap(IBitmap, IBitmap, int)}. Returns a new bitmap of the size given by
 * {@link #getRotatedSize(IBitmap, int)}. Only right angles are supported.
 */
   public static IBitmap rotateBitmap(IBitmap src, int rotation) {
      // The new bitmap is sized from the unadjusted angle, while rotateBitmap(src, dst, rotation)
      // checks against the adjusted angle; both give the same swap of width and height for every
      // right angle, so the check passes.
      final Dimension dim = getRotatedSize(src, rotation);
      final IBitmap bmp = src.getGraphics().createBitmap(dim.getWidth(), dim.getHeight());
      rotateBitmap(src, bmp, rotation);
      return bmp;
   }
   
   /**
 * Computes the average values of the pixels in the given region.
 *
 * @param bmp the bitmap to analyse, must be a {@link PixelFormat#PM_RGBA_8888} or {@link PixelFormat#PM_BGRA_8888} format
 * @param r   the rectangle to analyse. If null, the whole image is used
 * @param va  this array will receive the values
 */
   public static void getAveragePixelValues(IBitmap bmp, @Nullable Rect r, int[] va) {
      if (bmp.getPixelFormat() != PixelFormat.PM_BGRA_8888 && bmp.getPixelFormat() != PixelFormat.PM_RGBA_8888) {
         throw new NotYetImplementedException("cannot do that");
      }
      // A null region means the whole bitmap.
      if (r == null) {
         r = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
      }
      final ByteBuffer buf = bmp.lockData();
      try {
         n_getAveragePixelValues(buf, bmp.getWidth(), bmp.getHeight(), r.left, r.top, r.right, r.bottom, va);
      } finally {
         bmp.unlockData();
      }
   }
   
   private static native boolean nativeContainsTransparentPixelPRE8888(long ptr, long length);
   
   protected static native void n_getAveragePixelValues(ByteBuffer buf, int imgWidth, int imgHeight, int left, int top,
                                                        int right, int bottom, int[] va);
   
}
