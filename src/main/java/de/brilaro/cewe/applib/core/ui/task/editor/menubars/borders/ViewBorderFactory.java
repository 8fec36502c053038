/*
 * Maps a BorderSettings border id to a ViewBorderType and to a display name. Only
 * "bordercolorstroke" is recognised; getType throws InternalError for any other id. getName
 * catches IllegalArgumentException and returns a message containing the id instead.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.borders;

import android.content.res.Resources;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

public class ViewBorderFactory {
     public enum ViewBorderType{
          BORDER_COLOR_STROKE;
     }

     public static ViewBorderType getType (BorderSettings borderSettings) {
          String borderId = borderSettings.borderId().get();
          // The string switch is case-sensitive, and a null id throws NullPointerException.
          switch (borderId) {
               case "bordercolorstroke":
                    return ViewBorderType.BORDER_COLOR_STROKE;
               default:
                    throw new InternalError("unsupported " + borderId);
          }
     }

     public static String getName(BorderSettings borderSettings,  Resources resources){
          try {
               switch (getType(borderSettings)) {
                    case BORDER_COLOR_STROKE:
                         return resources.getString(R.string.dlg_adjust_border);
                    default:
                         throw new InternalError("unsupported " + borderSettings.borderId().get());
               }
          } catch (IllegalArgumentException e) {
               return "Failed to get name for border ID: " + borderSettings.borderId().get();
          }
     }

}
