package de.brilaro.core.math;

import de.brilaro.core.graphics.Rect;

/**
 * various numeric functions for the android platform
 */
public class UtilMath {
    /**
     * The two golden-ratio parts add up to 1: 0.38196602 + 0.618034 ≈ 1.0.
     */
    public static final float GOLDEN_RATION_LOWER = 0.38196602f;
    public static final float GOLDEN_RATION_UPPER = 0.618034f; // golden ratio (also 1 - GOLDEN_RATION_LOWER)
    /**
     * Multiply millimetres by this to get inches, e.g. 25.4 mm * 0.03937008 ≈ 1.0 inch.
     */
    public static final float MM_TO_INCH = 0.03937008f; // as 1 (eins) durch 25.4


    /**
     * @param startX x-coordinate of the start point
     * @param startY y-coordinate of the start point
     * @param endX   x-coordinate of the end point
     * @param endY   y-coordinate of the end point
     * @param refX   x-coordinate of the reference point
     * @param refY   y-coordinate of the reference point
     * @return the angle, in degrees, of reference angle to the line defined by the two given points.
     */
    public static final double getAgle(float startX, float startY, float endX, float endY, float refX, float refY) {

        // Both vectors are moved so that the start point is the origin, one to the end point and
        // one to the reference point, so the angle is measured at the start point.
        return getAgle(endX - startX, endY - startY, refX - startX, refY - startY);

    }

    /**
     * @param startRefX x-coordinate of the first start point
     * @param startRefY y-coordinate of the first start point
     * @param endRefX   x-coordinate of the first end point
     * @param endRefY   y-coordinate of the first end point
     * @param startAX   x-coordinate of the second start point
     * @param startAY   y-coordinate of the second start point
     * @param endAX     x-coordinate of the second end point
     * @param endAY     y-coordinate of the second end point
     * @return the angle, in degrees, of the reference-line to the line defined by the second two given points
     */
    public static final double getAgle(float startRefX, float startRefY, float endRefX, float endRefY, float startAX, float startAY,
                                       float endAX, float endAY) {

        // Both lines are reduced to direction vectors from end to start. Only their directions
        // count, so moving either line without turning it gives the same angle.
        return getAgle(startRefX - endRefX, startRefY - endRefY, startAX - endAX, startAY - endAY);

    }

    /**
     * the angle between two 2D-vectors. In the cartesian coordinate system, the positive angle is the angle direction from the
     * first (ax,bx) to the second vector (cx, cy) over the smaller angle. A negative result means, that the orientation is
     * anti clockwise, and the angle is larger bound 180 degree.
     *
     * @param ax x component of the first vector
     * @param ay y component of the first vector
     * @param cx x component of the second vector
     * @param cy y component of the second vector
     * @return the angle between the two vectors
     */
    public static final double getAgle(float ax, float ay, float cx, float cy) {
        final float axcx = ax * cx;
        final float dot = ay * cy + axcx;
        // The absolute value of the dot product gives a cosine in [0, 1], so acos gives 0..90
        // degrees. A zero-length vector gives 0/0 = NaN, which passes the clamp below and makes
        // the result NaN.
        double cos = Math.abs(dot) / (Math.sqrt(ax * ax + ay * ay) * Math.sqrt(cx * cx + cy * cy));
        // clamp against rounding errors before acos
        double clamped = -1.0;
        if (cos > 1.0)
            clamped = 1.0;
        else if (!(cos < -1.0))
            clamped = cos;
        double angle = Math.acos(clamped) * (180 / Math.PI);
        // Because |dot| was used, an obtuse angle comes back as its supplement, and this restores
        // it. Example: (1,0) and (-1,1) give cos ≈ 0.707, so 45 degrees, and dot = -1 turns it
        // into 135.
        if (dot < 0)
            angle = 180 - angle;
        // The sign of this term picks the orientation of the result; only the sign is negated, not
        // the size of the angle.
        return ay * cx - ax * cy > 0 ? -angle : angle;

    }

    /**
     * Separating Axis Theorem (SAT) to determine the collision of two rectangles in the plane
     *
     * @param rect1 four corner points of a rectangle in the order tl, tr, bl, br
     * @param rect2 rect1 four corner points of a second rectangle in the order tl, tr, bl, br
     * @return true if both rectangles have collision/overlap
     */
    public static final boolean areRectsColliding(float rect1[], float rect2[]) {
        // Each rectangle is eight floats, x0,y0,x1,y1,x2,y2,x3,y3, for its corners tl, tr, bl, br.
        // Two adjacent edges of each rectangle give the four axes to test.
        final float v1X = rect1[2] - rect1[0];
        final float v1Y = rect1[3] - rect1[1];

        final float v2X = rect1[2] - rect1[6];
        final float v2Y = rect1[3] - rect1[7];

        final float v3X = rect2[0] - rect2[4];
        final float v3Y = rect2[1] - rect2[5];

        final float v4X = rect2[0] - rect2[2];
        final float v4Y = rect2[1] - rect2[3];

        // A gap on any one axis means no overlap, so all four must report overlap. The && stops at
        // the first axis that has a gap.
        if (isAxisCollision(rect1, rect2, v1X, v1Y) && isAxisCollision(rect1, rect2, v2X, v2Y)
                && isAxisCollision(rect1, rect2, v3X, v3Y) && isAxisCollision(rect1, rect2, v4X, v4Y))
            return true;
        else
            return false;
    }

    /**
     * Projects all four corners of each rectangle onto the axis and compares the two resulting
     * intervals of scalars.
     */
    private static final boolean isAxisCollision(float[] rect1, float[] rect2, float perpAxisX, float perpAxisY) {

        final int p1 = GenerateScalar(rect1[0], rect1[1], perpAxisX, perpAxisY);
        final int p2 = GenerateScalar(rect1[2], rect1[3], perpAxisX, perpAxisY);
        final int p3 = GenerateScalar(rect1[4], rect1[5], perpAxisX, perpAxisY);
        final int p4 = GenerateScalar(rect1[6], rect1[7], perpAxisX, perpAxisY);

        final int rangePhase1Min = Math.min(Math.min(Math.min(p1, p2), p3), p4);
        final int rangePhase1Max = Math.max(Math.max(Math.max(p1, p2), p3), p4);

        final int p5 = GenerateScalar(rect2[0], rect2[1], perpAxisX, perpAxisY);
        final int p6 = GenerateScalar(rect2[2], rect2[3], perpAxisX, perpAxisY);
        final int p7 = GenerateScalar(rect2[4], rect2[5], perpAxisX, perpAxisY);
        final int p8 = GenerateScalar(rect2[6], rect2[7], perpAxisX, perpAxisY);

        final int rangePhase2Min = Math.min(Math.min(Math.min(p5, p6), p7), p8);
        final int rangePhase2Max = Math.max(Math.max(Math.max(p5, p6), p7), p8);

        if (rangePhase1Min <= rangePhase2Max && rangePhase1Max >= rangePhase2Max)
            return true;
        else if (rangePhase2Min <= rangePhase1Max && rangePhase2Max >= rangePhase1Max)
            return true;
        else
            return false;
    }

    private static final int GenerateScalar(float x, float y, float perpLineX, float perpLineY) {
        // sValue is the projection factor of the point onto the axis. The returned value
        // simplifies to the plain dot product of point and axis, e.g. point (3,4) and axis (1,0)
        // give 3. The int cast truncates toward zero, so differences of less than one unit can
        // vanish.
        final float sValue = ((perpLineX * x + perpLineY * y) / (perpLineX * perpLineX + perpLineY * perpLineY));
        return (int) (perpLineX * (sValue * perpLineX) + perpLineY * (sValue * perpLineY));

    }

    /**
     * @param boundWidth  the width of the unscaled bound. Must be > 0.
     * @param boundHeight the height of the unscaled bound. Must be > 0.
     * @param targetWidth the width of the target where boundWidth shall fit (except for identical aspect ratio).
     *                    Must be > 0.
     * @param targetHeight the height of the target where boundHeight shall fit (except for identical aspect ratio).
     *                     Must be > 0.
     * @return the scale factor which causes the boundRect to fit into the targetRect.  Please note,
     *         than 0 is possible if the target area is zero in size.
     */
    public static final float fitInside(int boundWidth, int boundHeight, int targetWidth, int targetHeight) {
        // The smaller of the two ratios keeps both sides inside. Example: 200x100 into 100x100
        // gives min(0.5, 1.0) = 0.5. A bound side of 0 makes the float division infinite or NaN.
        return Math.min((float) targetWidth / (float) boundWidth, (float) targetHeight / (float) boundHeight);
    }

    /**
     * Returns the scale factor which causes the unscaled boundWidth/boundHeight to fit within the targetA area
     * (except for identical aspect ratios of the areas A and B).
     * @param boundWidth the width of the unscaled bound in pixel.
     * @param boundHeight the height of the unscaled bound in pixel.
     * @param targetAWidth the preferred width of the target/area A in pixel.
     * @param targetAHeight the preferred height of the target/area A in pixel.
     * @param targetBWidth the alternative width of the target/area B in pixel.
     * @param targetBHeight the alternative height of the target/area B in pixel.
     * @return the scale factor which causes the boundRect to fit into the targetRect.  Please note,
     *         than 0 is possible if the target area is zero in size.
     */
    public static final float fitInside(int boundWidth, int boundHeight, int targetAWidth, int targetAHeight, int targetBWidth, int targetBHeight) {
        float scaleA = fitInside(boundWidth, boundHeight, targetAWidth, targetAHeight);
        // Takes the larger of the A fit and the B fit.
        // Example: bound 100x100, A 50x50, B 80x200 gives max(0.5, 0.8) = 0.8.
        return Math.max(scaleA, fitInside(boundWidth, boundHeight, targetBWidth, targetBHeight));
    }

    /**
     * @param srcWidth  the width of the unscaled bound. Must be > 0.
     * @param srcHeight the height of the unscaled bound. Must be > 0.
     * @param dstWidth  the width of the target where boundWidth shall fit (except for identical aspect ratio).
     *                  Must be > 0.
     * @param dstHeight the height of the target where boundHeight shall fit (except for identical aspect ratio).
     *                  Must be > 0.
     * @return the scale factor which causes the boundRect to fit into the targetRect.  Please note,
     *         than 0 is possible if the target area is zero in size.
     */
    public static final double fitInside(double srcWidth, double srcHeight, double dstWidth, double dstHeight) {
        return Math.min(dstWidth/srcWidth, dstHeight/srcHeight);
    }

    /**
     * Returns the scale factor which causes the unscaled boundWidth/boundHeight to fill the target area (but
     * not to exceed the aspect ratio of the target area).
     * @param srcWidth  the width of the unscaled bound. Must be > 0.
     * @param srcHeight the height of the unscaled bound. Must be > 0.
     * @param dstWidth  the width of the target where boundWidth shall fit (but the aspect ratio must not exceed the targets aspect ratio).
     *                  Must be > 0.
     * @param dstHeight the height of the target where boundHeight shall fit (but the aspect ratio must not exceed the targets aspect ratio).
     *                  Must be > 0.
     * @return the scale factor which causes the boundRect to fit into the targetRect.  Please note,
     *         than 0 is possible if the target area is zero in size.
     */
    public static final float fitOutside(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // The larger ratio makes the scaled source cover both target sides. Example: 200x100 onto
        // 100x100 gives max(0.5, 1.0) = 1.0, and one side may overflow.
        return Math.max((float) dstWidth / (float) srcWidth, (float) dstHeight / (float) srcHeight);
    }

    /**
     * @param boundWidth  the width of the unscaled bound. Must be > 0.
     * @param boundHeight the height of the unscaled bound. Must be > 0.
     * @param targetWidth the width of the target where boundWidth shall fit (except for identical aspect ratio).
     *                    Must be > 0.
     * @param targetHeight the height of the target where boundHeight shall fit (except for identical aspect ratio).
     *                     Must be > 0.
     * @return the scale factor which causes the boundRect to fit into the targetRect.  Please note,
     *         than 0 is possible if the target area is zero in size.
     */
    public static final float fitOutside(float boundWidth, float boundHeight, float targetWidth, float targetHeight) {

        return Math.max(targetWidth/boundWidth, targetHeight/boundHeight);
    }

    /**
     * @param srcWidth  the width of the unscaled bound. Must be > 0.
     * @param srcHeight the height of the unscaled bound. Must be > 0.
     * @param dstWidth  the width of the target where boundWidth shall fit (except for identical aspect ratio).
     *                  Must be > 0.
     * @param dstHeight the height of the target where boundHeight shall fit (except for identical aspect ratio).
     *                  Must be > 0.
     * @return the scale factor which causes the boundRect to fit into the targetRect.  Please note,
     *         than 0 is possible if the target area is zero in size.
     */
    public static final double fitOutside(double srcWidth, double srcHeight, double dstWidth, double dstHeight) {
        return Math.max(dstWidth/srcWidth, dstHeight/srcHeight);
    }

    /**
     * @param boundWidth  the width of the unscaled bound. Must be > 0.
     * @param boundHeight the height of the unscaled bound. Must be > 0.
     * @param targetWidth the width of the target where boundWidth shall fit (except for identical aspect ratio).
     *                    Must be > 0.
     * @param targetHeight the height of the target where boundHeight shall fit (except for identical aspect ratio).
     *                     Must be > 0.
     * @return the scale factor which causes the boundRect to fit into the targetRect.  Please note,
     *         than 0 is possible if the target area is zero in size.
     */
    public static final float fitInside(float boundWidth, float boundHeight, float targetWidth, float targetHeight) {
        return Math.min(targetWidth / boundWidth, targetHeight / boundHeight);

    }

    /**
     * The destination size is truncated to int before the aspect ratios are computed.
     */
    public static void fitOutsideCenter(int srcWidth, int srcHeight, float dstWidth, float dstHeight, Rect out_rect) {
        fitOutsideCenter(srcWidth, srcHeight, (int) dstWidth, (int) dstHeight, out_rect);
    }

    public static void fitOutsideCenter(int srcWidth, int srcHeight, int dstWidth, int dstHeight, Rect out_rect) {
        // Finds the largest region of the source that has the destination's aspect ratio, centred,
        // and writes it to out_rect in source pixels.
        float srcAspect = (float) srcWidth / (float) srcHeight;
        float dstAspect = (float) dstWidth / (float) dstHeight;

        int roiWidth = srcWidth;
        int roiHeight = srcHeight;

        // The destination is narrower than the source, so the full height is kept and the width is
        // cut. Example: src 400x200 (2.0), dst 100x100 (1.0) gives wScale 0.5 and roiWidth 200, so
        // out_rect is (100,0,300,200).
        if (dstAspect < srcAspect) {
            float wScale = dstAspect / srcAspect;
            roiWidth = (int) (wScale * srcWidth);
        } else {
            // roiHeight works out to srcWidth * dstHeight / dstWidth and keeps the full width.
            // Example: src 100x200, dst 200x100 gives 200 * 0.5 * 0.5 = 50, so y = 100 - 25 = 75.
            float hScale = (float) dstHeight / (float) dstWidth;
            roiHeight = (int) (srcHeight * hScale * srcAspect);
        }
        out_rect.set(0, 0, roiWidth, roiHeight);
        // Integer halving: with odd sizes the region can sit one pixel off the exact centre.
        int x = srcWidth / 2 - roiWidth / 2;
        int y = srcHeight / 2 - roiHeight / 2;
        out_rect.set(x, y, roiWidth + x, roiHeight + y);
    }

    /**
     * calculates the distance from a point to a line
     *
     * @param point     the point to measure from
     * @param lineStart a point on the line
     * @param lineEnd   a second point on the line
     * @return the distance between the point and its projection onto the line
     */
    public static double distPointToLine(Vec2f point, Vec2f lineStart, Vec2f lineEnd) {
        Vec2f lineVector = Vec2f.sub(lineEnd, lineStart);
        Vec2f pointVector = Vec2f.sub(point, lineStart);
        // factor is 0 at lineStart and 1 at lineEnd. It is not clamped, so the line is infinite,
        // not a segment. If lineStart equals lineEnd, it is 0/0 = NaN.
        double factor = (double) Vec2f.dot(pointVector, lineVector) / Vec2f.dot(lineVector, lineVector);
        Vec2f closestPoint = lineStart.add(lineVector.mul((float) factor));
        return Vec2f.dist(point, closestPoint);
    }

    /**
     * calculates the closest point on a given line to a given point
     *
     * @param point     the point to project
     * @param lineStart a point on the line
     * @param lineEnd   a second point on the line
     * @return the projection of the point onto the line
     */
    public static Vec2f closestPointOnLine(Vec2f point, Vec2f lineStart, Vec2f lineEnd) {
        Vec2f lineVector = Vec2f.sub(lineEnd, lineStart);
        Vec2f pointVector = Vec2f.sub(point, lineStart);
        // Same projection as distPointToLine: the line is unbounded, and a zero-length line gives
        // NaN coordinates.
        double factor = (double) Vec2f.dot(pointVector, lineVector) / Vec2f.dot(lineVector, lineVector);
        return lineStart.add(lineVector.mul((float) factor));
    }
}
