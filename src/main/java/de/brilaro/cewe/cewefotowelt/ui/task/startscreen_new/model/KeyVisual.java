/*
 * Maps each key visual to an ordered list of drawable ids and picks the summer or winter variant
 * from the current season.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.graphics.Bitmap;

import de.brilaro.cewe.applib.core.utils.Season;
import de.brilaro.cewe.cewefotowelt.R;

/**
 * Diese Klasse enthält die verschiedenen KeyVisuals.
 * die KeyVisual Variablen enthalten die Ids der Bitmaps, die für die Version des KeyVisual nötig sind.
 *
 */
public enum KeyVisual
{
   /**
    * Each constant lists a base drawable first. combineImages draws in list order, so later ids
    * are painted over earlier ones.
    */
   KEY_VISUAL_ILLE_SUMMER(R.drawable.uis_start_key_visual_book_656px_base, R.drawable.uis_start_key_visual_book_656px),
   KEY_VISUAL_ILLE_WINTER(R.drawable.uis_start_key_visual_book_656px_xmas_base, R.drawable.uis_start_key_visual_book_656px_xmas);

   private int[] bitmapResources;

   KeyVisual(int... bitmapResources){
     this.bitmapResources = bitmapResources;
   }

   public Bitmap loadBitmap(final Context context, final int wishedWidth, final int wishedHeight) throws KeyVisualGenerator.DecodingException, InterruptedException {
      // Decoding uses two cores, and the result is cached per size, ids and locale.
      return KeyVisualGenerator.combineImages(2,wishedWidth,wishedHeight,context,bitmapResources);
   }

   public static KeyVisual getKeyVisualIlle(Context context){
       // Only SUMMER selects the summer visual; every other season returns the winter one.
       if (Season.getCurrentSeason() == Season.SUMMER){
           return KEY_VISUAL_ILLE_SUMMER;
       } else {
           return KEY_VISUAL_ILLE_WINTER;
       }
    }
}
