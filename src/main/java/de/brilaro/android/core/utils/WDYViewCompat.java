package de.brilaro.android.core.utils;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class WDYViewCompat
{
   private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

   /**
    * Generate a value suitable for use in {@link View#setId(int)}.
    * This value will not collide with ID values generated at build time by aapt for R.id.
    * 
    * @return a generated ID value
    */
   public static int generateViewId()
   {
      // Below API 17 the platform has no generateViewId, so the same counter scheme is done here.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
         for (;;)
         {
            // The compare-and-set loop retries when another thread advanced the counter first, so
            // no two callers get the same id.
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
               newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue))
               return result;
         }
      }
      else
      {
         return View.generateViewId();
      }

   }

}
