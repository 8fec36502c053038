/*
 * Stores bitmaps in a named key-value store. Each cache key holds one entry with compressed image
 * variants named "WxH", a "dims" list of the stored sizes and an optional "lastModified" stamp
 * taken from the origin. Every public method first claims the key through lockKey, runs checkInit,
 * opens a session, and closes the session and unlocks the key in finally blocks. Reads reject
 * entries whose stamp differs from the origin. They then take the exact size or, when allowed, the
 * nearest stored size, which is decoded and scaled through Skia.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.BitmapPoolFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTLastMod;

public class ImageCacheKVStoreAndroid implements ImageCache
{
   private static final  boolean                 DEBUG                 = false;
   /**
    * Timeout in milliseconds for each single wait; the loop checks again afterwards, so a waiter
    * can block longer than this in total.
    */
   private static final  int                     LOCK_TIMEOUT          = 30000;
   // stored content with another version is dropped in checkInit()
   private static final  int                     STORE_CONTENT_VERSION = 3;
   /**
    * Quality from 0 to 100 for JPEG; Android ignores it for lossless PNG.
    */
   private               int                     mCompressQuality      = 90;
   /**
    * Keys currently held by a thread, guarded by this set's own monitor; exclusion holds only
    * among callers of the same instance.
    */
   private final         TreeSet<String>         lockedKeys            = new TreeSet<>();
   /**
    * Store name passed to every session this class opens.
    */
   private final         String                  mAlias;

   public ImageCacheKVStoreAndroid(String alias)
   {
      mAlias = alias;
   }

   @Override
   public void putImage(String key, Dimension bestFit, DTO origin, IBitmap bmp, boolean isTransparent)
   {
      try
      {
         String imageKey = "";
         lockKey(key);
         checkInit();
         Session session = SessionManager.createSession(mAlias);
         Result result = null;
         try
         {
            // Transparent images use PNG to keep alpha; opaque ones use JPEG, which is smaller.
            final Bitmap.CompressFormat format = isTransparent ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat
                  .JPEG;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap bitmap = AndroidBitmap.createAndroidBitmap(bmp).getDelegate();
            bitmap.compress(format, mCompressQuality, out);
            Entry entry = new Entry();
            // With a size, the stored dims list is copied before a size is appended, so the list
            // read from the store is not changed. Putting 300x200 twice lists that size twice, and
            // the variant is named "300x200".
            if (bestFit != null)
            {
               ArrayList<Dimension> oldDims = null;
               result = session.get(key);
               if (result != null)
               {
                  oldDims = (ArrayList<Dimension>) result.getObject("dims");
                  if (oldDims != null)
                  {
                     oldDims = new ArrayList<>(oldDims);
                  }
               }
               if (oldDims == null)
               {
                  oldDims = new ArrayList<>();
               }
               oldDims.add(bestFit);
               entry.setObject("dims", oldDims);
               imageKey = bestFit.getWidth() + "x" + bestFit.getHeight();
            }

            if (origin != null)
            {
               // The origin timestamp is stored so that later reads with an origin can reject
               // stale entries.
               entry.setLong("lastModified", origin.get(DTLastMod.class).get());
            }
            // The stream wraps the output's backing buffer directly and is limited to getSize()
            // bytes, because the buffer may be longer than the data.
            entry.setBinaryStream(imageKey, new ByteArrayInputStream(out.getBackingBuffer(), 0, out.getSize()));

            // An existing entry is only read when a size was given; in that case it is merged, so
            // its other size variants are kept.
            if (result != null)
            {
               session.merge(key, entry);
            }
            else
            {
               session.put(key, entry);
            }
         }
         finally
         {
            session.close();
         }
      }
      finally
      {
         unlockKey(key);
      }
   }

   /**
    * Sum of width and height differences, positive only when the candidate is at least as large on
    * both sides. 400x300 against 300x200 gives 200; 250x300 against 300x200 gives -(50+100) =
    * -150.
    */
   private int dist(Dimension dim, Dimension bestFit)
   {
      int dw = dim.getWidth() - bestFit.getWidth();
      int dh = dim.getHeight() - bestFit.getHeight();
      int sgn = dw >= 0 && dh >= 0 ? 1 : -1;
      return (Math.abs(dw) + Math.abs(dh)) * sgn;
   }

   /**
    * Prefers the smallest stored size covering bestFit on both sides; with none, takes the
    * negative-distance size closest to it. For sizes 400x300 and 250x300 against 300x200 it
    * returns 400x300, and for an empty list it returns null.
    */
   private Dimension getBestDim(ArrayList<Dimension> dims, Dimension bestFit)
   {

      Dimension greater = null;
      Dimension smaller = null;

      float w1 = Float.MAX_VALUE; //w1 keeps the smallest non-negative distance
      float w2 = -Float.MAX_VALUE; //w2 keeps the largest negative distance

      for (int j = 0; j < dims.size(); j++)
      {
         Dimension candidate = dims.get(j);
         int dist = dist(candidate, bestFit);
         if (dist < 0)
         {
            if (dist > w2)
            {
               w2 = dist;
               greater = candidate;
            }
         }
         else
         {
            if (dist < w1)
            {
               w1 = dist;
               smaller = candidate;
            }
         }
      }
      if (smaller != null)
      {
         return smaller;
      }
      return greater;
   }

   @Override
   public IBitmap getImage(String key, DTO origin)
   {

      // No size and no resizing, so the variant stored without a size is read.
      return getImage(key, null, false, origin);
   }

   @Override
   public IBitmap getImage(String key, Dimension bestFit, boolean allowUpOrDownSizeToFit, DTO origin)
   {
      try
      {
         lockKey(key);
         checkInit();
         try
         {
            Session session = SessionManager.createSession(mAlias);
            try
            {
               Result result = session.get(key);
               if (result != null)
               {
                  if (origin != null)
                  {
                     // A stored timestamp that differs from the origin's is treated as a miss.
                     Long storedDate = result.getLong("lastModified");
                     if (storedDate != origin.get(DTLastMod.class).get().longValue())
                     {
                        return null;
                     }
                  }
                  String imageKey = "";
                  boolean resizeRequired = false;
                  if (bestFit != null)
                  {
                     ArrayList<Dimension> dims = (ArrayList<Dimension>) result.getObject("dims");
                     boolean exactBestFitFound = false;
                     // A missing dims list is iterated as an empty one.
                     for (Dimension d : dims != null ? dims : new ArrayList<Dimension>())
                     {
                        if (d.equals(bestFit))
                        {
                           exactBestFitFound = true;
                        }
                     }
                     // With resizing allowed, an exact match is read as is; otherwise the nearest
                     // stored size is chosen and later scaled to fit inside bestFit.
                     if (allowUpOrDownSizeToFit)
                     {
                        if (exactBestFitFound)
                        {
                           imageKey = bestFit.getWidth() + "x" + bestFit.getHeight();
                        }
                        else
                        {
                           resizeRequired = true;
                           Dimension best = dims != null ? getBestDim(dims, bestFit) : null;
                           imageKey = best != null ? best.getWidth() + "x" + best.getHeight() : "";
                        }
                     }
                     else if (dims != null)
                     {
                        if (exactBestFitFound)
                        {
                           // the key remains and we search for a cached item now
                           imageKey = bestFit.getWidth() + "x" + bestFit.getHeight();
                        }
                        else
                        {
                           // no variant with exactly this size is cached
                           return null;
                        }
                     }
                  }
                  if (resizeRequired && allowUpOrDownSizeToFit)
                  {
                     ImageDecoderOptions opts = new ImageDecoderOptions();
                     opts.setScale(Scale.scaleToFitInside(bestFit));
                     // Skia decodes and scales the image to fit inside bestFit. The result is
                     // copied into an Android graphics bitmap, and the Skia bitmap is then
                     // destroyed.
                     IBitmap bmp = SkiaGraphics.getInstance().decodeStream(result.getBinaryStream(imageKey), opts);
                     AndroidGraphics androidGraphics = AndroidGraphics.getInstance();
                     IBitmap scaled = UtilBitmap.copy(androidGraphics, bmp);
                     bmp.destroy();
                     return scaled;
                  }
                  else
                  {
                     // Decodes at the stored size without density scaling into a mutable bitmap.
                     // With a size, a pooled bitmap of that size is offered as inBitmap for reuse.
                     BitmapFactory.Options options = new BitmapFactory.Options();
                     options.inScaled = false;
                     options.inSampleSize = 1;
                     options.inMutable = true;
                     if (bestFit != null)
                     {
                        options.inBitmap = BitmapPoolFactory.getDefaultPool().borrowBitmap(bestFit.getWidth(), bestFit
                              .getHeight(), Bitmap.Config.ARGB_8888);
                     }
                     Bitmap bmp;
                     try
                     {
                        bmp = BitmapFactory.decodeStream(result.getBinaryStream(imageKey), null, options);
                     }
                     catch (Throwable e)
                     {
                        // a failed decode is treated as a cache miss
                        bmp = null;
                     }
                     if (bmp != null)
                     {
                        // Alpha is enabled whatever the stored format was.
                        bmp.setHasAlpha(true);
                        IBitmap androidBmp = AndroidBitmap.wrap(bmp);
                        return androidBmp;
                     }
                  }
               }
            }
            finally
            {
               session.close();
            }
         }
         catch (KVCException e)
         {
            // Store errors are logged and give null; other exceptions propagate after the key is
            // unlocked.
            LoggerFactory.getLogger(getClass()).warn("failed to decode cached image", e);
         }
      }
      finally
      {
         unlockKey(key);
      }
      return null;
   }

   @Override
   public boolean removeImage(String key)
   {

      try
      {
         lockKey(key);
         checkInit();
         try
         {
            Session session = SessionManager.createSession(mAlias);
            try
            {
               // Returns true only when an entry existed and was removed.
               Result result = session.get(key);
               if (result != null)
               {
                  session.remove(key);
                  return true;
               }
            }
            finally
            {
               session.close();
            }
         }
         catch (KVCException e)
         {
            LoggerFactory.getLogger(getClass()).warn("failed to decode cached image", e);
         }
      }
      finally
      {
         unlockKey(key);
      }
      return false;
   }


   @Override
   public boolean hasImage(String key, DTO origin)
   {

      return hasImage(key, null, false, origin);
   }

   @Override
   public boolean hasImage(String key, Dimension bestFit, boolean allowUpOrDownSizeToFit, DTO origin)
   {

      try
      {
         lockKey(key);
         checkInit();
         try
         {
            Session session = SessionManager.createSession(mAlias);
            try
            {
               Result result = session.get(key);
               if (result != null)
               {
                  if (origin != null)
                  {
                     Long storedDate = result.getLong("lastModified");
                     if (storedDate != origin.get(DTLastMod.class).get().longValue())
                     {
                        return false;
                     }
                  }
                  // Checks only presence, the timestamp and, when resizing is not allowed, an
                  // exact size; with resizing allowed any valid entry counts, and nothing is
                  // decoded.
                  if (bestFit != null && !allowUpOrDownSizeToFit)
                  {
                     ArrayList<Dimension> dims = (ArrayList<Dimension>) result.getObject("dims");
                     boolean exactBestFitFound = false;
                     for (Dimension d : dims != null ? dims : new ArrayList<Dimension>())
                     {
                        if (d.equals(bestFit))
                        {
                           exactBestFitFound = true;
                        }
                     }
                     if (!exactBestFitFound)
                     {
                        return false;
                     }
                  }
                  return true;
               }
            }
            finally
            {
               session.close();
            }
         }
         catch (KVCException e)
         {
            LoggerFactory.getLogger(getClass()).warn("failed to decode cached image", e);
         }
      }
      finally
      {
         unlockKey(key);
      }
      return false;
   }

   /**
    * A missing or differing version entry clears the store, and the current version is then
    * written.
    */
   private void checkInit()
   {
      // Runs on every public call and opens its own session, while the caller's key is already
      // locked.
      Session s = SessionManager.createSession(mAlias);
      try
      {
         Result r = s.get("version");
         if (r == null || r.getInteger("version") != STORE_CONTENT_VERSION)
         {
            // Clears every key in the store, the version entry included, before writing the
            // current version.
            s.removeAll();
            Entry v = new Entry();
            v.setInt("version", STORE_CONTENT_VERSION);
            s.put("version", v);
         }
      }
      finally
      {
         s.close();
      }
   }

   private void lockKey(String key)
   {
      boolean interrupted = false;
      synchronized (lockedKeys)
      {
         // Waits on the shared monitor until no other thread holds this key.
         while (lockedKeys.contains(key))
         {
            try
            {
               lockedKeys.wait(LOCK_TIMEOUT);
            }
            catch (InterruptedException e)
            {
               // On interrupt the wait goes on until the key is taken; the interrupt is set again
               // afterwards.
               interrupted = true;
            }
         }
         // Claims the key; unlockKey must be called in a finally block, or other threads wait on
         // this key forever.
         lockedKeys.add(key);
      }
      if (interrupted)
      {
         Thread.currentThread().interrupt();
      }
   }

   private void unlockKey(String key)
   {
      synchronized (lockedKeys)
      {
         lockedKeys.remove(key);
         // notifyAll wakes every waiter, because threads waiting for different keys share this one
         // monitor.
         lockedKeys.notifyAll();
      }
   }
}
