/*
 * Static helpers for areas and their image matrices. calculateProjection rotates an area's
 * rectangle about its centre, and calculateBoundingBox takes the sorted bounds of that shape. The
 * scaleMatrix methods build 3x3 row-major arrays with scale at 0 and 4 and translation at 2 and 5,
 * fitting an image to an area by crop-to-fill or by stretch. The scale wrappers take a given image
 * size, or decode it through getImageSize, and store the matrix on the AreaImage. getOrientation
 * counts the effective rotation of the user subgroup's areas in a group and returns the most
 * common Orientation.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RectPointsF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.lang.RefInt;
import de.brilaro.core.math.Matrix3f;
import de.brilaro.core.math.UtilMath;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class UtilWDYPPM {
    public static void setArtwork(Area area) {
        // Sets all six fixed flags and clears none, so calling it again changes nothing.
        area.setFixedContent(true);
        area.setFixedRotation(true);
        area.setFixedTopLeft(true);
        area.setFixedWidthHeight(true);
        area.setFixedZ(true);
        area.setFixedRemoval(true);
    }

    /**
     * calculates an userFriendly (!) bounding box
     * 
     * @param area
     */
    public static void calculateBoundingBox(Area area, RectF result) {
        RectPointsF rr = new RectPointsF();
        // Example: a 100 by 50 rectangle at 0,0 rotated 90 degrees about 50,25 has corners
        // spanning x 25 to 75 and y -25 to 75, so the box is 50 wide and 100 tall.
        calculateProjection(area, rr);
        rr.getBoundingBox(result);
        result.sort();
    }

    public static void calculateProjection(Area area, RectPointsF result) {

        RectF r = new RectF();
        area.get(r);
        float rot = area.getRotation();

        // TODO hole da besser die orginalsize weil das objekt auch gedreht sein kann aus irgendwelchen gruenden

        float left = r.left;
        float top = r.top;
        float w = r.width();
        float h = r.height();

        float halfW = w / 2f;
        float halfH = h / 2f;
        float cx = halfW + left;
        float cy = halfH + top;

        // The corners of the unrotated rectangle are copied into result first, then rotated in
        // place about the centre by the area's rotation.
        result.set(r);

        Matrix mat = new Matrix();
        mat.reset();
        mat.preRotate(rot, cx, cy);
        float[] pts = result.coordinates;
        mat.mapPoints(pts);
    }

    public static float[] scaleMatrix_cropCenter(int imageWidth, int imageHeight, float areaWidth, float areaHeight) {
        //TODO testen
        float areaWidthPadding = 2;
        float areaHeightPadding = 2;
        // compute scale factor
        double s1 = (double) (areaWidth + areaWidthPadding) / imageWidth;
        double s2 = (double) (areaHeight + areaHeightPadding) / imageHeight;
        double scale = s1 > s2 ? s1 : s2;

        float[] m = Matrix3f.matrixCreateIdentity();
        m[4] = m[0] = (float) scale;
        // center the scaled image in the area
        m[2] -= (float) (imageWidth * scale - (areaWidth + areaWidthPadding)) / 2f;
        m[5] -= (float) (imageHeight * scale - (areaHeight + areaHeightPadding)) / 2f;
        return m;
    }

    public static float[] scaleMatrix_cropCenter(int imageWidth, int imageHeight, float areaWidth, float areaHeight, int angleInDegree) {

        // compute scale factor
        //TODO testen
        float areaWidthPadding = 2;
        float areaHeightPadding = 2;
        float scale = (areaWidth + areaWidthPadding) / (float) imageWidth;
        float s2 = (areaHeight + areaHeightPadding) / (float) imageHeight;

        // Without a plus or minus 90 angle this keeps the larger ratio. At exactly 90 or -90 the
        // image sides are swapped in the ratio (270 does not count). Example: image 200x100, area
        // 98x98 and angle 90 give a scale of 100/200 = 0.5.
        if (scale > s2) {
            if (angleInDegree == 90 || angleInDegree == -90) {
                scale = (areaWidth + areaWidthPadding) / (float) imageHeight;
            }
        } else {
            if (angleInDegree == 90 || angleInDegree == -90) {
                scale = (areaHeight + areaHeightPadding) / (float) imageWidth;
            } else {
                scale = s2;
            }

        }

        float[] matrix = new float[9];
        Matrix mat = new Matrix();
        mat.setScale(scale, scale);
        // Centres the scaled, unrotated image in the padded area, then rotates about the padded
        // centre; with the example above that is a translation of 0, 25 and a 90-degree turn about
        // 50, 50.
        mat.postTranslate(-(imageWidth * scale - (areaWidth + areaWidthPadding)) / 2f, -(imageHeight * scale - (areaHeight + areaHeightPadding)) / 2f);

        mat.postRotate(angleInDegree, (areaWidth + areaWidthPadding) / 2f, (areaHeight + areaHeightPadding) / 2f);

        mat.getValues(matrix);
        return matrix;
    }


    public static float[] scaleMatrix_stretch(int imageWidth, int imageHeight, float areaWidth, float areaHeight, boolean isArtwork) {
        //TODO testen
        float areaWidthPadding = isArtwork ? 2 : 0;
        float areaHeightPadding = isArtwork ? 2 : 0;
        // compute scale factor
        double s1 = (double) (areaWidth + areaWidthPadding) / imageWidth;
        double s2 = (double) (areaHeight + areaHeightPadding) / imageHeight;

        float[] m = Matrix3f.matrixCreateIdentity();
        m[0] = (float) s1;
        m[4] = (float) s2;
        // center the scaled image in the area
        m[2] -= (float) (imageWidth * s1 - (areaWidth + areaWidthPadding)) / 2f;
        m[5] -= (float) (imageHeight * s2 - (areaHeight + areaHeightPadding)) / 2f;
        return m;
    }

    public static float[] identityMatrix() {
        // Row-major 3x3 identity with ones at indices 0, 4 and 8.
        float[] identity = new float[9];
        int k = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (i == j) {
                    identity[k] = 1;
                } else {
                    identity[k] = 0;
                }
                k++;
            }

        }
        return identity;

    }


    public static void scale_stretch(Dimension imageSize, AreaImage areaImage, boolean isArtwork) throws IOException {
        // Requires an AreaImage with an image; the passed size is used as is, so the caller
        // decides whether it is the rotated size.
        if (areaImage == null || areaImage.getImage() == null) {
            throw new IllegalArgumentException();
        }
        areaImage.setImageMatrix(scaleMatrix_stretch(imageSize.getWidth(), imageSize.getHeight(), areaImage.getArea().getWidth(), areaImage.getArea()
                .getHeight(), isArtwork));
    }

    public static void setIdentityMatrix(AreaImage areaImage) {
        areaImage.setImageMatrix(identityMatrix());
    }

    public static void scale_cropCenter(Dimension imageSize, AreaImage areaImage) throws IOException {
        if (areaImage == null || areaImage.getImage() == null) {
            throw new IllegalArgumentException();
        }
        areaImage.setImageMatrix(scaleMatrix_cropCenter(imageSize.getWidth(), imageSize.getHeight(), areaImage.getArea().getWidth(), areaImage.getArea()
                .getHeight()));
    }

    public static void scale_cropCenter(Dimension imageSize, AreaImage areaImage, int angleInDegree) throws IOException {
        if (areaImage == null || areaImage.getImage() == null) {
            throw new IllegalArgumentException();
        }

        areaImage.setImageMatrix(scaleMatrix_cropCenter(imageSize.getWidth(), imageSize.getHeight(), areaImage.getArea().getWidth(), areaImage.getArea()
                .getHeight(), angleInDegree));
    }

    public static boolean resetMatrixSafely(AreaImage areaImage,ImgDimProvider provider){
        try {
            // Any exception from the size lookup or the crop-centre step is logged as a warning,
            // and the image falls back to the identity matrix; the return value tells whether
            // crop-centre succeeded.
            Dimension dimension = provider.getRotImageSize(areaImage.getImage());
            UtilWDYPPM.scale_cropCenter(dimension, areaImage);
            return true;
        } catch (Exception e) {
            LoggerFactory.getLogger(UtilWDYPPM.class).warn("can't scale_cropCenter");
            UtilWDYPPM.setIdentityMatrix(areaImage);
            return false;
        }
    }

    public static void scale_stretch(DataSourcePool dataSourcePool, AreaImage areaImage, boolean isArtwork) throws IOException {
        if (areaImage == null || areaImage.getImage() == null) {
            throw new IllegalArgumentException();
        }
        // Decoded with accountForRotation true, so the matrix is based on the image's rotated
        // size.
        Dimension dimension = getImageSize(dataSourcePool, areaImage.getImage(), true);
        areaImage.setImageMatrix(scaleMatrix_stretch(dimension.getWidth(), dimension.getHeight(), areaImage.getArea().getWidth(), areaImage.getArea()
                .getHeight(), isArtwork));
    }

    public static void scale_cropCenter(DataSourcePool dataSourcePool, AreaImage areaImage) throws IOException {
        if (areaImage == null || areaImage.getImage() == null) {
            throw new IllegalArgumentException();
        }

        Dimension dimension = getImageSize(dataSourcePool, areaImage.getImage(), true);
        areaImage.setImageMatrix(scaleMatrix_cropCenter(dimension.getWidth(), dimension.getHeight(), areaImage.getArea().getWidth(), areaImage.getArea()
                .getHeight()));
    }

    public static void scale_cropCenter(DataSourcePool dataSourcePool, AreaImage areaImage, int angleInDegree) throws IOException {
        if (areaImage == null || areaImage.getImage() == null) {
            throw new IllegalArgumentException();
        }
        Dimension dimension = getImageSize(dataSourcePool, areaImage.getImage(), true);

        areaImage.setImageMatrix(scaleMatrix_cropCenter(dimension.getWidth(), dimension.getHeight(), areaImage.getArea().getWidth(), areaImage.getArea()
                .getHeight(), angleInDegree));
    }

    public static final Dimension getImageSize(DataSourcePool pool, Id id, boolean accountForRotation) throws IOException {

        // Decodes only the image info with no load flags, then picks the rotated or unrotated
        // size; a decode error is wrapped in an IOException.
        Result<Dimension, com.brilaro.wdg.DecErr> r = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), pool, id, new BitmapLookAndFeel.LoadFlag[0])
                .ifOk((info) -> {
                    if (accountForRotation) {
                        return Result.ok(info.getRotatedSize());
                    } else {
                        return Result.ok(info.getUnrotatedSize());
                    }
                });
        if (!r.isOk()) {
            throw new IOException(new Err.ErrException(r.getErr(), 0));
        } else {
            return r.get();
        }

    }


    public static Orientation getOrientation(ProjectDocument document, GroupId groupId) {
        List<Area> areas = document.getGroup(groupId).getSubGroup(SubGroupId.USER()).getSortedAreas();


        // All four counters exist before the loop, so the lookups at the end and inside the loop
        // always find one.
        HashMap<Orientation, RefInt> count = new HashMap<Orientation, RefInt>();

        //Initialisierung
        count.put(Orientation.DEFAULT, new RefInt());
        count.put(Orientation.ROT_MINUS_90, new RefInt());
        count.put(Orientation.ROT_PLUS_90, new RefInt());
        count.put(Orientation.ROT_180, new RefInt());

        Matrix matrix1 = new Matrix();
        float[] matrix2 = new float[9];
        float[] line1 = new float[2];
        float[] line2 = new float[2];

        for (Area a : areas) {
            int rotAreaImage = 0;
            // Only non-empty image areas have their own image rotation; all other areas count with
            // an image rotation of 0.
            if (a.getType() == AreaType.Image) {
                AreaImage ai = a.getAbstraction(AreaImage.class);
                if (!ai.isEmpty()) {
                    ai.getImageMatrix(matrix2);
                    matrix1.setValues(matrix2);

                    line1[0] = 0;
                    line1[1] = 0;
                    matrix1.mapPoints(line1);
                    line2[0] = 0;
                    line2[1] = 1;
                    matrix1.mapPoints(line2);

                    // Subtracting the mapped origin removes translation, leaving only the
                    // direction that the matrix gives the unit y vector.
                    line2[0] = line2[0] - line1[0];
                    line2[1] = line2[1] - line1[1];

                    // UtilMath measures the angle between the unit y vector and the mapped one; it
                    // is truncated to whole degrees.
                    rotAreaImage = (int) UtilMath.getAgle(0, 1, line2[0], line2[1]);
                }

            }


            // The area rotation minus the image rotation is binned into one of the four
            // orientations and counted.
            count.get(Orientation.getOrientation(a.getRotation() - rotAreaImage)).incrementAfter();

        }

        Orientation orientation = Orientation.DEFAULT;
        int c = count.get(orientation).get();

        // Only a strictly larger count replaces the current choice, so ties go to DEFAULT, then
        // ROT_MINUS_90, then ROT_PLUS_90. Counts of 2, 2, 0 and 2 give DEFAULT, and no areas also
        // give DEFAULT.
        if (count.get(Orientation.ROT_MINUS_90).get() > c) {
            orientation = Orientation.ROT_MINUS_90;
            c = count.get(orientation).get();
        }
        if (count.get(Orientation.ROT_PLUS_90).get() > c) {
            orientation = Orientation.ROT_PLUS_90;
            c = count.get(orientation).get();
        }

        if (count.get(Orientation.ROT_180).get() > c) {
            orientation = Orientation.ROT_180;
        }
        return orientation;
    }

    public enum Orientation {
        DEFAULT, ROT_PLUS_90, ROT_MINUS_90, ROT_180;

        public static boolean isWidthHeightSwapped(Orientation orientation) {
            // A quarter turn either way swaps the visible width and height.
            return orientation == ROT_MINUS_90 || orientation == ROT_PLUS_90;
        }

        public static boolean hasRotation(Orientation orientation) {
            return orientation != DEFAULT;
        }

        public static int getRotation(Orientation orientation) {
            switch (orientation) {
                case ROT_180:
                    return 180;
                case ROT_MINUS_90:
                    return -90;
                case ROT_PLUS_90:
                    return 90;
                default:
                    return 0;
            }
        }

        public int getRotationDegree() {
            return getRotation(this);
        }


        public static Orientation getOrientation(int angleInDegree) {
            // Java's % keeps the sign, so negative angles are shifted into 0 to 359: -90 becomes
            // 270 and maps to ROT_PLUS_90. Lower bounds are exclusive: 45 gives DEFAULT, 90 gives
            // ROT_MINUS_90, 180 gives ROT_180, and 316 gives DEFAULT.
            angleInDegree = angleInDegree % 360;
            if (angleInDegree < 0) {
                angleInDegree += 360;
            }

            if (angleInDegree > 45 && angleInDegree <= 135) {
                return ROT_MINUS_90;

            }
            if (angleInDegree > 135 && angleInDegree <= 225) {
                return ROT_180;

            }
            if (angleInDegree > 225 && angleInDegree <= 315) {
                return ROT_PLUS_90;
            }
            return DEFAULT;
        }
    }
}
