/*
 * Helpers that fit the areas of a project document onto template areas. Template areas are first
 * scaled and offset into document space. A time-limited recursive search then pairs each original
 * area with a free template, so that the summed distance between the centres of each pair is as
 * small as it can find. Further helpers delete areas from the project that are unmatched, beyond a
 * count or empty. They also give empty text areas a default font, and build that default text
 * style from a design style.
 */
package de.brilaro.cewe.postcard.migration.v20141215;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.TextStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.layout.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtml;
import de.brilaro.cewe.wdyppm.v20141215.AreaImage;
import de.brilaro.cewe.wdyppm.v20141215.GroupId;
import de.brilaro.cewe.wdyppm.v20141215.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v20141215.ProjectDocument;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.html.Unit;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class UtilEditor
{
   private UtilEditor()
   {
   }

   /**
    * Maps each layout area into document coordinates: position is scaled, then offset by the
    * document origin, while size is only scaled and rotation is copied unchanged. Example:
    * document.left 100, area left 10 and sx 2 give left 120.
    */
   private static List<AreaTemplate> normalizeTemplateAreas(List<Area> l, RectF document, float sx, float sy)
   {
      List<AreaTemplate> res = new ArrayList<>();
      for (Area a : l)
      {
         AreaTemplate n = new AreaTemplate();
         n.left = document.left + a.getLeft() * sx;
         n.top = document.top + a.getTop() * sy;
         n.width = a.getWidth() * sx;
         n.height = a.getHeight() * sy;
         n.rotation = a.getRotation();
         res.add(n);
      }
      return res;
   }

   /**
    * Euclidean distance between the centre of the original area and the centre of the template.
    * Example: area (0,0,10,10) has centre (5,5), template (10,10,10,10) has centre (15,15), and
    * the result is sqrt(200), about 14.14.
    */
   private static double dist(de.brilaro.cewe.wdyppm.v20141215.Area area, AreaTemplate temp)
   {
      return Math.sqrt(
         Math.pow((area.getLeft() + area.getWidth() / 2f) - (temp.left + temp.width / 2f), 2)
         + Math.pow((area.getTop() + area.getHeight() / 2f) - (temp.top + temp.height / 2f), 2));
   }

   /**
    * One pairing found by the search; the lists compare both ends by reference, not by equals.
    */
   private static class AreaToTemplateSegue
   {
      public de.brilaro.cewe.wdyppm.v20141215.Area areaOrig;
      public AreaTemplate areaTemp;
   }

   /**
    * Milliseconds the whole search may run, measured from the start time passed into every
    * recursive call.
    */
   private static long MAX_TIME_COMPUTE_SEGUES = 5000;

   /**
    * For every original area not yet paired, takes the nearest free template, appends the pair to
    * a copy of the current list and recurses. This tries each order of the original areas, with a
    * greedy choice at each step, so branches grow factorially and the time limit bounds the
    * search. When the pair count reaches the smaller list size, the total is compared with
    * shortest.distMin. That value must start above any real total, e.g. Double.MAX_VALUE.
    */
   private static void computeSegues(List<de.brilaro.cewe.wdyppm.v20141215.Area> origAreas, List<AreaTemplate> templatesAll,
                                     List<AreaToTemplateSegue> segues, ShortestSeguePath shortest, double distance,
                                     long time)
   {
      if (segues == null)
         segues = new ArrayList<>();
      // With either list empty, no pairing is possible and shortest is left untouched.
      if (origAreas.size() < 1 || templatesAll.size() < 1)
         return;
      if (System.currentTimeMillis() - time > MAX_TIME_COMPUTE_SEGUES)
         return;
      for (int i = 0; i < origAreas.size(); i++)
      {
         de.brilaro.cewe.wdyppm.v20141215.Area ar = origAreas.get(i);
         if (hasAreaOrig(segues, ar))
            continue;
         //create the segue
         double distmin = Double.MAX_VALUE;
         AreaTemplate selTemp = null;
         for (int j = 0; j < templatesAll.size(); j++)
         {
            AreaTemplate at = templatesAll.get(j);
            if (hasAreaTemp(segues, at))
               continue;
            double dist = dist(ar, at);
            if (dist < distmin)
            {
               distmin = dist;
               selTemp = at;
            }
         }

         //create the new segue list
         List<AreaToTemplateSegue> segueClone = new ArrayList<>(segues);
         AreaToTemplateSegue segue = new AreaToTemplateSegue();
         segue.areaTemp = selTemp;
         segue.areaOrig = ar;
         segueClone.add(segue);
         // Example with two areas and three templates: the limit is 2, so the first pair recurses
         // and the second pair ends the branch with the sum of both distances.
         if (segueClone.size() < Math.min(origAreas.size(), templatesAll.size()))
         {
            computeSegues(origAreas, templatesAll, segueClone, shortest, distance + distmin, time);
         }
         else
         {
            if (distance + distmin < shortest.distMin)
            {
               shortest.distMin = distance + distmin;
               shortest.path = segueClone;
            }
         }

      }
   }

   /**
    * Reference comparison, because templates are plain objects created per run without equals.
    */
   private static boolean hasAreaTemp(List<AreaToTemplateSegue> l, AreaTemplate a)
   {
      for (AreaToTemplateSegue s : l)
      {
         if (s.areaTemp == a)
            return true;
      }
      return false;
   }

   private static boolean hasAreaOrig(List<AreaToTemplateSegue> l, de.brilaro.cewe.wdyppm.v20141215.Area a)
   {
      for (AreaToTemplateSegue s : l)
      {
         if (s.areaOrig == a)
            return true;
      }
      return false;
   }

   /**
    * Out-parameter shared by all recursive calls; it holds the best total found so far and the
    * pair list that produced it.
    */
   private static class ShortestSeguePath
   {
      public double distMin;
      public List<AreaToTemplateSegue> path;
   }

   /**
    * Removes from the project every listed area that has no pairing; a null pairing list removes
    * them all.
    */
   private static List<de.brilaro.cewe.wdyppm.v20141215.Area> removeUnusedAreas(ProjectDocument project, List<de.brilaro.cewe.wdyppm.v20141215.Area> list,
                                                                                  List<AreaToTemplateSegue> segues)
   {
      List<de.brilaro.cewe.wdyppm.v20141215.Area> areasLeftOverWithText = new ArrayList<>();
      for (de.brilaro.cewe.wdyppm.v20141215.Area a : list)
      {
         if (segues != null && hasAreaOrig(segues, a))
            continue;
         project.removeArea(a.getId());

      }
      return areasLeftOverWithText;
   }

   /**
    * Keeps the first toRemove areas, returns them and removes the rest from the project. Example:
    * five areas and toRemove 3 return indexes 0–2 and remove 3 and 4. A count at or above the size
    * removes nothing. The count is expected to be non-negative.
    */
   private static List<de.brilaro.cewe.wdyppm.v20141215.Area> removeAreas(ProjectDocument project, List<de.brilaro.cewe.wdyppm.v20141215.Area> list, int toRemove)
   {
      List<de.brilaro.cewe.wdyppm.v20141215.Area> remove = new ArrayList<>();
      for (int i = 0; i < Math.min(list.size(), toRemove); i++)
      {
         remove.add(list.get(i));
      }
      for (; toRemove < list.size(); toRemove++)
      {
         project.removeArea(list.get(toRemove).getId());
      }
      return remove;
   }

   /**
    * Image areas are checked first, so an area with both abstractions is judged by its image.
    * Areas with neither abstraction are neither removed nor returned. Ids of removed areas are
    * appended to the caller's list.
    */
   private static List<de.brilaro.cewe.wdyppm.v20141215.Area> removeEmptyAreas(ProjectDocument project, List<de.brilaro.cewe.wdyppm.v20141215.Area> areas,
                                                                                 List<String> ids) throws ProjectDocument.ValidationException
   {
      List<de.brilaro.cewe.wdyppm.v20141215.Area> noEmptyArea = new ArrayList<>();
      for (de.brilaro.cewe.wdyppm.v20141215.Area area : areas)
      {
         if (area.hasAbstraction(AreaImage.class))
         {
            if (area.getAbstraction(AreaImage.class).isEmpty())
            {
               project.removeArea(area.getId());
               ids.add(area.getId());
            }
            else
            {
               noEmptyArea.add(area);
            }
         }
         else if (area.hasAbstraction(AreaHtml.class))
         {
            if (area.getAbstraction(AreaHtml.class).isEmpty())
            {
               project.removeArea(area.getId());
               ids.add(area.getId());
            }
            else
            {
               noEmptyArea.add(area);
            }
         }
      }
      return noEmptyArea;
   }

   private static void applyFontConfig(List<de.brilaro.cewe.wdyppm.v20141215.Area> noEmptyArea, GroupId postcardGray, TextStyle fontConfig)
   {
      for (de.brilaro.cewe.wdyppm.v20141215.Area a : noEmptyArea)
      {
         if (a.hasAbstraction(AreaHtml.class))
         {
            HtmlTextEditorPPM htm = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
            // Only text areas that are still empty get the default font, colour and size, so text
            // the user has typed keeps its formatting.
            if (htm.getText().length() == 0)
            {
               htm.setFont(fontConfig.getTypeface());
               htm.setColor(fontConfig.getColor());
               // The configured size is converted to points before being applied, to match
               // Unit.POINT.
               htm.setTextSize((float) fontConfig.getSize().getAs(Scalar.UnitLength.Point).getValue(), Unit.POINT);
               // TODO what about alignment and style?
               htm.invalidate();
            }
         }
      }
   }

   /**
    * Defaults are 16 pt and Arial, normal weight, upright. With a design style, its colour and its
    * first font family replace the defaults.
    */
   public static TextStyle createTextStyle(DesignStyle style)
   {
      Scalar<Scalar.UnitLength> size = Scalar.UnitLength.length(16.0, Scalar.UnitLength.Point);
      ITypeface tf = SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial")
                                 .getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
      if (style == null)
      {
         // opaque black
         return new TextStyle(tf, 0xFF000000, size);
      }
      else
      {
         // Parsed outside the try, so a colour string that cannot be parsed propagates to the
         // caller.
         int css_color = Color.parseColor(style.getFonts().getColor());
         try
         {
            com.brilaro.wdg.ITypeface wdg_tface =
               SkiaGraphics.getInstance().getFontManager().getFontFamily(style.getFonts().getFonts().get(0).getValue()).getTypeface(FontStyle.Weight.NORMAL_WEIGHT,
                                                                                                                                    FontStyle.Slant.UPRIGHT_SLANT);
            tf = wdg_tface;
         }
         catch (Exception e)
         {
            LoggerFactory.getLogger(UtilEditor.class).warn("failed to load typeface", e);
         }
         return new TextStyle(tf, css_color, size);

      }
   }

   /**
    * Template rectangle in document coordinates, as produced by normalizeTemplateAreas.
    */
   private static class AreaTemplate
   {
      float left, top, width, height, rotation;
   }

   public interface TemplateProvider
   {
      boolean isAreaInPlane(de.brilaro.cewe.wdyppm.v20141215.Area element, RectF plane);
   }

}
