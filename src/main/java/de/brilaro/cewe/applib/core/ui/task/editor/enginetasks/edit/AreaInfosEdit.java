/*
 * Draws info badges on page areas, including the loading spinner: a state-list background, a
 * translucent dark cover for non-warning infos, and an icon, all centred on the area. add, rem and
 * clear keep a map from area id to IcoInfo, guarded by this object's lock. drawAreaInfos walks
 * that map for a whole page and positions each area itself, locking the project data before this
 * object. drawAreaInfo draws one area's badge on a canvas whose origin is already the area's
 * top-left corner, and holds the lock only while reading the map.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Zeichnen von Infos in einem Area - Betrifft auch die Lade-Anzeige
 */
class AreaInfosEdit {

   /**
    * Per-area badge settings, built from an IAreaInfo when add is called.
    */
   private class IcoInfo {
      /** local copy of IAreaInfoProvider.IAreaInfo.isAlwaysVisible() */
      final boolean drawAlways;
      /** icon built from IAreaInfoProvider.IAreaInfo.getIcoResId() */
      final BmpIcon ico;
      /** local copy of IAreaInfoProvider.IAreaInfo.isWarning() */
      final boolean isWarning;

      IcoInfo(BmpIcon ico, boolean drawAlways, boolean isWarning) {
         this.ico = ico;
         this.drawAlways = drawAlways;
         this.isWarning = isWarning;

         // Rebuilds the two loading spinners at 0.65 of the tool radius, the same size as the info
         // icons; drawAreaInfo only uses them after finding an entry, so by then at least one
         // IcoInfo has set them.
         mIcoLoadingBright = BmpIcon.colorBitmap(mPee.mController
                  .getResources(), R.drawable.spinner_48_outer_holo,
               Color.WHITE, mToolRadius * .65f);
         mIcoLoadingDark = BmpIcon.colorBitmap(mPee.mController.getContext()
               .getResources(), R.drawable.spinner_48_outer_holo,
               Color.BLACK, mToolRadius * .65f);
      }
   }

   private final PEE_Cewe                   mPee;
   private final HashMap<String, IcoInfo>   mIcoInfos = new HashMap<String, IcoInfo>();
   private Drawable                         mBackgroundErr, mBackgroundWarning;
   private final float                      mToolRadius;
   private Paint                            mPaintErrBg;
   private Bitmap                           mIcoLoadingBright;
   private Bitmap                           mIcoLoadingDark;

   /**
    * toolRadius is half the side of the square badge background; icons are scaled to 0.65 of it.
    */
   AreaInfosEdit(PEE_Cewe pee, float toolRadius) {
      mPee = pee;
      mToolRadius = toolRadius;

      // Setup BG-Images
      mBackgroundErr = mPee.mController.getResources().getDrawable(
            R.drawable.viewimage_btn_info);
      mBackgroundWarning = mPee.mController.getResources().getDrawable(
            R.drawable.viewimage_btn_info_warning);

      // Setup BG-Rect around the objects
      mPaintErrBg = new Paint();
      // 0xaa alpha is 170 of 255, about 67% opaque black, dimming the area behind non-warning
      // badges.
      mPaintErrBg.setColor(0xaa000000);
   }

   /**
    * Nur Infos in Groups mit ID groupId in area enthaltene Icons werden
    * gezeichnet
    */
   boolean drawAreaInfos(@Nullable Area area, @NonNull Canvas canvas,
         float scale, int applyRotationOfScrfOrientationInDegress,
         boolean isAreaPressed, GroupId groupId)
   {
      // Locks the project data first and then this object, so the area lookups and the map
      // iteration see a stable state.
      synchronized (mPee.getData()) {
         synchronized (this) {
            // ID der Area, deren Info zusätzlich zu den immer sichtbaren
            // gezeichnet wird
            String areaId = null;
            if (area != null) {
               areaId = area.getId();
            }

            // The explicit iterator lets missing areas be removed from the map during the walk
            // without a ConcurrentModificationException.
            Iterator<Map.Entry<String, IcoInfo>> iter = mIcoInfos.entrySet()
                  .iterator();
            while (iter.hasNext()) {
               Map.Entry<String, IcoInfo> entry = iter.next();
               // An entry is drawn if it is always visible, or if it belongs to the passed area; a
               // null area leaves only the always-visible ones.
               if (entry.getValue().drawAlways
                     || areaId != null && entry.getKey().equals(areaId))
               {
                  Area iterArea;
                  try {
                     // If the area no longer exists, getArea throws ValidationException and the
                     // entry is dropped from the map.
                     iterArea = mPee.getData().getArea(entry.getKey());
                     // A null groupId draws entries of every group.
                     if (groupId == null
                           || groupId == iterArea.getParentGroup().getId())
                     {
                        // The save here is matched by the restore after drawing, which also undoes
                        // the extra orientation rotation applied below.
                        canvas.save();

                        // Moves the origin to the area's scaled top-left corner and rotates about
                        // its centre, so the badge follows the area's own rotation.
                        canvas.translate(iterArea.getLeft() * scale,
                              iterArea.getTop() * scale);

                        canvas.rotate(iterArea.getRotation(), iterArea
                              .getWidth()
                              / 2f * scale, iterArea.getHeight() / 2f * scale);

                        float xObj = iterArea.getWidth() * scale;
                        float yObj = iterArea.getHeight() * scale;

                        Bitmap ico = entry.getValue().ico.get(false);
                        boolean isWarning = entry.getValue().isWarning;
                        Drawable drawable;
                        if (isWarning) {
                           drawable = mBackgroundWarning;
                        } else {
                           drawable = mBackgroundErr;
                        }

                        // Square of side 2·mToolRadius centred on the area: for a 200×100 area at
                        // scale 1.5 (300×150) and radius 40 the bounds are (110, 35, 190, 115).
                        float left = xObj / 2f - mToolRadius;
                        float top = yObj / 2f - mToolRadius;
                        float right = left + mToolRadius * 2f;
                        float bottom = top + mToolRadius * 2f;
                        drawable.setBounds((int) left, (int) top, (int) right,
                              (int) bottom);

                        // Centres the icon; its width and height use integer division, so odd
                        // sizes round down.
                        float xIco = xObj / 2f - ico.getWidth() / 2;
                        float yIco = yObj / 2f - ico.getHeight() / 2;

                        // The shared drawables keep their state between draws, so it is set
                        // explicitly every time; the pressed state selects the pressed look of the
                        // background.
                        if (isAreaPressed) {
                           drawable.setState(new int[] {
                                 android.R.attr.state_enabled,
                                 android.R.attr.state_pressed });
                        } else {
                           drawable
                                 .setState(new int[] { android.R.attr.state_enabled });
                        }

                        /*
                         * Ableiten aus den Metadaten nach
                         * welcher Seite geschaut wird.
                         */
                        UtilWDYPPM.Orientation areaOG = UtilWDYPPM.Orientation.getOrientation(iterArea
                              .getRotation() + applyRotationOfScrfOrientationInDegress);
                        // In DEFAULT orientation the badge is drawn as is; otherwise the canvas is
                        // first turned about the icon centre by the angle for that orientation.
                        if (areaOG == UtilWDYPPM.Orientation.DEFAULT) {
                           if (!isWarning) {
                              canvas.drawRect(0, 0, xObj, yObj, mPaintErrBg);
                           }
                           drawable.draw(canvas);
                           canvas.drawBitmap(ico, xIco, yIco, null);
                        } else {
                           // Drehen
                           canvas.rotate(UtilWDYPPM.Orientation.getRotation(areaOG), ico
                                 .getWidth()
                                 / 2 + xIco, ico.getHeight() / 2 + yIco);

                           if (!isWarning) {
                              canvas.drawRect(0, 0, xObj, yObj, mPaintErrBg);
                           }
                           drawable.draw(canvas);
                           canvas.drawBitmap(ico, xIco, yIco, null);
                        }

                        canvas.restore();
                     }

                  } catch (ProjectDocument.ValidationException e) {
                     // Area nicht (mehr) vorhanden --> Aus HashMap nehmen
                     iter.remove();
                  }
               }
            }
         }
      }
      // Always returns false; the result carries no information.
      return false;
   }

   /**
    * Replaces any earlier entry for the same area id; warnings get an icon tinted black, other
    * infos keep the white source, and the same resource serves as both normal and pressed image.
    */
   void add(Area area, final IAreaInfoProvider.IAreaInfo ai) {
      synchronized (this) {
         mIcoInfos.put(area.getId(), new IcoInfo(new BmpIcon(mPee.mController
               .getResources(), 0.65f * mToolRadius, ai
               .getIcoResId(), ai.getIcoResId(),
               ai.isWarning() ? Color.BLACK : null), ai
               .isAlwaysVisible(), ai.isWarning()));
      }
   }

   /**
    * Removing an id that is not present has no effect.
    */
   synchronized void rem(String id) {
      mIcoInfos.remove(id);
   }

   synchronized void clear() {
      mIcoInfos.clear();
   }

   /**
    * Draws the badge for one area, if an entry exists, in area-local coordinates
    * (0,0)–(areaW,areaH); while loading, the spinner replaces the info icon.
    */
   void drawAreaInfo(Area area, Canvas canvas, boolean isPressed, float areaW,
         float areaH, int orientationOfScrfTrans, boolean isLoading)
   {
      IcoInfo icoInfo;
      // The lock covers only the lookup; the drawing runs unlocked on the fetched IcoInfo.
      synchronized (this) {
         icoInfo = mIcoInfos.get(area.getId()); // Holt das Icon
      }
      if (icoInfo == null) {
         return;
      }
      Drawable drawable;
      if (icoInfo.isWarning) {
         drawable = mBackgroundWarning;
      } else {
         drawable = mBackgroundErr;
      }

      Bitmap ico;
      // Warnings use the dark spinner on their background, other infos the bright one, matching
      // the colours of their regular icons.
      if (isLoading) {
         if (icoInfo.isWarning) {
            drawable = mBackgroundWarning;
            ico = mIcoLoadingDark;
         } else {
            drawable = mBackgroundErr;
            ico = mIcoLoadingBright;
         }
      } else {
         ico = icoInfo.ico.get(isPressed);
      }

      // Subtracts the screen transform's orientation from the area rotation to choose how the
      // badge is turned.
      UtilWDYPPM.Orientation areaOG = UtilWDYPPM.Orientation.getOrientation(area.getRotation()
            - orientationOfScrfTrans);

      // Same centred square as in drawAreaInfos, computed from the unscaled sizes passed in.
      float left = areaW / 2f - mToolRadius;
      float top = areaH / 2f - mToolRadius;
      float right = left + mToolRadius * 2f;
      float bottom = top + mToolRadius * 2f;
      drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);

      float xIco = areaW / 2f - ico.getWidth() / 2;
      float yIco = areaH / 2f - ico.getHeight() / 2;

      if (isPressed) {
         drawable.setState(new int[] { android.R.attr.state_enabled,
               android.R.attr.state_pressed });
      } else {
         drawable.setState(new int[] { android.R.attr.state_enabled });
      }

      if (areaOG == UtilWDYPPM.Orientation.DEFAULT) {
         if (!icoInfo.isWarning) {
            canvas.drawRect(0, 0, areaW, areaH, mPaintErrBg);
         }
         drawable.draw(canvas);
         canvas.drawBitmap(ico, xIco, yIco, null);
      } else {
         // Save and restore keep the orientation rotation from leaking into later drawing on this
         // canvas.
         canvas.save();
         canvas.rotate(UtilWDYPPM.Orientation.getRotation(areaOG), ico.getWidth() / 2
               + xIco, ico.getHeight() / 2 + yIco);

         if (!icoInfo.isWarning) {
            canvas.drawRect(0, 0, areaW, areaH, mPaintErrBg);
         }
         drawable.draw(canvas);
         canvas.drawBitmap(ico, xIco, yIco, null);

         canvas.restore();
      }
   }
}
