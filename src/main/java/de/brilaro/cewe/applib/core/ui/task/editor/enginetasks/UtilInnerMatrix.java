/*
 * Adjusts an image matrix so the image, mapped through it, fully covers a rectangular area: each
 * area corner, mapped back through the inverted matrix, must land inside the package rectangle
 * from (0,0) to (width,height). All public overloads end in fitMatrix(IMatrix, Vec2f, Vec2f). That
 * method first shifts the image corner by corner with innerMatrixMoveInside. Then, while
 * innerMatrixCheckScale still finds a corner outside, it grows the image by 1% around the area
 * centre and shifts again. The AreaImage overloads load matrix values into a scratch IMatrix, fit
 * it and write the values back, and every method shares the instance's scratch fields, so calls on
 * one instance must not overlap.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidGraphics;

public class UtilInnerMatrix {
   /**
    * Zulässige Toleranz, damit eine innere Area noch als Inside angesehen wird
    */
   private static final float INNER_MATRIX_INSIDE_TOLERANCE = 0.1f;

   /**
    * Reused both for mapped corner points and for translation vectors; innerMatrixMoveInside may
    * overwrite it because its callers pass the coordinates by value.
    */
   private float[]            mTmpPointValues               = new float[2];
   private final RectF        mTmpRectF                     = new RectF();
   /**
    * Holds the matrix being fitted in the AreaImage overloads; its values go back into
    * mTmpMatrixValuesA afterwards.
    */
   private final IMatrix      mTmpMatrix1                   = AndroidGraphics
         .getInstance().createMatrix();
   /**
    * Holds the inverse of the matrix being fitted, which maps area (view) points into package
    * coordinates; it goes stale after every translate or scale and must be inverted again.
    */
   private final IMatrix      mTmpMatrix2                   = AndroidGraphics
         .getInstance().createMatrix();
   private final float[]      mTmpMatrixValuesA             = new float[9];

   /**
    * - scale
    * - area dims
    */
   public void fitMatrix(AreaImage imgForFit, float[] matrixToFit,
                         Dimension packageDimension)
   {
      // Fits the passed values rather than the image's current matrix; the result replaces the
      // image matrix.
      mTmpMatrix1.setValues(matrixToFit);
      fitMatrix(mTmpMatrix1, imgForFit.getArea().getWidth(),
            imgForFit.getArea().getHeight(), packageDimension);
      mTmpMatrix1.getValues(mTmpMatrixValuesA);
      imgForFit.setImageMatrix(mTmpMatrixValuesA);
   }

   /**
    * - scale
    * - area dims
    */
   public void fitMatrix(AreaImage imgForFit, Dimension packageDimension) {
      // Fits the image's own current matrix in place, via fitMatrixR.
      imgForFit.setImageMatrix(fitMatrixR(imgForFit, packageDimension));
   }

   /**
    * - area dims
    */
   public float[] fitMatrixR(AreaImage imgForFit,
         Dimension packageDimension)
   {
      // Reads the current image matrix into the shared value buffer, fits it and returns that same
      // buffer, so the result is overwritten by the next call of any AreaImage overload and must
      // be copied if kept.
      imgForFit.getImageMatrix(mTmpMatrixValuesA);
      mTmpMatrix1.setValues(mTmpMatrixValuesA);
      fitMatrix(mTmpMatrix1, imgForFit.getArea().getWidth(),
            imgForFit.getArea().getHeight(), packageDimension);
      mTmpMatrix1.getValues(mTmpMatrixValuesA);

      return mTmpMatrixValuesA;
   }

   /**
    * - scale
    * - area dims
    */
   public void fitMatrix(IMatrix innerGraphixComp, float areaMax_px_x,
         float areaMax_px_y, Dimension package_dimension)
   {
      // Without a package size nothing is fitted; through the AreaImage overloads the unchanged
      // values are still written back.
      if (package_dimension == null) {
         return;
      }
      fitMatrix(innerGraphixComp, new Vec2f(areaMax_px_x, areaMax_px_y),
            new Vec2f(package_dimension.getWidth(), package_dimension
                  .getHeight()));
   }

   /**
    * - scale
    * - area dims
    */
   public void fitMatrix(IMatrix innerGraphixComp, Vec2f areaMax_px,
         Vec2f package_dimension)
   {
      final float xArea = areaMax_px.getX();
      final float yArea = areaMax_px.getY();

      // The allowed region in package coordinates; every area corner must map into it.
      mTmpRectF.set(0, 0, package_dimension.getX(), package_dimension.getY());

      // Schritt 1: Nach unrotieren des ImageObject müssen (0,0) und weitere
      // Ecken auf
      // Area projeziert werden
      innerGraphixComp.invert(mTmpMatrix2);

      // Maps area corner (0,0) back into package space through the inverse computed just above.
      mTmpPointValues[0] = 0;
      mTmpPointValues[1] = 0;
      mTmpMatrix2.mapPoints(mTmpPointValues);
      // A true result means the matrix was translated, so the inverse is rebuilt before the next
      // corner is mapped; with a stale inverse the next corner would be tested against the old
      // position.
      if (innerMatrixMoveInside(innerGraphixComp, mTmpRectF,
            mTmpPointValues[0], mTmpPointValues[1]))
      {
         innerGraphixComp.invert(mTmpMatrix2);
      }

      mTmpPointValues[0] = xArea;
      mTmpPointValues[1] = 0;
      mTmpMatrix2.mapPoints(mTmpPointValues);
      if (innerMatrixMoveInside(innerGraphixComp, mTmpRectF,
            mTmpPointValues[0], mTmpPointValues[1]))
      {
         innerGraphixComp.invert(mTmpMatrix2);
      }

      mTmpPointValues[0] = xArea;
      mTmpPointValues[1] = yArea;
      mTmpMatrix2.mapPoints(mTmpPointValues);
      if (innerMatrixMoveInside(innerGraphixComp, mTmpRectF,
            mTmpPointValues[0], mTmpPointValues[1]))
      {
         innerGraphixComp.invert(mTmpMatrix2);
      }

      mTmpPointValues[0] = 0;
      mTmpPointValues[1] = yArea;
      mTmpMatrix2.mapPoints(mTmpPointValues);
      if (innerMatrixMoveInside(innerGraphixComp, mTmpRectF,
            mTmpPointValues[0], mTmpPointValues[1]))
      {
         innerGraphixComp.invert(mTmpMatrix2);
      }

      // (0,0) is checked a second time because shifts made for the later corners can push the
      // first corner out again.
      mTmpPointValues[0] = 0;
      mTmpPointValues[1] = 0;
      mTmpMatrix2.mapPoints(mTmpPointValues);
      innerMatrixMoveInside(innerGraphixComp, mTmpRectF,
            mTmpPointValues[0], mTmpPointValues[1]);

      // Schritt 2: skalieren
      if (innerMatrixCheckScale(innerGraphixComp, xArea, yArea)) {
         while (innerMatrixCheckScale(innerGraphixComp, xArea, yArea)) {
            // Each pass enlarges by 1% around the area centre; an image covering only 90% of the
            // area needs 11 passes, since 1.01^11 ≈ 1.116 is the first power above 1/0.9 ≈ 1.111.
            innerGraphixComp.postScale(1.01f, 1.01f, xArea / 2f, yArea / 2f);

            // Schritt 1: Nach unrotieren des ImageObject müssen (0,0) und
            // weitere Ecken auf
            // Area projeziert werden
            innerGraphixComp.invert(mTmpMatrix2);

            mTmpPointValues[0] = 0;
            mTmpPointValues[1] = 0;
            mTmpMatrix2.mapPoints(mTmpPointValues);
            if (innerMatrixMoveInside(innerGraphixComp, mTmpRectF,
                  mTmpPointValues[0], mTmpPointValues[1]))
            {
               innerGraphixComp.invert(mTmpMatrix2);
            }

            mTmpPointValues[0] = xArea;
            mTmpPointValues[1] = 0;
            mTmpMatrix2.mapPoints(mTmpPointValues);
            if (innerMatrixMoveInside(innerGraphixComp, mTmpRectF,
                  mTmpPointValues[0], mTmpPointValues[1]))
            {
               innerGraphixComp.invert(mTmpMatrix2);
            }

            mTmpPointValues[0] = xArea;
            mTmpPointValues[1] = yArea;
            mTmpMatrix2.mapPoints(mTmpPointValues);
            if (innerMatrixMoveInside(innerGraphixComp, mTmpRectF,
                  mTmpPointValues[0], mTmpPointValues[1]))
            {
               innerGraphixComp.invert(mTmpMatrix2);
            }

            mTmpPointValues[0] = 0;
            mTmpPointValues[1] = yArea;
            mTmpMatrix2.mapPoints(mTmpPointValues);
            innerMatrixMoveInside(innerGraphixComp, mTmpRectF,
                  mTmpPointValues[0], mTmpPointValues[1]);
         }
      }
   }

   /**
    * PreCond: Matix im orginalemGbiet als innerGraphixComp und nicht invertiert
    * und Punkt px befindet sich im Original-Bild
    */
   private boolean innerMatrixMoveInside(IMatrix innerGraphixComp, RectF rect,
         float px, float py)
   {
      // Shifts the image so that package point (px,py) moves onto the rectangle edge it crosses,
      // and returns true if any shift was made so the caller rebuilds its inverse. Each offset is
      // computed in package units, turned into view units with mapVectors (which ignores
      // translation) and applied with postTranslate. Example with scale 2: px = -5 gives the
      // vector (-5,0), mapped to (-10,0); moving the image 10 view pixels left moves the mapped
      // point 5 package units right, to 0.
      boolean ret = false;

      // px < 0 ? --> px * -1 soviel nach rechts
      if (px < rect.left) {
         // Negative when px lies left of the rectangle, so the image moves left by the overshoot.
         mTmpPointValues[0] = -rect.left + px;
         mTmpPointValues[1] = 0;

         // Projezieren auf die aktuelle Bild-Ansicht
         innerGraphixComp.mapVectors(mTmpPointValues);

         // Machs!
         innerGraphixComp.postTranslate(mTmpPointValues[0],
               mTmpPointValues[1]);

         ret = true;
      }

      // py < 0 ? --> py * -1 soviel nach unten
      if (py < rect.top) {
         mTmpPointValues[0] = 0;
         mTmpPointValues[1] = -rect.top + py;

         // Projezieren auf die aktuelle Bild-Ansicht
         innerGraphixComp.mapVectors(mTmpPointValues);

         // Machs!
         innerGraphixComp.postTranslate(mTmpPointValues[0],
               mTmpPointValues[1]);
         ret = true;
      }

      // px > xImage ? --> soviel nach links
      if (px > rect.right) {
         // Positive overshoot past the right edge, so the image moves right and the mapped point
         // moves back onto the right edge.
         mTmpPointValues[0] = px - rect.right;
         mTmpPointValues[1] = 0;

         // Projezieren auf die aktuelle Bild-Ansicht
         innerGraphixComp.mapVectors(mTmpPointValues);

         // Machs!
         innerGraphixComp.postTranslate(mTmpPointValues[0],
               mTmpPointValues[1]);
         ret = true;
      }

      // py > yImage ? --> soviel nach oben
      if (py > rect.bottom) {
         mTmpPointValues[0] = 0;
         mTmpPointValues[1] = py - rect.bottom;

         // Projezieren auf die aktuelle Bild-Ansicht
         innerGraphixComp.mapVectors(mTmpPointValues);

         // Machs!
         innerGraphixComp.postTranslate(mTmpPointValues[0],
               mTmpPointValues[1]);
         ret = true;
      }

      return ret;
   }

   /**
    * Prüft, ob sich einer der korrespondierenden Punkte außerhalb der Area
    * befindet
    */
   private boolean innerMatrixCheckScale(IMatrix innerGraphixComp,
         float xArea, float yArea)
   {
      // Builds its own inverse, so a stale mTmpMatrix2 left by the caller does no harm; it only
      // reads the matrix and stops at the first corner found outside the tolerance.
      innerGraphixComp.invert(mTmpMatrix2);

      mTmpPointValues[0] = 0;
      mTmpPointValues[1] = 0;
      mTmpMatrix2.mapPoints(mTmpPointValues);
      if (isOutside(mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
         return true;
      }

      mTmpPointValues[0] = xArea;
      mTmpPointValues[1] = 0;
      mTmpMatrix2.mapPoints(mTmpPointValues);
      if (isOutside(mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
         return true;
      }

      mTmpPointValues[0] = xArea;
      mTmpPointValues[1] = yArea;
      mTmpMatrix2.mapPoints(mTmpPointValues);
      if (isOutside(mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
         return true;
      }

      mTmpPointValues[0] = 0;
      mTmpPointValues[1] = yArea;
      mTmpMatrix2.mapPoints(mTmpPointValues);
      if (isOutside(mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
         return true;
      }

      return false;
   }

   /**
    * Uses the tolerant bounds: the rectangle grown by INNER_MATRIX_INSIDE_TOLERANCE on all four
    * sides.
    */
   private boolean isOutside(RectF rect, float x, float y) {
      if (x < rect.left - INNER_MATRIX_INSIDE_TOLERANCE) {
         return true;
      }

      if (y < rect.top - INNER_MATRIX_INSIDE_TOLERANCE) {
         return true;
      }

      if (x > rect.right + INNER_MATRIX_INSIDE_TOLERANCE) {
         return true;
      }

      if (y > rect.bottom + INNER_MATRIX_INSIDE_TOLERANCE) {
         return true;
      }

      return false;
   }
}
