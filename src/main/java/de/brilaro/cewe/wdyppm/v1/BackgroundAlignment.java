/*
 * Turns a background alignment into the float matrix that places a background image in its area.
 * getInnerMatrix decodes the image info through the data source pool and takes the image's rotated
 * size. It also takes the parent group's single-page bleed plane and builds a crop-center scale
 * matrix from both. When the background has a rotation, the rotation-aware overload is used. LEFT,
 * CENTER and RIGHT then overwrite matrix element 2 to shift the image. CENTER2 and
 * CROP_CENTER_SINGLE_PAGE instead first require that the area exactly matches the bleed plane. The
 * string lookup and numeric ids follow the same pattern as the other background enums.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.skia.SkiaGraphics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import std.Result;
import std.datasource.DataSourcePool;

/**
 * How the background shall be scaled / cropped
 */
public enum BackgroundAlignment {
    LEFT(1),
    CENTER(2),
    RIGHT(3),
    CENTER2(4),
    //expected to be cropped to fill the available area
    //area width and height must match the single page bleed plane
    CROP_CENTER_SINGLE_PAGE(5);

    /**
     * Keys are constant names, because toString is not overridden, for example
     * "CROP_CENTER_SINGLE_PAGE". fromString returns null for any other string, including one that
     * differs only in case.
     */
    private static final Map<String, BackgroundAlignment> stringToEnum = new HashMap<>();

    static {
        for (BackgroundAlignment value : values()) {
            stringToEnum.put(value.toString(), value);
        }
    }

    /**
     * The numeric code is fixed for each constant, from 1 to 5, and does not follow the ordinal
     * (LEFT has ordinal 0 but id 1).
     */
    private final int id;

    private BackgroundAlignment(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static BackgroundAlignment fromString(String string) {
        return stringToEnum.get(string);
    }

    /**
     * The switch uses this constant, while the null guard reads areaBackground.getAlignment(). So
     * any non-null stored alignment passes the guard, whichever constant the method is called on.
     */
    public float[] getInnerMatrix(DataSourcePool dsPool, AreaProductionBackground areaBackground)
            throws IOException {
        // With no alignment or no background image, the identity matrix is returned before any
        // image is decoded.
        if (areaBackground.getAlignment() == null || areaBackground.getBackground() == null) {
            return UtilWDYPPM.identityMatrix();
        }
        // A decoding failure is rethrown as an IOException that wraps the decoder error, so
        // callers handle it with the same exception type as I/O failures.
        Result<ImageInfo, DecErr> res = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), dsPool,
                areaBackground.getBackground(), new BitmapLookAndFeel.LoadFlag[0]);
        if (res.hasErr()) {
            throw new IOException(res.getErr().asException());
        }
        ImageInfo info = res.get();
        Dimension size = info.getRotatedSize(); //accounts for rotation
        // Every mode scales against the bleed plane of the area's parent group, not against the
        // area's own size.
        float parentGroupWidth = areaBackground.getArea().getParentGroup().getPlane(PlaneType.SinglePageBleed).getWidth();
        float parentGroupHeight = areaBackground.getArea()
                .getParentGroup()
                .getPlane(PlaneType.SinglePageBleed)
                .getHeight();

        switch (this) {
            case LEFT:
                float leftPageCutWidth = areaBackground.getArea()
                        .getParentGroup()
                        .getPlane(PlaneType.LeftPageCut)
                        .getWidth();
                float leftPageCutHeight = areaBackground.getArea()
                        .getParentGroup()
                        .getPlane(PlaneType.LeftPageCut)
                        .getHeight();

                float leftOffsetToCenter = areaBackground.getArea().getWidth();

                float[] innerMatrix;
                // When a rotation is set, the overload that also takes the degree and a flag is
                // chosen. LEFT, CENTER, CENTER2 and RIGHT pass true, and only
                // CROP_CENTER_SINGLE_PAGE passes false.
                if (areaBackground.getRotation() != null) {
                    innerMatrix = UtilWDYPPM.scaleMatrix_cropCenter(
                            size.getWidth(), size.getHeight(),
                            parentGroupWidth, parentGroupHeight,
                            areaBackground.getRotation().getDegree(),
                            true
                    );
                } else {
                    innerMatrix = UtilWDYPPM.scaleMatrix_cropCenter(
                            size.getWidth(), size.getHeight(),
                            parentGroupWidth, parentGroupHeight
                    );
                }

                //shift the image horizontally
                innerMatrix[2] = -(parentGroupWidth / 2F - areaBackground.getArea().getWidth());

                // Element 2 was overwritten just above. With a bleed width of 200 and an area
                // width of 100, the value is -(100 - 100) = 0. An area width of 80 gives -(100 -
                // 80) = -20.
                return innerMatrix;
            case CENTER:
                if (areaBackground.getRotation() != null) {
                    innerMatrix = UtilWDYPPM.scaleMatrix_cropCenter(
                            size.getWidth(), size.getHeight(),
                            parentGroupWidth, parentGroupHeight,
                            areaBackground.getRotation().getDegree(),
                            true
                    );
                } else {
                    innerMatrix = UtilWDYPPM.scaleMatrix_cropCenter(
                            size.getWidth(), size.getHeight(),
                            parentGroupWidth, parentGroupHeight
                    );
                }

                //shift the image to the center
                innerMatrix[2] = -(parentGroupWidth / 2F - areaBackground.getArea().getWidth() / 2F);

                // Element 2 here is half the bleed width minus half the area width, negated. With
                // a bleed width of 200 and an area width of 100, that is -(100 - 50) = -50.
                return innerMatrix;
            case CENTER2:
                // Exact float equality is required. An area even slightly off the bleed plane size
                // throws a RuntimeException that names both values, and no matrix is returned.
                if (areaBackground.getArea().getWidth() != parentGroupWidth) {
                    throw new RuntimeException("expected that width is " + parentGroupWidth + " but area is " + areaBackground.getArea().getWidth());
                }
                if (areaBackground.getArea().getHeight() != parentGroupHeight) {
                    throw new RuntimeException("expected that height is " + parentGroupHeight + " but area is " + areaBackground.getArea().getHeight());
                }
                if (areaBackground.getRotation() != null) {
                    innerMatrix = UtilWDYPPM.scaleMatrix_cropCenter(
                            size.getWidth(), size.getHeight(),
                            parentGroupWidth, parentGroupHeight,
                            areaBackground.getRotation().getDegree(),
                            true
                    );
                } else {
                    innerMatrix = UtilWDYPPM.scaleMatrix_cropCenter(
                            size.getWidth(), size.getHeight(),
                            parentGroupWidth, parentGroupHeight
                    );
                }

                // Unlike LEFT, CENTER and RIGHT, element 2 keeps the value computed by
                // scaleMatrix_cropCenter.
                return innerMatrix;
            case CROP_CENTER_SINGLE_PAGE:
                // The size checks are the same as in CENTER2. The only difference from CENTER2 is
                // the false flag passed when a rotation is set; without a rotation both produce
                // the same matrix.
                if (areaBackground.getArea().getWidth() != parentGroupWidth) {
                    throw new RuntimeException("expected that width is " + parentGroupWidth + " but area is " + areaBackground.getArea().getWidth());
                }
                if (areaBackground.getArea().getHeight() != parentGroupHeight) {
                    throw new RuntimeException("expected that height is " + parentGroupHeight + " but area is " + areaBackground.getArea().getHeight());
                }
                if (areaBackground.getRotation() != null) {
                    innerMatrix = UtilWDYPPM.scaleMatrix_cropCenter(
                            size.getWidth(), size.getHeight(),
                            parentGroupWidth, parentGroupHeight,
                            areaBackground.getRotation().getDegree(),
                            false
                    );
                } else {
                    innerMatrix = UtilWDYPPM.scaleMatrix_cropCenter(
                            size.getWidth(), size.getHeight(),
                            parentGroupWidth, parentGroupHeight
                    );
                }
                return innerMatrix;
            case RIGHT:

                float rightPageCutWidth = areaBackground.getArea()
                        .getParentGroup()
                        .getPlane(PlaneType.RightPageCut)
                        .getWidth();
                float rightPageCutHeight = areaBackground.getArea()
                        .getParentGroup()
                        .getPlane(PlaneType.RightPageCut)
                        .getHeight();

                if (areaBackground.getRotation() != null) {
                    innerMatrix = UtilWDYPPM.scaleMatrix_cropCenter(
                            size.getWidth(), size.getHeight(),
                            parentGroupWidth, parentGroupHeight,
                            areaBackground.getRotation().getDegree(),
                            true
                    );
                } else {
                    innerMatrix = UtilWDYPPM.scaleMatrix_cropCenter(
                            size.getWidth(), size.getHeight(),
                            parentGroupWidth, parentGroupHeight
                    );
                }

                //shift the image horizontally
                innerMatrix[2] = -(parentGroupWidth / 2F);

                // This shift ignores the area width and depends only on the bleed width. For a
                // bleed width of 200 it is always -100.
                return innerMatrix;
        }

        // Java needs a statement after a switch that has no default. All five constants are
        // handled above, so this line is reached only for a constant the switch lacks.
        throw new InternalError();
    }

}
