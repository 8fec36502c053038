/*
 * Android-backed WDGFactory that creates the AWD wrapper classes around android.graphics objects
 * and hands out one shared AWDBitmapFactory. The copy variants of createMatrix and createPaint
 * cast their argument to the Android wrapper, so they accept only objects made by this factory.
 * Numeric transfer-mode ids are turned into PorterDuffXfermode instances, and colour helpers come
 * from the JWDColor singleton.
 */
package de.brilaro.wdg;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.wdg.android.AWDBitmapFactory;
import de.brilaro.wdg.android.AWDCanvas;
import de.brilaro.wdg.android.AWDMatrix;
import de.brilaro.wdg.android.AWDPaint;
import de.brilaro.wdg.android.AWDTypeface;
import de.brilaro.wdg.internal.JWDColor;

public class ImplWDGFactory implements WDGFactory {

   /**
    * One instance is created per factory and returned by every getBitmapFactory call;
    * AWDBitmapFactory keeps no instance state of its own.
    */
   private AWDBitmapFactory bmpFactory = new AWDBitmapFactory();


   @Override
   public WDBitmapFactory getBitmapFactory() {
      return bmpFactory;
   }

   @Override
   public WDMatrix createMatrix() {
      return new AWDMatrix();
   }

   @Override
   public WDMatrix createMatrix(WDMatrix m) {
      // The argument must be an AWDMatrix, otherwise the cast throws ClassCastException; the new
      // wrapper is built from the source's Android matrix.
      return new AWDMatrix(((AWDMatrix) m).getDelegate());
   }

   @Override
   public WDMatrix createMatrix(float[] values) {
      return new AWDMatrix(values);
   }

   @Override
   public WDPaint createPaint() {
      return new AWDPaint();
   }

   public WDPaint createPaint(WDPaint m) {
      // As with createMatrix(WDMatrix), only an AWDPaint is accepted, and the new paint is built
      // from its Android delegate.
      return new AWDPaint(((AWDPaint) m).getDelegate());
   }

   @Override
   public WDCanvas createCanvas(WDBitmap bmp) {

      // Wraps the given bitmap for drawing.
      return new AWDCanvas(bmp);
   }

   public WDCanvas createCanvas() {
      return new AWDCanvas();
   }


   @Override
   public WDPath createPath() {
      throw new NotYetImplementedException();
   }

   @Override
   public WDPath createPath(WDPath copy) {
      throw new NotYetImplementedException();
   }

   @Override
   public WDDashPathEffect createDashPathEffect(float[] intervals, float phase) {
      throw new NotYetImplementedException();
   }

   @Override
   public WDTypeface createFromName(String name, int style) {
      throw new NotYetImplementedException();
   }

   @Override
   public WDTypeface createFromTypeface(WDTypeface typeface, int style) {
      throw new NotYetImplementedException();
   }

   @Override
   public WDTypeface createFromFile(String path) {
      // Typeface.createFromFile loads the font at the given path, and the result is wrapped as an
      // AWDTypeface.
      return new AWDTypeface(Typeface.createFromFile(path));
   }

   @Override
   public Object nativeCreateXfermodeDelegate(int id) {
      // Ids 0 to 17 map in order onto the PorterDuff modes below; for example id 3 gives SRC_OVER
      // and id 14 gives MULTIPLY.
      PorterDuff.Mode mode;
      switch (id) {
         case 0:
            mode = PorterDuff.Mode.CLEAR;
            break;
         case 1:
            mode = PorterDuff.Mode.SRC;
            break;
         case 2:
            mode = PorterDuff.Mode.DST;
            break;
         case 3:
            mode = PorterDuff.Mode.SRC_OVER;
            break;
         case 4:
            mode = PorterDuff.Mode.DST_OVER;
            break;
         case 5:
            mode = PorterDuff.Mode.SRC_IN;
            break;
         case 6:
            mode = PorterDuff.Mode.DST_IN;
            break;
         case 7:
            mode = PorterDuff.Mode.SRC_OUT;
            break;
         case 8:
            mode = PorterDuff.Mode.DST_OUT;
            break;
         case 9:
            mode = PorterDuff.Mode.SRC_ATOP;
            break;
         case 10:
            mode = PorterDuff.Mode.DST_ATOP;
            break;
         case 11:
            mode = PorterDuff.Mode.XOR;
            break;
         case 12:
            mode = PorterDuff.Mode.DARKEN;
            break;
         case 13:
            mode = PorterDuff.Mode.LIGHTEN;
            break;
         case 14:
            mode = PorterDuff.Mode.MULTIPLY;
            break;
         case 15:
            mode = PorterDuff.Mode.SCREEN;
            break;
         case 16:
            mode = PorterDuff.Mode.ADD;
            break;
         case 17:
            mode = PorterDuff.Mode.OVERLAY;
            break;
         default:
            // Any other id, negative ones included, throws, with the id as the message.
            throw new NotYetImplementedException("" + id);

      }
      // Returned as a plain Object, so the caller must cast it to PorterDuffXfermode to use it.
      return new PorterDuffXfermode(mode);
   }

   @Override
   public WDColor getColor() {
      // Every call returns the same JWDColor instance.
      return JWDColor.getInstance();
   }
}
