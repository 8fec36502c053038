package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.Dimension;

/**
 * Picks a mip map level from the longer side of a target size.
 */
public class FixedMipMap
{
   /**
    * Returns the mip map level for the larger side of the given dimension: level 6 up to 64 px,
    * one level more for every doubling beyond that.
    */
   public static int getMipMapLevel(Dimension renderTarget)
   {

      int mipMapLevel = 6;
      int w = Math.max(renderTarget.getWidth(), renderTarget.getHeight()); // use the max dimension
      int hypoWidth = 64;
      // Example: 200 pixels needs 64 to double twice to 256, giving level 8; 64 or less stays at
      // 6.
      while (hypoWidth < w)
      {
         hypoWidth *= 2;
         mipMapLevel++;
      }

      return mipMapLevel;
   }
}
