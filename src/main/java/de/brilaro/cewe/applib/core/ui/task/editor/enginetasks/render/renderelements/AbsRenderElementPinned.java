/*
 * Keeps one prerendered bitmap per render element and draws it onto canvases. doPrepare either
 * takes that bitmap from an optional prepare cache, using the int from getPrepareKey turned into a
 * string, or renders a new one through createPinnedBitmap, createBitmap and the renderPinned hook.
 * It then installs the bitmap in mPinnedBmp and destroys the bitmap it replaces. renderAsOverlay
 * and renderClipped draw mPinnedBmp while it is locked, and doDestroy hands the last bitmap to the
 * destroy executor. Preview results are stored under a separate derived key, which is recorded in
 * mLastPrepareKey so that removeFromPrepareCache can evict it.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.render.model.RObject;

import std.datasource.DSHandle;

public abstract class AbsRenderElementPinned<RObj extends RObject> extends AbsRenderElement<RObj>
{

   /**
    * Bitmap drawn by both render methods. It is null until the first doPrepare and again after
    * doDestroy, and drawing skips a null bitmap.
    */
   protected       IBitmap    mPinnedBmp;
   /**
    * May be null; every use checks for that, and without a cache each prepare renders anew.
    */
   private final   ImageCache mPrepareCache;
   protected final DSHandle mDSHandle;


   public AbsRenderElementPinned(IGraphics iGraphics, ImageCache tileCache, RObj RObj, ImageCache prepareCache, DSHandle dsHandle)
   {
      super(iGraphics, tileCache, RObj, dsHandle);
      mPrepareCache = prepareCache;
      mDSHandle = dsHandle;
   }

   @Override
   protected void renderAsOverlay(ICanvas canvas, float resScale) throws Exception
   {
      IPaint paint = createPaint();
      // An alpha of 120 out of 255 draws the overlay at about half opacity.
      paint.setAlpha(120);
      drawBitmapIntoCanvas(canvas, mPinnedBmp, resScale, paint);
   }


   @Override
   protected void renderClipped(ICanvas canvas, float resScale, int remAnimAlpha) throws Exception
   {
      IPaint paint = null;
      // At full alpha (255) no paint is passed; a lower value such as 128 draws the bitmap through
      // a paint carrying that alpha.
      if (remAnimAlpha < 255)
      {
         paint = createPaint();
         paint.setAlpha(remAnimAlpha);
      }
      drawBitmapIntoCanvas(canvas, mPinnedBmp, resScale, paint);
   }


   private void drawBitmapIntoCanvas(ICanvas canvas, IBitmap bmp, float resScale, IPaint paint) throws Exception
   {
      if (bmp == null)
      {
         return;
      }

      try
      {
         // The destroyed check and the draw both run while the bitmap is locked, and the unlock in
         // finally runs even when drawing throws.
         bmp.lockBitmap();

         if (!bmp.isDestroyed())
         {
            canvas.drawBitmap(bmp, 0, 0, paint);
         }
      }
      finally
      {
         bmp.unlockBitmap();
      }
   }

   private IBitmap createBitmap(IBitmap reuse, ResScalePinned resScalePinned)
   {
      // Target size is the element size times the scale, rounded; for example, width 200 at scale
      // 1.5 gives 300 px.
      final int wPinned = round(getWidth() * resScalePinned.get());
      final int hPinned = round(getHeight() * resScalePinned.get());

      if (reuse != null)
      {
         // A reuse bitmap of another size is destroyed and replaced by a new one; one of matching
         // size is reused and cleared to 0 when the buffer is transparent.
         if (reuse.getWidth() != wPinned || reuse.getHeight() != hPinned)
         {
            reuse.destroy();
            reuse = null;
         }
      }

      if (reuse != null)
      {
         if (isRenderBufferTransparent())
         {
            reuse.eraseColor(0);
         }
         return reuse;
      }
      else
      {
         return mGraphics.createBitmap(wPinned, hPinned);
      }
   }

   protected BitmapRes createPinnedBitmap(ResScalePinned res) throws Exception
   {
      IBitmap prepareBmp = createBitmap(null, res);

      renderPinned(prepareBmp, res.get());

      return BitmapRes.alloc(prepareBmp, null);
   }

   public void removeFromPrepareCache()
   {

      // remove from prepare cache
      if (mLastPrepareKey == null || mPrepareCache == null)
      {
         return;
      }
      // The int key is turned into the string form the cache uses.
      mPrepareCache.removeImage(mLastPrepareKey + "");

   }

   @Override
   public void doPrepare(ResScalePinned resScale, boolean useCache) throws Exception
   {

      // Computed before rendering so that it can be compared with the key taken after rendering.
      final int prepareKey = getPrepareKey(isAnimationRunning(), resScale.get());
      BitmapRes bmpRes = null;
      IBitmap bmp = mPrepareCache != null ? mPrepareCache.getImage(prepareKey + "", null) : null;
      // When the plain key misses, a preview result stored under the derived key is accepted while
      // errors remain.
      if (bmp == null && mPrepareCache != null && isUsingPreview() && stillHasErrors())
      {
         bmp = mPrepareCache.getImage(prepareKey * 997 + "", null);
      }

      // Without the cache, or while an animation runs, a fresh bitmap is always rendered and it is
      // not stored.
      if (!useCache || isAnimationRunning())
      {
         bmpRes = createPinnedBitmap(resScale);
         if (bmpRes.bitmap == null)
         {
            throw new RuntimeException("not able to load to create pinned bitmap", bmpRes.errorsIfAny);
         }
         bmp = bmpRes.bitmap;
      }
      else if (bmp == null)
      {
         bmpRes = createPinnedBitmap(resScale);
         if (bmpRes.bitmap == null)
         {
            throw new RuntimeException("not able to load to create pinned bitmap", bmpRes.errorsIfAny);
         }
         bmp = bmpRes.bitmap;

         final int newPrepareKey = getPrepareKey(isAnimationRunning(), resScale.get());
         // If the key changed during rendering (for example, an animation started), the bitmap is
         // still shown but is not cached under a stale key.
         if (newPrepareKey == prepareKey)
         {

            int cacheKey = newPrepareKey;
            // Preview results go under the derived key, and that key is remembered for
            // removeFromPrepareCache.
            if (isUsingPreview())
            {
               cacheKey = newPrepareKey * 997;
               mLastPrepareKey = cacheKey;
            }

            final IBitmap cacheBmp = bmp;
            if (mPrepareCache != null && cacheBmp != null)
            {
               mPrepareCache.putImage(cacheKey + "", null, null, cacheBmp, isRenderBufferTransparent());
            }
         }
      }
      else
      {
         onDoPreparePinnedInCache();
      }

      if (!isAnimationRunning() && !hasSwapElement())
      {
         // no animation left, so the animation state is reset
         resetAnimations();
      }

      IBitmap oldBmp = mPinnedBmp;

      mPinnedBmp = bmp;
      // The old bitmap is destroyed only when a different instance replaced it, so a bitmap that
      // is installed again stays usable.
      if (oldBmp != null && oldBmp != mPinnedBmp)
      {
         oldBmp.destroy();
      }

      // Errors are thrown only after the new bitmap is installed, so the partial result is still
      // drawn; a UsingPreviewException is not thrown.
      if (bmpRes != null && bmpRes.errorsIfAny != null && !(bmpRes.errorsIfAny instanceof UsingPreviewException))
      {
         if (bmpRes.errorsIfAny instanceof Exception)
         {
            throw (Exception) bmpRes.errorsIfAny;
         }
         else
         {
            throw new Exception(bmpRes.errorsIfAny);
         }
      }
   }

   protected void onDoPreparePinnedInCache() throws Exception
   {

   }

   /**
    * Pairs a rendered bitmap with the error met while producing it, which doPrepare rethrows.
    */
   public static class BitmapRes
   {

      public IBitmap  bitmap;
      public Throwable errorsIfAny;

      public BitmapRes(IBitmap bitmap, Throwable errorsIfAny)
      {
         this.bitmap = bitmap;
         this.errorsIfAny = errorsIfAny;
      }

      static BitmapRes alloc(IBitmap bitmap, Throwable errorsIfAny)
      {
         return new BitmapRes(bitmap, errorsIfAny);
      }

   }

   /**
    * Subclass hook that draws content into the new bitmap; the base draws nothing.
    */
   protected void renderPinned(IBitmap bitmap, float resScalePinned) throws Exception
   {

   }

   @Override
   protected void doDestroy()
   {
      super.doDestroy();
      final IBitmap b = mPinnedBmp;
      // The field is cleared before the asynchronous destroy, so later renders skip the bitmap.
      mPinnedBmp = null;
      getDestroyExecutor().execute(() -> {
         if (b != null)
            b.destroy();
      });

   }

   @Override
   protected boolean isHighResNeededSpecific(ResScaleHighRes resScaleHighRes)
   {
      // Truncating cast: 1000x600 at scale 3 gives a larger side of 3000, so high resolution is
      // needed when the maximum pinned resolution is below 3000.
      int wHighRes = (int) (getWidth() * resScaleHighRes.get());
      int hHighRes = (int) (getHeight() * resScaleHighRes.get());
      return Math.max(wHighRes, hHighRes) > getMaxResPinned().get();
   }

   protected boolean stillHasErrors()
   {
      return false;
   }

   protected boolean isUsingPreview()
   {
      return false;
   }


   /**
    * Marks an error met while producing a preview; doPrepare keeps the result without raising it.
    */
   public static class UsingPreviewException extends Exception
   {
      public UsingPreviewException(Throwable t)
      {
         super(t);
      }

      public UsingPreviewException()
      {
         super();
      }
   }

}
