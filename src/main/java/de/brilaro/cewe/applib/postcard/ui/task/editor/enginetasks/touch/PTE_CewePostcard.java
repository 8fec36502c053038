/*
 * Adds one postcard rule to the inherited touch editing engine task: two areas may not be swapped
 * when one of them has video properties and the other is the stamp user area. The constructor
 * passes every argument to PTE_Cewe unchanged, and all other behaviour is inherited.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.touch;

import android.content.Context;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.UID;

public class PTE_CewePostcard extends PTE_Cewe
{
   public PTE_CewePostcard(Context context,
                           IGraphics iCanvas,
                           int viewID,
                           float viewToImageRatio,
                           AreaHelper areaHelper,
                           SnapController snapController,
                           ImagePreviewsCallbacks imagePreviewCallbacks)
   {
      super(context, iCanvas, viewID, viewToImageRatio, areaHelper, snapController, imagePreviewCallbacks);
   }


   /**
    * Returns true to forbid the swap. Video to or from the stamp area is the only product-specific
    * case this class checks.
    */
   @Override
   public boolean isSwappingForbiddenForProductSpecificReasons(Area toSwap1, Area toSwap2)
   {
      return isSwappingVideoToOrFromStampArea(toSwap1, toSwap2);
   }


   /**
    * Returns false when either area is null or both are the same object. Otherwise it returns true
    * only if one side has video properties and the other side's id equals UID.STAMP_USERAREA. Both
    * directions are tested, so the result does not depend on the order in which the caller passes
    * the areas.
    */
   private boolean isSwappingVideoToOrFromStampArea(Area area1, Area area2)
   {
      return area1 != null &&
             area2 != null &&
             area1 != area2 &&
             ((AreaHelper.getVideoProperties(area1) != null && area2.getId()
                                                                    .equals(UID.STAMP_USERAREA)) ||
              (AreaHelper.getVideoProperties(area2) != null && area1.getId()
                                                                    .equals(UID.STAMP_USERAREA)));
   }
}
