/*
 * Loads black-and-white drawable resources as bitmaps scaled so their height is twice a given icon
 * radius, and keeps a normal and an active (pressed) version that get(boolean) picks between.
 * colorBitmap tints an icon with PorterDuff MULTIPLY, which keeps the icon's alpha and scales its
 * colours by the colour, so black gives a black icon of the same shape. White is returned
 * untinted, since multiplying by white leaves the pixels as they are.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

/**
 * Wrapper, um alpa-aware BW-Logos zu invariieren (Inv, Active States, ...)
 */
class BmpIcon {
   /**
    * Loads both resources unchanged apart from scaling.
    */
   public BmpIcon(Resources res, float icon_radius, int resIdOfNormal,
         int resIdOfWhite)
   {
      initWhite(res, icon_radius, resIdOfNormal, resIdOfWhite);
   }

   /**
    * With a null colour this behaves like the first constructor; otherwise both bitmaps are tinted
    * with that colour.
    */
   public BmpIcon(Resources res, float icon_radius, int resIdOfBlack,
         int resIdOfWhite, Integer colorOrNullIfWhite)
   {
      if (colorOrNullIfWhite == null) {
         initWhite(res, icon_radius, resIdOfBlack, resIdOfWhite);
      } else {
         mBmp = colorBitmap(res, resIdOfBlack, colorOrNullIfWhite,
               icon_radius);
         mBmpActive = colorBitmap(res, resIdOfWhite, colorOrNullIfWhite,
               icon_radius);
      }
   }

   private void initWhite(Resources res, float icon_radius,
         int resIdOfNormal, int resIdOfWhite)
   {
      // Setup Standard-Symbole (Weiss auf transparent bzw. schwarz auf
      // transparent)
      Bitmap src = BitmapFactory.decodeResource(res, resIdOfNormal);
      // Example: a 96 px high source with radius 26 gets scale 52/96 ≈ 0.54, so a 96×96 source
      // becomes 52×52; sizes are truncated to whole pixels.
      float scale = (icon_radius * 2f) / src.getHeight();
      mBmp = Bitmap.createScaledBitmap(src, (int) (src.getWidth() * scale),
            (int) (src.getHeight() * scale), true);
      // createScaledBitmap can return the source itself when no scaling is needed, so the source
      // is recycled only if a new bitmap was made.
      if (mBmp != src) {
         src.recycle();
      }

      // Setup Active-Symbole (Schwarz auf transparent bzw. weiss auf
      // transparent)
      src = BitmapFactory.decodeResource(res, resIdOfWhite);
      scale = (icon_radius * 2f) / src.getHeight();
      mBmpActive = Bitmap.createScaledBitmap(src, (int) (src.getWidth()
            * scale), (int) (src.getHeight() * scale), true);
      if (mBmpActive != src) {
         src.recycle();
      }
   }

   /**
    * mBmp is shown normally, mBmpActive when pressed; both are set by every constructor.
    */
   private Bitmap mBmp, mBmpActive;

   /**
    * Skaliert das Drawable auf den Icon-Radius und färbt es (außer bei Weiss)
    * per MULTIPLY ein.
    */
   public static Bitmap colorBitmap(Resources res, int drawableIdOfAndroid,
         int colorARGBOrTransparent, float icon_radius)
   {
      // Setup Standard-Symbole (Weiss auf transparent bzw. schwarz auf
      // transparent)
      Bitmap src = BitmapFactory.decodeResource(res, drawableIdOfAndroid);
      float scale = (icon_radius * 2f) / src.getHeight();
      Bitmap sientBmp = Bitmap.createScaledBitmap(src, (int) (src.getWidth()
            * scale), (int) (src.getHeight() * scale), true);
      if (sientBmp != src) {
         src.recycle();
      }

      // Multiplying by white would change nothing, so the scaled bitmap is returned directly.
      if (colorARGBOrTransparent == Color.WHITE) {
         return sientBmp; // Das Bild passt schon
      } else {
         Bitmap iconBmp = Bitmap.createBitmap(sientBmp.getWidth(), sientBmp
               .getHeight(), Bitmap.Config.ARGB_8888);
         Canvas iconCanvas = new Canvas(iconBmp);

         iconCanvas.drawBitmap(sientBmp, 0, 0, null);
         // The scaled bitmap has already been drawn into iconBmp, so it can be recycled before the
         // tint is applied.
         sientBmp.recycle();
         iconCanvas.drawColor(colorARGBOrTransparent, PorterDuff.Mode.MULTIPLY);

         return iconBmp;
      }
   }

   /**
    * Färbt das Drawable in Originalgröße per MULTIPLY ein.
    */
   public static Bitmap colorBitmap(Context context, int drawableIdOfAndroid,
         int colorARGB)
   {
      // Keeps the resource's decoded size and tints it with any colour, white included.
      Bitmap sientBmp = BitmapFactory.decodeResource(
            context.getResources(), drawableIdOfAndroid);
      Bitmap iconBmp = Bitmap.createBitmap(sientBmp.getWidth(), sientBmp
            .getHeight(), Bitmap.Config.ARGB_8888);
      Canvas iconCanvas = new Canvas(iconBmp);

      iconCanvas.drawBitmap(sientBmp, 0, 0, null);
      sientBmp.recycle();
      iconCanvas.drawColor(colorARGB, PorterDuff.Mode.MULTIPLY);

      return iconBmp;
   }

   public Bitmap get() {
      return mBmp;
   }

   /**
    * true returns the active bitmap, false the normal one.
    */
   public Bitmap get(boolean isPressed) {
      return isPressed ? mBmpActive : mBmp;
   }

   public Bitmap getActive() {
      return mBmpActive;
   }
}
