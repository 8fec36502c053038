/*
 * Static geometry helpers for areas: projecting an area's rotated corners, optionally grown by its
 * border stroke or decoration rect; building 3x3 image matrices that crop-center, stretch or fit
 * an image into an area; and voting a group's orientation from its areas. The scale_* methods and
 * setIdentityMatrix write a matrix into the AreaImage and then pass the same array to
 * updateEffectMatrices, which binds it into every SubBitmapIntrinsicSettings effect.
 * resetMatrixSafely picks crop or fit from the image's scale type and falls back to identity plus
 * an IMAGE_MATRIX_WRONG flag when anything throws.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RectPointsF;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.SubBitmapIntrinsics;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.SubBitmapIntrinsicSettings;
import com.brilaro.wdg.skia.Matrix;

import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.math.Matrix3f;
import de.brilaro.core.math.UtilMath;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class UtilWDYPPM {

   private UtilWDYPPM() {

   }

   /**
    * Sets all six fixed flags: content removal, rotation, top-left position, size, z-order and
    * area removal.
    */
   public static void setArtwork(Area area) {
      area.getMarkerHelper().setFixedRemovalContent(true);
      area.getMarkerHelper().setFixedRotation(true);
      area.getMarkerHelper().setFixedTopLeft(true);
      area.getMarkerHelper().setFixedWidthHeight(true);
      area.getMarkerHelper().setFixedZ(true);
      area.getMarkerHelper().setFixedRemovalArea(true);
   }

   public static void calculateBoundingBox(Area area, RectF boundingBox) {
      RectF areaRect = new RectF();
      RectPointsF projection = new RectPointsF();

      // Uses the plain projection without border or decoration; sorting afterwards guarantees left
      // is at most right and top at most bottom.
      calculateProjection(area, projection);
      projection.getBoundingBox(boundingBox);

      boundingBox.sort();
   }

   public static void calculateProjection(Area area, RectPointsF calculatedProjection) {
      calculateProjection(area, calculatedProjection, false, false);
   }

   /**
    * Calculates the rotated corner points of the area, optionally enlarged by the border stroke
    * and by the decoration rect. On each edge the larger of both enlargements is used.
    */
   public static void calculateProjection(Area area, RectPointsF calculatedProjection, boolean withBorder, boolean withDecorationRect) {

      //left,top,right,bottom
      RectF areaRect = new RectF();

      area.get(areaRect);

      float stretchLeft = 0;
      float stretchTop = 0;
      float stretchRight = 0;
      float stretchBottom = 0;

      float borderStretch = 0;

      // Border growth applies only when requested and present; null settings leave it at 0, and
      // any settings type other than a color stroke throws.
      if (withBorder && area.hasAbstraction(AreaBorder.class)) {
         BorderSettings borderSettings = area.getAbstraction(AreaBorder.class).getBorderSettings();
         if (borderSettings != null) {
            if (borderSettings instanceof BorderColorStroke.BorderSettingsColorStroke) {
               BorderColorStroke.BorderSettingsColorStroke bsc = (BorderColorStroke.BorderSettingsColorStroke) borderSettings;
               float strokeWidth = bsc.width().get();
               float halfStroke = 0;
               // INSIDE adds nothing, CENTER half the stroke width and OUTSIDE the full width.
               switch (bsc.position().get()) {
                  case INSIDE:
                     break;
                  case CENTER:
                     halfStroke = strokeWidth / 2;
                     break;
                  case OUTSIDE:
                     halfStroke = strokeWidth;
                     break;
               }

               // The chosen stroke part is multiplied by 10: a CENTER stroke of width 2 gives
               // halfStroke 1 and borderStretch 10.
               borderStretch = halfStroke * 10;


            } else {
               throw new NotYetImplementedException("Unknown border type");
            }
         }
      }

      if (withDecorationRect) {
         // Each stretch is how far the decorated rect reaches past the area on that edge: area
         // left 100 and decorated left 80 give stretchLeft 20.
         Rect enlargedForDecoration = enlargeAreaForDecoration(area, null);
         stretchLeft = areaRect.left - enlargedForDecoration.getLeft();
         stretchRight = enlargedForDecoration.getRight() - areaRect.right;
         stretchTop = areaRect.top - enlargedForDecoration.getTop();
         stretchBottom = enlargedForDecoration.getBottom() - areaRect.bottom;


      }

      // use the larger of border stretch and decoration stretch on each edge
      if (borderStretch > stretchLeft) {
         areaRect.left -= borderStretch;
      } else {
         areaRect.left -= stretchLeft;
      }
      // With borderStretch 10, a stretchTop of 20 moves the top up by 20, while a stretchTop of 5
      // moves it up by 10.
      if (borderStretch > stretchTop) {
         areaRect.top -= borderStretch;
      } else {
         areaRect.top -= stretchTop;
      }
      if (borderStretch > stretchRight) {
         areaRect.right += borderStretch;
      } else {
         areaRect.right += stretchRight;
      }
      if (borderStretch > stretchBottom) {
         areaRect.bottom += borderStretch;
      } else {
         areaRect.bottom += stretchBottom;
      }

      float rotation = area.getRotation();
      // Rotation is about the area centre, so an uneven stretch does not move the pivot.
      float pivotX = area.getLeft() + area.getWidth() / 2f;
      float pivotY = area.getTop() + area.getHeight() / 2f;

      // The four corners of the grown, unrotated rect are rotated in place by the area's rotation
      // about the unstretched area centre.
      calculatedProjection.set(areaRect);
      Matrix m = new Matrix();
      m.reset();

      m.preRotate(rotation, pivotX, pivotY);

      m.mapPoints(calculatedProjection.coordinates);

   }


   /**
    * Calculate the area that is drawn if the decorationRect provides relative dimension of the base area.
    * Return dimension without rotation
    */
   public static Rect enlargeAreaForDecoration(Area area, Rect base) {

      // Without a given base, the unrotated area rect is used; an area lacking a decoration or a
      // relative rect returns that base unchanged.
      if (base == null) {
         base = new Rect(area.getLeft(), area.getTop(), area.getLeft() + area.getWidth(), area.getTop() + area.getHeight());
      }
      if (!area.hasAbstraction(AreaDecoration.class)) {
         return base;
      }

      Rect originRelativeRect = area.getAbstraction(AreaDecoration.class).getOriginRelativeRect();

      if (originRelativeRect == null) {
         return base;
      }

      // The relative rect gives the base's placement as fractions of the decorated rect. For
      // example, a base with left 100 and width 50 and a relative rect from 0.1 to 0.6 give width
      // 100, left 90 and right 190. A relative width or height of 0 makes these factors infinite.
      final float factorOriginRelWidth = 1f / originRelativeRect.getWidth();
      final float factorOriginRelHeight = 1f / originRelativeRect.getHeight();

      float l2 = base.getLeft() - (base.getWidth() * factorOriginRelWidth) * originRelativeRect.getLeft();
      float t2 = base.getTop() - (base.getHeight() * factorOriginRelHeight) * originRelativeRect.getTop();
      float r2 = l2 + base.getWidth() * factorOriginRelWidth;
      float b2 = t2 + base.getHeight() * factorOriginRelHeight;

      return new Rect(l2, t2, r2, b2);
   }

   public static float[] scaleMatrix_cropCenter(int imageWidth, int imageHeight, float areaWidth, float areaHeight) {


      double fitFactor = 1.0;

      // The area is padded by 2 in each dimension before fitting. The larger ratio is used so the
      // image covers the whole area. Example: image 200x100 and area 98x98 give 100x100, wF 0.5,
      // hF 1.0 and factor 1.0, with xOffset 50 and yOffset 0.
      areaWidth = areaWidth + 2;
      areaHeight = areaHeight + 2;

      double wF = ((double) (areaWidth)) / ((double) imageWidth);
      double hF = ((double) (areaHeight)) / ((double) imageHeight);

      fitFactor = wF > hF ? wF : hF;

      double w = ((double) imageWidth) * fitFactor;
      double h = ((double) imageHeight) * fitFactor;
      double xOffset = (w - areaWidth) / 2.0;
      double yOffset = (h - areaHeight) / 2.0;

      float[] matrixCreateIdentity = Matrix3f.matrixCreateIdentity();
      // Entries 0 and 4 hold the x and y scale, and 2 and 5 the x and y translation of the
      // row-major 3x3 matrix; the offsets shift the scaled image so its centre lies on the padded
      // area's centre.
      matrixCreateIdentity[0] = (float) fitFactor;
      matrixCreateIdentity[4] = (float) fitFactor;
      matrixCreateIdentity[2] -= xOffset;
      matrixCreateIdentity[5] -= yOffset;

      return matrixCreateIdentity;
   }

   public static float[] scaleMatrix_cropCenter(int originalWidth, int originalHeight,
                                                float targetWidth, float targetHeight, int rotation) {
      return scaleMatrix_cropCenter(originalWidth, originalHeight, targetWidth, targetHeight, rotation, false);
   }

   public static float[] scaleMatrix_cropCenter(int originalWidth, int originalHeight,
                                                float targetWidth, float targetHeight, int rotation, boolean ensureFullCoverage) {
      float fitFactor;
      targetWidth = targetWidth + 2;
      targetHeight = targetHeight + 2;

      float scaleTargetWidth = targetWidth;
      float scaleTargetHeight = targetHeight;

      // For odd multiples of 90, including -90 since -90 % 180 is -90, the fit uses swapped target
      // sides. Example: original 100x200, target 98x198 padded to 100x200, rotation 90, factor
      // max(2, 0.5) = 2.
      if (rotation % 180 != 0) {
         // Minus, Plus 90
         scaleTargetWidth = targetHeight;
         scaleTargetHeight = targetWidth;
      }

      fitFactor = Math.max(scaleTargetWidth / originalWidth, scaleTargetHeight / originalHeight);

      float[] matrixValues = new float[9];
      Matrix mc = new Matrix();
      mc.setScale(fitFactor, fitFactor);
      // Translation centres the scaled image in the unswapped target, and the rotation then turns
      // it about the target centre; ensureFullCoverage is not read here.
      float xOffset = (originalWidth * fitFactor - targetWidth) / 2;
      float yOffset = (originalHeight * fitFactor - targetHeight) / 2;
      mc.postTranslate(-xOffset, -yOffset);
      mc.postRotate(rotation, targetWidth / 2, targetHeight / 2);
      mc.getValues(matrixValues);

      return matrixValues;
   }

   public static float[] scaleMatrix_stretch(int imageWidth, int imageHeight,
                                             float areaWidth, float areaHeight, boolean addPadding) {

      areaWidth = areaWidth + (addPadding ? 2 : 0);
      areaHeight = areaHeight + (addPadding ? 2 : 0);


      // Independent factors make the image fill the area exactly: image 200x100 into area 50x50
      // gives x scale 0.25 and y scale 0.5. Since w and h equal the area sides, both offsets come
      // out zero apart from rounding.
      double wF = ((double) (areaWidth)) / ((double) imageWidth);
      double hF = ((double) (areaHeight)) / ((double) imageHeight);

      double w = ((double) imageWidth) * wF;
      double h = ((double) imageHeight) * hF;
      double xOffset = (w - areaWidth) / 2.0;
      double yOffset = (h - areaHeight) / 2.0;

      float[] matrixCreateIdentity = Matrix3f.matrixCreateIdentity();
      matrixCreateIdentity[0] = (float) wF;
      matrixCreateIdentity[4] = (float) hF;
      matrixCreateIdentity[2] -= xOffset;
      matrixCreateIdentity[5] -= yOffset;

      return matrixCreateIdentity;
   }

   public static float[] identityMatrix() {
      return new float[]{
         1, 0, 0,
         0, 1, 0,
         0, 0, 1
      };
   }

   public static void scale_stretch(Dimension origImgDim, AreaImage img, boolean isPadding) throws IOException {

      // Rejects a null AreaImage or one without an image before any matrix is built.
      if (img == null || img.getImage() == null) {
         throw new IllegalArgumentException();
      }

      float[] mbrc = scaleMatrix_stretch(origImgDim.getWidth(), origImgDim.getHeight(), img.getArea().getWidth(),
         img.getArea().getHeight(), isPadding);

      img.setImageMatrix(mbrc);
      updateEffectMatrices(img, mbrc);
   }

   public static void setIdentityMatrix(AreaImage img) {
      float[] mbrc = identityMatrix();
      img.setImageMatrix(mbrc);
      updateEffectMatrices(img, mbrc);
   }


   /**
    * Recalculate the transforms of the AreaImage so that the image is displayed clipped in the center of the area.
    */

   public static void scale_cropCenter(Dimension origImgDim, AreaImage img) throws IOException {

      if (img == null || img.getImage() == null) {
         throw new IllegalArgumentException();
      }

      float[] mbrc = scaleMatrix_cropCenter(origImgDim.getWidth(), origImgDim.getHeight(), img.getArea().getWidth(),
         img.getArea().getHeight());

      img.setImageMatrix(mbrc);
      updateEffectMatrices(img, mbrc);
   }

   public static void scale_cropCenter(Dimension origImgDim, AreaImage img, int rotation) throws IOException {

      if (img == null || img.getImage() == null) {
         throw new IllegalArgumentException();
      }

      float[] mbrc = scaleMatrix_cropCenter(origImgDim.getWidth(), origImgDim.getHeight(), img.getArea().getWidth(),
         img.getArea().getHeight(), rotation);

      img.setImageMatrix(mbrc);
      updateEffectMatrices(img, mbrc);
   }

   public static boolean resetMatrixSafely(AreaImage areaImage, ImgDimProvider imgDimProvider) {
      try {
         // An empty image gets the identity matrix only when its area has no AREA_SET_ENTANGLED
         // markers; either way it counts as success.
         if (areaImage.isEmpty()) {
            if (areaImage.getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0) {
               setIdentityMatrix(areaImage);
            }
            return true;
         }
         // The fit uses the size the provider reports for the rotated image, not the stored area
         // size.
         final Dimension dim = imgDimProvider.getRotImageSize(areaImage.getImage());
         switch (areaImage.getScaleType()) {
            case CROP:
               scale_cropCenter(dim, areaImage);
               break;
            case FIT:
               // The FIT path sets the image matrix inside scale_fitArea without calling
               // updateEffectMatrices.
               scale_fitArea(dim, areaImage);
               break;
            default:
               throw new NotYetImplementedException("scale type is unknown");
         }

         return true;
      } catch (Exception e) {
         LoggerFactory.getLogger(UtilWDYPPM.class).warn("can't scale_cropCenter");
         setIdentityMatrix(areaImage);
         areaImage.getArea().getMarkerHelper().getAreaFlags().put(Markers.AreaFlag.IMAGE_MATRIX_WRONG);
         return false;
      }
   }

   /**
    * Resizes the image such that it fits inside the area without stretching
    */
   static void scale_fitArea(Dimension origImgDim, AreaImage img) {
      final IMatrix matrix = new Matrix();
      final EnumSet<Gravity> imageGravity = EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL);
      final RectF resultRect = new RectF();
      final Area area = img.getArea();
      // Sizes are rounded up to whole units before fitting, so an area 99.5 wide is treated as
      // 100.
      final Scale scaleFit = Scale.scaleToFitInside((int) Math.ceil(area.getWidth()), (int) Math.ceil(area.getHeight()));
      scaleFit.applicationMatrix(matrix, resultRect, origImgDim, imageGravity,
         new Dimension((int) Math.ceil(area.getWidth()), (int) Math.ceil(area.getHeight())),
         EnumSet.of(Gravity.TOP, Gravity.LEFT));

      // The area itself is shrunk to the fitted rect and shifted by half the difference so its
      // centre stays put: a 100x50 area at x 0 with a 50-wide result becomes 50 wide at x 25.
      float deltaX = area.getWidth() - resultRect.width();
      float deltaY = area.getHeight() - resultRect.height();

      area.setLeft(area.getLeft() + deltaX / 2);
      area.setTop(area.getTop() + deltaY / 2);

      area.setWidth(area.getWidth() - deltaX);
      area.setHeight(area.getHeight() - deltaY);

      final float[] temp = new float[9];
      matrix.getValues(temp);

      img.setImageMatrix(temp);
   }

   /**
    * A null matrix makes updateEffectMatrices read the current image matrix.
    */
   public static void updateEffectMatrices(AreaImage image) {
      updateEffectMatrices(image, null);
   }


   /**
    * Iterates the effect list of the area image and updates all occurrences of SubBitmapIntrinsics
    * and bind to the original ImageEffect declaration.
    */
   public static void updateEffectMatrices(AreaImage image, float[] matrix) {
      List<FilterSettings> lst = image.getImageEffects();

      if (lst != null) {

         for (FilterSettings fs : lst) {
            if (fs instanceof SubBitmapIntrinsicSettings) {
               // The matrix is read from the image at most once, at the first
               // SubBitmapIntrinsicSettings, and that one array is passed to every such effect
               // together with the area size.
               if (matrix == null) {
                  matrix = new float[9];
                  image.getImageMatrix(matrix);
               }
               SubBitmapIntrinsics sbi = new SubBitmapIntrinsics(matrix, image.getArea().getWidth(), image.getArea().getHeight());
               ((SubBitmapIntrinsicSettings) fs).subBitmap().set(sbi);
            }
         }

      }

   }

   public static Orientation getOrientation(ProjectDocument doc, GroupId id) {
      // Only areas of the USER subgroup vote; no areas at all gives DEFAULT.
      SubGroup group = doc.getGroup(id).getSubGroup(SubGroupId.USER());
      List<Area> areas = group.getSortedAreas();

      Map<Orientation, RefInt> mapping = new HashMap<Orientation, RefInt>();

      mapping.put(Orientation.DEFAULT, new RefInt());
      mapping.put(Orientation.ROT_MINUS_90, new RefInt());
      mapping.put(Orientation.ROT_PLUS_90, new RefInt());
      mapping.put(Orientation.ROT_180, new RefInt());

      Matrix jMatrix = new Matrix();
      float[] storeMatrix = new float[9];
      float[] destA_xy = new float[2];

      float[] destB_xy = new float[2];

      for (Area a : areas) {
         // Areas that are not images, or have empty images, vote with their own rotation.
         int areaImgRotation = 0;
         if (a.getType() == AreaType.Image) {
            AreaImage img = a.getAbstraction(AreaImage.class);
            if (!img.isEmpty()) {

               img.getImageMatrix(storeMatrix);
               jMatrix.setValues(storeMatrix);

               destA_xy[0] = 0;
               destA_xy[1] = 0;
               jMatrix.mapPoints(destA_xy);

               destB_xy[0] = 0;
               destB_xy[1] = 1;
               jMatrix.mapPoints(destB_xy);

               // Subtracting the mapped origin removes the translation, leaving the direction the
               // image's unit y axis takes, which is measured against (0, 1).
               destB_xy[0] -= destA_xy[0];
               destB_xy[1] -= destA_xy[1];

               // vertical
               areaImgRotation = (int) UtilMath.getAgle(0, 1, destB_xy[0], destB_xy[1]);
            }
         }
         // the areaImgRotation is the angle of the image inside the area, a.getRotation() is the
         // angle of the area; the difference is the effective rotation of the content
         int areaRotationRegardingImage = a.getRotation() - areaImgRotation;
         final Orientation orientation = Orientation.getOrientation(areaRotationRegardingImage);
         mapping.get(orientation).incrementAfter();

      }
      // now take the best over all areas
      Orientation bestOrientation = Orientation.DEFAULT;
      // Candidates are checked in the order DEFAULT, ROT_MINUS_90, ROT_PLUS_90, ROT_180, and only
      // a strictly higher count replaces the current best, so a tie keeps the earlier one.
      int votes = mapping.get(bestOrientation).get();
      if (mapping.get(Orientation.ROT_MINUS_90).get() > votes) {
         bestOrientation = Orientation.ROT_MINUS_90;
         votes = mapping.get(bestOrientation).get();
      }
      if (mapping.get(Orientation.ROT_PLUS_90).get() > votes) {
         bestOrientation = Orientation.ROT_PLUS_90;
         votes = mapping.get(bestOrientation).get();
      }
      if (mapping.get(Orientation.ROT_180).get() > votes) {
         bestOrientation = Orientation.ROT_180;
         votes = mapping.get(bestOrientation).get();
      }


      return bestOrientation;

   }

   public enum Orientation {
      DEFAULT,
      ROT_PLUS_90,
      ROT_MINUS_90,
      ROT_180;

      public static boolean isWidthHeightSwapped(Orientation or) {
         return or == ROT_MINUS_90 || or == ROT_PLUS_90;
      }

      public static boolean hasRotation(Orientation or) {
         return or != DEFAULT;
      }

      /**
       * Maps DEFAULT to 0, ROT_PLUS_90 to 90, ROT_MINUS_90 to -90 and ROT_180 to 180.
       */
      public static int getRotation(Orientation or) {
         int rot = 0;
         switch (or) {
            case DEFAULT:
               rot = 0;
               break;
            case ROT_PLUS_90:
               rot = 90;
               break;
            case ROT_MINUS_90:
               rot = -90;
               break;
            case ROT_180:
               rot = 180;
               break;
         }
         return rot;
      }

      public int getRotationDegree() {
         return getRotation(this);
      }

      /**
       * Buckets of 90 degrees centred on each orientation: (45,135] is ROT_PLUS_90, (135,225] is
       * ROT_180, (225,315] is ROT_MINUS_90 and everything else is DEFAULT, including exactly 45.
       * Example: -100 stays -100 after % 360, becomes 260 and maps to ROT_MINUS_90.
       */
      public static Orientation getOrientation(int value) {
         // normalize
         value = value % 360;
         // force positive
         if (value < 0) {
            value += 360;
         }

         if (value > 45 && value <= 45 + 90) {
            return Orientation.ROT_PLUS_90;
         }

         if (value > 45 + 90 && value <= 45 + 90 + 90) {
            return Orientation.ROT_180;
         }
         if (value > 45 + 90 + 90 && value <= 45 + 90 + 90 + 90) {
            return Orientation.ROT_MINUS_90;
         }


         return Orientation.DEFAULT;
      }

   }


   public static boolean rotateArea(Area area, Orientation o) {
      int rotationDegree = Orientation.getRotation(o);

      // Quarter turns swap the sides and move the top-left so the centre stays. Example: 100x50 at
      // (0,0) becomes 50x100 at (25,-25), and the centre stays at (50,25).
      if (rotationDegree % 180 != 0) {
         float tmp = area.getWidth();
         area.setWidth(area.getHeight());
         area.setHeight(tmp);
         float growRight = area.getHeight() - area.getWidth();
         float growBottom = area.getWidth() - area.getHeight();
         area.setLeft(area.getLeft() + growRight / 2f);
         area.setTop(area.getTop() + growBottom / 2f);
      }
      // Adds the degrees without normalizing, so 270 plus 180 is stored as 450; the method reports
      // success in every case.
      area.setRotation(area.getRotation() + rotationDegree);
      return true;

   }

}
