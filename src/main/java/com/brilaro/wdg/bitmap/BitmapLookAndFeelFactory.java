/*
 * Builds BitmapLookAndFeel instances for five fixed layouts (pass-through, scale down to fit, fit
 * onto a filled background, center crop and bottom-center crop) and keeps them in one shared
 * static cache. Each public method first looks in the cache by rasterizer class, graphics
 * instance, width, height and fill color, with -1 in any key part its layout does not use. It
 * builds and stores a new instance only on a miss. Each instance pairs an options object, which
 * holds the Scale and target size, with a rasterizer whose createBitmap turns a decoded origin
 * bitmap into the final one.
 */
package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Panic;

/**
 * For simplifying usage of BitmapLookAndFeel this factory creates well known implementation patterns.
 * <p>
 * Created {@link BitmapLookAndFeel} instances are kept in an internal lookup cache for later use.
 */
public class BitmapLookAndFeelFactory {
   /**
    * Eviction happens only when the size is already above this value, so the cache grows to 51
    * entries; after that each new entry replaces a randomly chosen one.
    */
   private static final int MAX_CACHE_ENTRIES = 50;

   /**
    * Throwing here keeps the class static-only, even against reflective instantiation.
    */
   private BitmapLookAndFeelFactory() {
      throw new InternalError();

   }

   /**
    * No size is involved, so all three numeric key parts are -1 and there is one cached instance
    * per graphics object.
    */
   public static BitmapLookAndFeel<?> rotate(IGraphics graphics) {
      BitmapLookAndFeel<?> lnf = get(LnFRotate.class, graphics, -1, -1, -1);
      if (lnf == null) {
         lnf = new BitmapLookAndFeel<>(graphics, new OptsRotate(Scale.none(), 1, true, true), new LnFRotate());
         add(LnFRotate.class, graphics, -1, -1, -1, lnf);
      }
      return lnf;
   }

   /**
    * Repeated calls with the same graphics and size return the same cached instance; the color key
    * part is -1.
    */
   public static BitmapLookAndFeel<?> fitInside(IGraphics graphics, int width, int height) {
      BitmapLookAndFeel<?> lnf = get(LnFFitInside.class, graphics, width, height, -1);
      if (lnf == null) {
         Scale scaleToFit = Scale.scaleToFitInside(width, height);
         final OptsFitInside opts = new OptsFitInside(scaleToFit, 1, true, true, width, height);
         lnf = new BitmapLookAndFeel<>(graphics, opts, new LnFFitInside());
         add(LnFFitInside.class, graphics, width, height, -1, lnf);
      }
      return lnf;
   }

   @SuppressWarnings("unchecked")
   public static BitmapLookAndFeel fitInsideFill(IGraphics graphics, int width, int height, int fillColor) {
      BitmapLookAndFeel lnf = get(LnFFitInsideFill.class, graphics, width, height, fillColor);
      if (lnf == null) {
         Scale scaleToFit = Scale.scaleToFitInside(width, height);
         final OptsFitInsideFill opts = new OptsFitInsideFill(scaleToFit, 1, true, true, width, height, fillColor);
         lnf = new BitmapLookAndFeel<>(graphics, opts, new LnFFitInsideFill());
         add(LnFFitInsideFill.class, graphics, width, height, fillColor, lnf);
      }
      return lnf;
   }

   @SuppressWarnings("unchecked")
   public static BitmapLookAndFeel cropCenter(IGraphics graphics, int width, int height) {
      BitmapLookAndFeel lnf = get(LnFCropCenter.class, graphics, width, height, -1);
      if (lnf == null) {
         final OptsCropCenter opts = new OptsCropCenter(1, true, true, width, height);
         lnf = new BitmapLookAndFeel<>(graphics, opts, new LnFCropCenter());
         add(LnFCropCenter.class, graphics, width, height, -1, lnf);
      }
      return lnf;
   }

   @SuppressWarnings("unchecked")
   public static BitmapLookAndFeel cropCenterBottom(IGraphics graphics, int width, int height) {
      BitmapLookAndFeel lnf = get(LnFCropCenterBottom.class, graphics, width, height, -1);
      if (lnf == null) {
         final OptsCropCenter opts = new OptsCropCenter(1, true, true, width, height);
         lnf = new BitmapLookAndFeel<>(graphics, opts, new LnFCropCenterBottom());
         add(LnFCropCenterBottom.class, graphics, width, height, -1, lnf);
      }
      return lnf;
   }


   // --------------------------------------------------
   // Implementation

   private static class CachedLnF {
      /**
       * One cache entry: the lookup key parts and the instance built for them.
       */
      private final int mColor;
      private final Class<?> mType;
      private final IGraphics mGraphics;
      private final int mWidth;
      private final int mHeight;
      private final BitmapLookAndFeel<?> mLnF;

      public CachedLnF(Class<?> type, IGraphics graphics, int width, int height, int color, BitmapLookAndFeel<?> lnf) {
         mColor = color;
         mType = type;
         mGraphics = graphics;
         mWidth = width;
         mHeight = height;
         mLnF = lnf;
      }
   }

   private final static List<CachedLnF> sLnfCache = new ArrayList<>();

   /**
    * Linear scan that returns the first entry whose class and graphics are the same objects by
    * identity and whose three ints are equal, or null.
    */
   private static BitmapLookAndFeel<?> get(Class<?> type, IGraphics graphics, int width, int height, int color) {
      synchronized (sLnfCache) {
         final int len = sLnfCache.size();
         for (int i = 0; i < len; i++) {
            CachedLnF lnf = sLnfCache.get(i);
            if (lnf.mType == type
                  && lnf.mGraphics == graphics
                  && lnf.mWidth == width
                  && lnf.mHeight == height
                  && lnf.mColor == color) {
               return lnf.mLnF;
            }
         }
         return null;
      }
   }

   /**
    * Checks again under the lock, so when two callers build the same look-and-feel at once only
    * the first is stored; the second caller still returns its own uncached instance.
    */
   private static void add(Class<?> type, IGraphics graphics, int width, int height, int color, BitmapLookAndFeel<?> lnf) {
      synchronized (sLnfCache) {
         if (get(type, graphics, width, height, color) == null) {
            // keep cache small
            if (sLnfCache.size() > MAX_CACHE_ENTRIES) {
               // Math.random() is below 1, so the index always falls within 0..size-1.
               sLnfCache.remove((int) (Math.random() * sLnfCache.size()));
            }

            CachedLnF cachedLnF = new CachedLnF(type, graphics, width, height, color, lnf);
            sLnfCache.add(cachedLnF);
         }
      }
   }

   private static class OptsRotate extends AbsLookAndFeelOptions {

      public OptsRotate(Scale scale, int versionCode, boolean isPreferPreRotate, boolean isPreferQuality) {
         super(scale, versionCode, isPreferPreRotate, isPreferQuality);
      }
   }

   /**
    * Returns the origin bitmap itself, unchanged.
    */
   private static class LnFRotate implements BitmapLookAndFeel.BitmapRasterizer<OptsRotate> {

      @Override
      public IBitmap createBitmap(OptsRotate opts, IBitmap origin) throws OutOfMemoryError {
         return origin;
      }
   }

   private static class OptsCropCenter extends AbsLookAndFeelOptions {
      private final int mWidth;
      private final int mHeight;

      public OptsCropCenter(int versionCode, boolean isPreferPreRotate, boolean isPreferQuality, int width, int height) {
         // The Scale is derived from the target size here, so callers pass only width and height;
         // both crop rasterizers later ask this Scale for the source rectangle.
         super(Scale.scaleToFitOutside(width, height), versionCode, isPreferPreRotate, isPreferQuality);
         mWidth = width;
         mHeight = height;
      }


      public int getHeight() {
         return mHeight;
      }

      public int getWidth() {
         return mWidth;
      }
   }

   /**
    * Works like LnFCropCenter, except that the source rectangle is computed with
    * Gravity.CENTER_BOTTOM instead of Gravity.CENTER.
    */
   private static class LnFCropCenterBottom implements BitmapLookAndFeel.BitmapRasterizer<OptsCropCenter> {

      @Override
      public IBitmap createBitmap(OptsCropCenter opts, IBitmap origin) throws OutOfMemoryError {
         int width = opts.getWidth();
         int height = opts.getHeight();

         // support M_A_X_I_N_T like cropCenter.
         if (width == Integer.MAX_VALUE) {
            // An open width is derived from the target height and the origin's aspect ratio:
            // height 100 with a 400x200 origin gives width 200. The height is checked only when
            // the width is not open, so only one side can be derived.
            width = (int) ((float) opts.getHeight() * origin.getWidth() / origin.getHeight());
         } else if (height == Integer.MAX_VALUE) {
            height = (int) ((float) opts.getWidth() * origin.getHeight() / origin.getWidth());
         }

         final IGraphics graphics = origin.getGraphics();
         final IBitmap bitmap = graphics.createBitmap(width, height);
         ICanvas canvas = graphics.createCanvas(bitmap);


         Rect src = new Rect();
         // The Scale chooses which part of the origin is drawn, and the destination is always the
         // whole new bitmap, so that part is stretched to exactly width x height.
         opts.getScale().calculateSrcRect(new Dimension(origin.getWidth(), origin.getHeight()), Gravity.CENTER_BOTTOM(), src);
         Rect dst = new Rect(0, 0, width, height);

         IPaint paint = graphics.createPaint();
         paint.setFilterBitmap(true);

         canvas.drawBitmap(origin, src, dst, paint);
         // The canvas and paint are released right after drawing; the origin is left to the caller
         // and only the new bitmap is returned.
         canvas.destroy();
         paint.destroy();

         return bitmap;
      }
   }

   private static class LnFCropCenter implements BitmapLookAndFeel.BitmapRasterizer<OptsCropCenter> {

      @Override
      public IBitmap createBitmap(OptsCropCenter opts, IBitmap origin) throws OutOfMemoryError {
         int width = opts.getWidth();
         int height = opts.getHeight();

         // support M_A_X_I_N_T to set only the height or width and maintain aspect ratio
         if (width == Integer.MAX_VALUE) {
            // Example: open width, height 100 and a 300x600 origin give width 50; an open height
            // is derived from the width the same way.
            width = (int) ((float) opts.getHeight() * origin.getWidth() / origin.getHeight());
         } else if (height == Integer.MAX_VALUE) {
            height = (int) ((float) opts.getWidth() * origin.getHeight() / origin.getWidth());
         }

         final IGraphics graphics = origin.getGraphics();
         final IBitmap bitmap = graphics.createBitmap(width, height);
         ICanvas canvas = graphics.createCanvas(bitmap);

         Rect src = new Rect();
         opts.getScale().calculateSrcRect(new Dimension(origin.getWidth(), origin.getHeight()), Gravity.CENTER(), src);
         Rect dst = new Rect(0, 0, width, height);

         IPaint paint = graphics.createPaint();
         // Filtering is always on here, while LnFFitInsideFill follows isPreferQuality.
         paint.setFilterBitmap(true);

         canvas.drawBitmap(origin, src, dst, paint);
         canvas.destroy();
         paint.destroy();

         return bitmap;
      }
   }


   private static class OptsFitInsideFill extends AbsLookAndFeelOptions {
      private final int mColor;
      private final int mWidth;
      private final int mHeight;

      public OptsFitInsideFill(Scale scale, int versionCode, boolean isPreferPreRotate, boolean isPreferQuality, int width, int height, int fillColor) {
         super(scale, versionCode, isPreferPreRotate, isPreferQuality);
         mColor = fillColor;
         mWidth = width;
         mHeight = height;
      }

      public int getHeight() {
         return mHeight;
      }

      public int getWidth() {
         return mWidth;
      }

      public int getColor() {
         return mColor;
      }
   }

   private static class LnFFitInsideFill implements BitmapLookAndFeel.BitmapRasterizer<OptsFitInsideFill> {

      @Override
      public IBitmap createBitmap(OptsFitInsideFill opts, IBitmap origin) throws OutOfMemoryError {
         IGraphics g = origin.getGraphics();
         int maxWidth = opts.getWidth();
         int maxHeight = opts.getHeight();

         // support M_A_X_I_N_T to set only the height or width and maintain aspect ratio
         if (maxWidth == Integer.MAX_VALUE) {
            maxWidth = (int) ((float) opts.getHeight() * origin.getWidth() / origin.getHeight());
         } else if (maxHeight == Integer.MAX_VALUE) {
            maxHeight = (int) ((float) opts.getWidth() * origin.getHeight() / origin.getWidth());
         }


         // The bitmap has the full target size and is first erased to the fill color, so any area
         // the scaled image does not cover keeps that color.
         IBitmap result = g.createBitmap(maxWidth, maxHeight);
         result.eraseColor(opts.getColor());
         ICanvas canvas = g.createCanvas(result);

         // The smaller ratio keeps the whole image inside and may also enlarge it: a 100x100
         // target with a 400x200 origin gives factor 0.25 and a 100x50 image drawn at
         // (0,25)-(100,75); a 50x25 origin gives factor 2 and the same rectangle.
         float factor = Math.min((float) maxWidth / origin.getWidth(), (float) maxHeight / origin.getHeight());
         int scaledWidth = (int) (origin.getWidth() * factor);
         int scaledHeight = (int) (origin.getHeight() * factor);

         Rect srcRect = new Rect(0, 0, origin.getWidth(), origin.getHeight());
         // Each side is centered from halves rounded down, so an odd scaled size covers one pixel
         // less: 51 wide gives 25 + 25.
         Rect dstRect = new Rect(maxWidth / 2 - scaledWidth / 2, maxHeight / 2 - scaledHeight / 2, maxWidth / 2 + scaledWidth / 2, maxHeight / 2 + scaledHeight / 2);

         IPaint paint = g.createPaint();
         // Filtering follows the options; fitInsideFill always creates them with quality set to
         // true.
         paint.setFilterBitmap(opts.isPreferQuality());

         canvas.drawBitmap(origin, srcRect, dstRect, paint);
         canvas.destroy();
         paint.destroy();
         return result;
      }
   }

   private static class OptsFitInside extends AbsLookAndFeelOptions {
      private final int mHeight;
      private final int mWidth;

      public OptsFitInside(Scale scale, int versionCode, boolean isPreferPreRotate, boolean isPreferQuality, int width, int height) {
         super(scale, versionCode, isPreferPreRotate, isPreferQuality);
         mHeight = height;
         mWidth = width;
      }

      public int getHeight() {
         return mHeight;
      }

      public int getWidth() {
         return mWidth;
      }
   }

   private static class LnFFitInside implements BitmapLookAndFeel.BitmapRasterizer<OptsFitInside> {

      @Override
      public IBitmap createBitmap(OptsFitInside opts, IBitmap origin) throws OutOfMemoryError {
         // Only scales down, never up. Width is checked first. If the width already fits, the
         // height is checked next. An image that is too wide is scaled to the target width only
         // when width is the limiting side; otherwise it is scaled to the target height.
         if (origin.getWidth() > opts.getWidth()
               && (long) origin.getWidth() * opts.getHeight() >= (long) origin.getHeight() * opts.getWidth()) {
            // Example: a 100x100 target with a 400x200 origin passes the test (400*100 >=
            // 200*100), so factor 0.25 gives 100x50. A 200x400 origin fails it and takes the
            // height branch, giving 50x100. The long products keep the ratio test from overflowing
            // int for large sizes.
            float factor = opts.getWidth() / (float) (origin.getWidth());
            int height = (int) (origin.getHeight() * factor);
            return UtilBitmap.createBitmap(origin, opts.getWidth(), height, true);
         } else if (origin.getHeight() > opts.getHeight()) {
            float factor = opts.getHeight() / (float) (origin.getHeight());
            // The width is truncated: a 50x300 origin in a 100x100 box gives factor 1/3 and width
            // 16.
            int width = (int) (origin.getWidth() * factor);
            return UtilBitmap.createBitmap(origin, width, opts.getHeight(), true);
         }

         // An origin already inside the box is returned as the same instance, not as a copy.
         return origin;
      }
   }

   /**
    * Common base for every options class here; its values and the subclasses' public getters are
    * what toString reports.
    */
   abstract static class AbsLookAndFeelOptions implements BitmapLookAndFeel.LookAndFeelOptions {
      private final boolean mPreferPreRotate;
      private final boolean mPreferQuality;
      private final Scale mScale;
      private final int mVersion;
      private String mCachedDescriptor;

      public AbsLookAndFeelOptions(Scale scale, int versionCode, boolean isPreferPreRotate, boolean isPreferQuality) {
         mPreferPreRotate = isPreferPreRotate;
         mPreferQuality = isPreferQuality;
         mScale = scale;
         mVersion = versionCode;
      }

      @Override
      public final boolean isPreferPreRotate() {
         return mPreferPreRotate;
      }

      @Override
      public final boolean isPreferQuality() {
         return mPreferQuality;
      }

      @Override
      public Scale getScale() {
         return mScale;
      }

      @Override
      public int getVersion() {
         return mVersion;
      }

      @Override
      public String toString() {
         // Builds "ClassName[name=value,...]" by invoking, on this object and in name order, each
         // public method without type parameters whose name starts with get or is. Inherited
         // public getters such as getClass are included, and a reflective access or invocation
         // failure is rethrown as a Panic.
         final StringBuilder buf = new StringBuilder();
         buf.append(getClass().getName()).append("[");
         Method[] methods = getClass().getMethods();
         Arrays.sort(methods, (o1, o2) -> o1.getName().compareTo(o2.getName()));
         for (Method m : methods) {
            if (m.getTypeParameters().length > 0) {
               continue;
            }

            if (m.getName().startsWith("get") || m.getName().startsWith("is")) {
               try {
                  Object value = m.invoke(this);
                  buf.append(m.getName()).append("=").append(value).append(",");
               } catch (IllegalAccessException e) {
                  throw new Panic(e);
               } catch (InvocationTargetException e) {
                  throw new Panic(e);
               }
            }
         }
         buf.append("]");

         return buf.toString();

      }

   }
}
