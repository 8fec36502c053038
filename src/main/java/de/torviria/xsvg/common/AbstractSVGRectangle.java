package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.SVGRectangle;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;
import de.brilaro.batik.ParseException;
import de.brilaro.batik.TransformListHandler;
import de.brilaro.batik.TransformListParser;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link SVGRectangle} whose corner points are derived from a position, a dimension and an SVG transform list.
 */
public abstract class AbstractSVGRectangle implements SVGRectangle, Cloneable {

    public interface TransformListParserFactory {
        TransformListParser createParser(TransformHandler transformHandler) throws CeWeSVGDocumentException;
    }

    /**
     * helper interface for the transformations
     */
    private static interface Transformation {
        /**
         * transforms the point
         */
        void transform(DefaultPoint point);
    }

    /**
     * implementation of Transformation for matrix
     */
    private static class MatrixTransform implements Transformation {
        /**
         * matrix
         */
        private final double[] matrix;

        public MatrixTransform(final double[] args) {
            this.matrix = args;
        }

        @Override
        public void transform(final DefaultPoint point) {
            point.transform(matrix);
        }

    }

    /**
     * implementation of Transformation for rotation
     */
    private static class RotationTransform implements Transformation {
        /**
         * angle (and center of rotation)
         */
        private final float[] args;

        public RotationTransform(final float degree) {
            args = new float[]{degree};
        }

        public RotationTransform(final float degree, final float cx, final float cy) {
            args = new float[]{degree, cx, cy};
        }

        @Override
        public void transform(final DefaultPoint point) {
            if (args.length == 1) {
                point.rotate(args[0]);
            } else {
                point.rotate(args[0], args[1], args[2]);
            }
        }

    }

    /**
     * implementation of Transformation for scaling
     */
    private static class ScaleTransform implements Transformation {
        /**
         * scale (x and y)
         */
        private final float[] args;

        public ScaleTransform(final float sx, final float sy) {
            args = new float[]{sx, sy};
        }

        @Override
        public void transform(final DefaultPoint point) {
            point.scale(args[0], args[1]);
        }

    }

    /**
     * implementation of Transformation for translation
     */
    private static class TranslateTransform implements Transformation {
        /**
         * translate (or: the addend to the coordinates) in x and y direction
         */
        private final float[] args;

        public TranslateTransform(final float tx, final float ty) {
            args = new float[]{tx, ty};
        }

        @Override
        public void transform(final DefaultPoint point) {
            point.translate(args[0], args[1]);
        }

    }

    /**
     * receives the parsed transform attribute content, stores the transformations and applies them to the points of
     * this rectangle
     */
    public class TransformHandler implements TransformListHandler {

        /**
         * stack of the transformations, contains the transform elements in the correct order
         */
        private List<Transformation> stack;

        public TransformHandler() {
            stack = new ArrayList<Transformation>();
        }

        @Override
        public void endTransformList() throws ParseException {
            // Apply transformations
            for (final Transformation transformation : stack) {
                for (final DefaultPoint point : points) {
                    transformation.transform(point);
                }
            }
            stack.clear();
        }

        @Override
        public void matrix(final float a, final float b, final float c, final float d, final float e, final float f)
                throws ParseException {
            final double[] matrix = new double[]{a, b, c, d, e, f};
            put(new MatrixTransform(matrix));
        }

        /**
         * puts a new Transformation into the stack (before all other elements)
         */
        private void put(final Transformation t) {
            // Each parsed transform is inserted at the front, so the stack ends up in reverse
            // source order. For "translate(10,0) rotate(90)" the rotation is applied to the points
            // first and the translation second, matching SVG's right-to-left composition of a
            // transform list.
            stack.add(0, t);
        }

        @Override
        public void rotate(final float theta) throws ParseException {
            put(new RotationTransform(theta));
            // Only the angle is accumulated here; it is normalised into [0, 360) lazily by
            // getRotation.
            angle = angle + theta;
        }

        @Override
        public void rotate(final float theta, final float cx, final float cy) throws ParseException {
            put(new RotationTransform(theta, cx, cy));
            angle = angle + theta;
        }

        @Override
        public void scale(final float sc) throws ParseException {
            put(new ScaleTransform(sc, sc));
            // Only the uniform scale updates scaledSize; the two-argument scale moves the points
            // but leaves scaledSize and therefore the mm and pixel dimensions unchanged.
            scaledSize.scale(sc);
        }

        @Override
        public void scale(final float sx, final float sy) throws ParseException {
            // Unlike scale(sc), this does not update scaledSize.
            put(new ScaleTransform(sx, sy));
        }

        @Override
        public void skewX(final float skx) throws ParseException {
            // skewing is not applied
        }

        @Override
        public void skewY(final float sky) throws ParseException {
            // skewing is not applied
        }

        @Override
        public void startTransformList() throws ParseException {
            // nothing to do here
        }

        @Override
        public void translate(final float tx) throws ParseException {
            // A single translate value moves only along x, as in SVG where the missing ty defaults
            // to 0.
            put(new TranslateTransform(tx, 0));
        }

        @Override
        public void translate(final float tx, final float ty) throws ParseException {
            put(new TranslateTransform(tx, ty));
        }

    }

    /**
     * Indices into points; the order is upper left, upper right, lower left, lower right, and
     * getCenterPoint relies on UPPER_LEFT and LOWER_RIGHT being diagonal.
     */
    private static final int LOWER_LEFT = 2;

    private static final int LOWER_RIGHT = 3;

    private static final int UPPER_LEFT = 0;

    private static final int UPPER_RIGHT = 1;

    /**
     * angle of rotation
     */
    private float angle;

    /**
     * Bounding box dimension (w/o additional rotation)
     */
    private DefaultDimension boundingBoxDimension;

    /**
     * origin of the bounding box (w/o additional rotation)
     */
    private DefaultPoint boundingBoxOrigin;

    private DefaultDimension localSize;
    private DefaultPoint localUpperLeft;

    private DefaultDimension scaledSize;
    /**
     * Points (no clipping will be applied here) 0 = upper left point 1 = upper right point 2 = lower left point 3 =
     * lower right point
     */
    private DefaultPoint[] points;
    private String contentId;

    private TransformListParser transformParser;

    public DefaultDimension getLocalSize() {
        return localSize;
    }

    protected void setLocalSize(final DefaultDimension localSize) {
        this.localSize = localSize;
        storeLocalSize(localSize);
    }

    public TransformListParser getTransformParser() {
        return transformParser;
    }

    protected void setTransformParser(final TransformListParser transformParser) {
        this.transformParser = transformParser;
    }

    /**
     * basic constructor
     *
     * @param upperLeftPoint         upper left point, see {@link #getUpperLeft()}
     * @param dimension              dimension
     * @param transformParserFactory factory for creating a new {@link TransformListParser}.
     */
    protected AbstractSVGRectangle(final String contentId, final DefaultPoint upperLeftPoint,
                                   final DefaultDimension dimension,
                                   TransformListParserFactory transformParserFactory) throws
            CeWeSVGDocumentException {
        points = new DefaultPoint[4];
        this.contentId = contentId;
        initialDimensions(upperLeftPoint, dimension);
        // The handler is an inner instance bound to this rectangle, so the parser writes into this
        // object's points, angle and scaledSize. initialDimensions must run first so the points
        // exist before any transform list is parsed.
        transformParser = transformParserFactory.createParser(new TransformHandler());
        // Computed from the untransformed corners; after parsing a transform list this has to be
        // called again to reflect the moved points.
        calculateBoundingBox();
    }

    /**
     * basic constructor
     *
     * @param rectangle              position of upper left corner and dimension
     * @param transformParserFactory factory for creating a new {@link TransformListParser}.
     */
    protected AbstractSVGRectangle(final String contentId, final DefaultRectangle rectangle,
                                   TransformListParserFactory transformParserFactory) throws
            CeWeSVGDocumentException {
        this(contentId, rectangle.getUpperLeftPoint(), rectangle.getDimension(), transformParserFactory);
    }

    /**
     * Axis-aligned box around the four corners, which may be rotated. For corners (0,0), (10,0),
     * (0,5), (10,5) rotated 90° about the origin, the box is origin (-5,0) with size 5 x 10.
     */
    protected void calculateBoundingBox() {
        double xMin = points[UPPER_LEFT].getX();
        double yMin = points[UPPER_LEFT].getY();
        double xMax = xMin;
        double yMax = yMin;
        // Starts at 1 because index 0 seeded the min and max values.
        for (int i = 1; i < points.length; i++) {
            if (points[i].getX() < xMin) {
                xMin = points[i].getX();
            }
            if (points[i].getY() < yMin) {
                yMin = points[i].getY();
            }
            if (points[i].getX() > xMax) {
                xMax = points[i].getX();
            }
            if (points[i].getY() > yMax) {
                yMax = points[i].getY();
            }
        }
        // Store bounding box origin and dimension
        boundingBoxOrigin = new DefaultPoint(xMin, yMin);
        boundingBoxDimension = new DefaultDimension((float) (xMax - xMin), (float) (yMax - yMin));
    }

    /**
     * @return a copy of the local upper left corner of this rectangle
     */
    @Override
    public DefaultPoint getUpperLeft() {
        return new DefaultPoint(localUpperLeft);
    }

    @Override
    public DefaultDimension getScaledSize() {
        return new DefaultDimension(scaledSize);
    }

    public float getAspectRatio(boolean web) {
        DefaultDimension dim = getViewportSize(web);
        double width = dim.getWidth();
        double height = dim.getHeight();
        // Height zero yields Infinity or NaN rather than an exception, since this is
        // floating-point division.
        return (float) (width / height);
    }

    @Override
    public DefaultDimension getBoundingBoxDimension(final float dpScale) {
        final DefaultDimension result = new DefaultDimension(boundingBoxDimension);
        result.rotate(getViewport().getViewportRotation());
        result.scale(dpScale);
        return result;
    }

    @Override
    public DefaultPoint getBoundingBoxOrigin(final float dpScale, boolean web) {
        final DefaultPoint result = new DefaultPoint(boundingBoxOrigin);
        if (web) {
            ViewportWrapper wrapper = getViewport();
            result.rotate(wrapper.getSVGRotation());
            ViewportRotation rotation = wrapper.getViewportRotation();
            // After rotating the origin by the SVG rotation, the box's opposite corner lands at
            // the rotated origin. This shift brings the top-left of the rotated box back, using
            // the unrotated width and height swapped where the quarter turns require it.
            switch (rotation) {
                case CLOCKWISE:
                    result.translate(-boundingBoxDimension.getHeight(), 0);
                    break;
                case HALF:
                    result.translate(-boundingBoxDimension.getWidth(), -boundingBoxDimension.getHeight());
                    break;
                case COUNTERCLOCKWISE:
                    result.translate(0, -boundingBoxDimension.getWidth());
                    break;
                default:
                    break;
            }
            Point trimmedOrigin = wrapper.getRotatedTrimmedOrigin();
            result.translate(-trimmedOrigin.getX(), -trimmedOrigin.getY());
        }
        // Widened to double so scale uses the double overload.
        double dpScaleExt = dpScale;
        result.scale(dpScaleExt, dpScaleExt);
        return result;
    }

    /**
     * This returns the "logical" center of the quadrangle points that specify this instance of svg rectangle. It does
     * not apply additional rotation, trimming, scaling and the like.
     *
     * @return the "logical" center within the two-dimensional x-y plane.
     */
    DefaultPoint getCenterPoint() {
        // Midpoint of the diagonal; this stays correct after any rotation, scale or translation
        // because these keep the parallelogram's diagonals bisecting each other.
        final double x = (points[UPPER_LEFT].getX() + points[LOWER_RIGHT].getX()) / 2.0f;
        final double y = (points[UPPER_LEFT].getY() + points[LOWER_RIGHT].getY()) / 2.0f;
        return new DefaultPoint(x, y);
    }

    public DefaultPoint getCenterPositionMM() {
        DefaultPoint point = getCenterPoint();
        final double mmScale = getPixelToMMScale();
        point.scale(mmScale, mmScale);
        return point;
    }

    public String getContentId() {
        return contentId;
    }

    @Override
    public DefaultPoint getLowerLeftCorner(final float dpScale, boolean web) {
        return trimAndScale(points[LOWER_LEFT], dpScale, web);
    }

    @Override
    public DefaultPoint getLowerRightCorner(final float dpScale, boolean web) {
        return trimAndScale(points[LOWER_RIGHT], dpScale, web);
    }

    public DefaultDimension getMMDimension() {
        final DefaultDimension result = new DefaultDimension(scaledSize);
        result.scale(getPixelToMMScale());
        return result;
    }

    public DefaultDimension getPixelDimension(final float dpScale) {
        DefaultDimension result = getViewportSize(true);
        result.scale(dpScale);
        return result;
    }

    protected void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * Rotates the SVG image by the given viewport rotation.
     * <p/>
     *
     * @param rotation -- the direction to rotate the image
     */
    protected void increaseAngle(final ViewportRotation rotation) {

        // Only the stored angle changes here; the corner points are not moved, and the subclass
        // receives the rotation through storeAdditionalRotation.
        angle += (float)rotation.getAngle();

        // Adjust the "scaled" size of the image so that its
        // "rotated" bounds can be determined accurately.
        scaledSize.rotate(rotation);

        // Calculate the pivot point of the rotation.

        final DefaultPoint pointBeforeRotation = new DefaultPoint(getLocalUpperLeft());

        final float halfWidth = getLocalSize().getWidth() / 2.0f;
        final float halfHeight = getLocalSize().getHeight() / 2.0f;

        switch (rotation) {
            case COUNTERCLOCKWISE:
                // Translates by halfWidth on both axes; for a quarter turn counter-clockwise the
                // pivot is computed from the width only, while the clockwise case uses the height.
                pointBeforeRotation.translate(halfWidth, halfWidth);
                break;
            case CLOCKWISE:
                pointBeforeRotation.translate(halfHeight, halfHeight);
                break;
            case HALF:
                pointBeforeRotation.translate(halfWidth, halfHeight);
                break;
        }

        storeAdditionalRotation(rotation, pointBeforeRotation);
    }

    /**
     * @return the upper left point of the svg, WITHOUT positioning points. If the root shall be positioned, another
     *         layer of instances of this classes shall be translated in the position of this rectangles upper left
     *         point.
     */
    protected DefaultPoint getLocalUpperLeft() {
        return localUpperLeft;
    }

    void setLocalUpperLeft(DefaultPoint localUpperLeft) {
        this.localUpperLeft = localUpperLeft;
    }

    @Override
    public float getRotation() {
        // Normalises the angle into [0, 360) and writes it back, so this getter also mutates the
        // field. A large angle loops once per 360 degrees.
        while (angle >= 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    @Override
    public DefaultPoint getUpperLeftCorner(final float dpScale, boolean web) {
        return trimAndScale(points[UPPER_LEFT], dpScale, web);
    }

    @Override
    public DefaultPoint getUpperRightCorner(final float dpScale, boolean web) {
        return trimAndScale(points[UPPER_RIGHT], dpScale, web);
    }

    /**
     * Return the size of the image rotated to account for the
     * rotation of the viewing system.
     */
    private DefaultDimension getViewportSize(boolean web) {

        final DefaultDimension result = new DefaultDimension(scaledSize);

        // For web output the size is taken as is. Otherwise the content's rotation relative to the
        // rotation for new content is applied, which swaps width and height on a quarter turn.
        if (!web) {
            ViewportRotation angle = getRotationOfContent().subtract(getRotationForNewContent());
            result.rotate(angle);
        }
        return result;
    }

    /**
     * We assume that the applied rotation in the beginning is 0.
     *
     * @param upperLeftPoint the upper left point, without any rotation applied
     */
    protected void initialDimensions(final DefaultPoint upperLeftPoint, final DefaultDimension dimension) {
        localSize = dimension;
        // Copied so later scaling of scaledSize does not change localSize; localSize itself keeps
        // the caller's instance.
        scaledSize = new DefaultDimension(localSize);
        points[UPPER_LEFT] = new DefaultPoint(upperLeftPoint);
        // The corners start axis-aligned with rotation 0; the transform list applied later moves
        // them.
        final double x2 = upperLeftPoint.getX() + scaledSize.getWidth();
        final double y2 = upperLeftPoint.getY() + scaledSize.getHeight();
        points[UPPER_RIGHT] = new DefaultPoint(x2, upperLeftPoint.getY());
        points[LOWER_LEFT] = new DefaultPoint(upperLeftPoint.getX(), y2);
        points[LOWER_RIGHT] = new DefaultPoint(x2, y2);
        localUpperLeft = new DefaultPoint(upperLeftPoint);
        angle = 0;
    }

    /**
     * Translates the point by the trimmed origin of the viewport and applies the viewport rotation if requested, then
     * scales it by the zoom factor.
     *
     * @param q      the input point, rotations already applied
     * @param dpZoom the virtual zoom factor
     * @return the resulting position.
     */
    private DefaultPoint trimAndScale(final DefaultPoint q, final double dpZoom, boolean web) {
        DefaultPoint result = new DefaultPoint(q);
        if (web) {
            ViewportWrapper wrapper = getViewport();
            Point trimmedOrigin = wrapper.getTrimmedOrigin();
            // Trimming happens before rotation here, while getBoundingBoxOrigin rotates first and
            // then subtracts the rotated trimmed origin. The two orders must stay paired with
            // their matching origin.
            result.translate(-trimmedOrigin.getX(), -trimmedOrigin.getY());
            result.rotate(wrapper.getSVGRotation());
        }
        result.scale(dpZoom, dpZoom);
        return result;
    }

    protected DefaultPoint getLocalCenter() {
        double localCenterX = localUpperLeft.getX() + localSize.getWidth() / 2.0;
        double localCenterY = localUpperLeft.getY() + localSize.getHeight() / 2.0;
        return new DefaultPoint(localCenterX, localCenterY);
    }

    @Override
    public AbstractSVGRectangle clone() throws CloneNotSupportedException {
        AbstractSVGRectangle clone = (AbstractSVGRectangle)super.clone();
        clone.localSize = new DefaultDimension(clone.localSize);
        clone.scaledSize = new DefaultDimension(clone.scaledSize);
        // The parser's handler belongs to the original instance and would mutate the original's
        // points, so the clone gets none; a new one must be set through setTransformParser before
        // parsing.
        clone.transformParser = null;
        // Deep copies the array and each point so transforms on the clone cannot move the
        // original's corners.
        clone.points = clone.points.clone();
        for (int i = 0; i < clone.points.length; i++) {
            clone.points[i] = new DefaultPoint(clone.points[i]);
        }
        clone.boundingBoxOrigin = new DefaultPoint(clone.boundingBoxOrigin);
        clone.boundingBoxDimension = new DefaultDimension(clone.boundingBoxDimension);
        clone.localUpperLeft = new DefaultPoint(clone.localUpperLeft);
        return clone;
    }

    /**
     * Returns the live array; changes to it move this rectangle's corners, and
     * calculateBoundingBox must be called afterwards to keep the box in step.
     */
    protected DefaultPoint[] getPoints() {
        return points;
    }

    protected abstract double getPixelToMMScale();
    protected abstract void storeLocalSize(DefaultDimension localSize);
    protected abstract void storeAdditionalRotation(ViewportRotation rotation, DefaultPoint pointBeforeRotation);
    protected abstract void setRotationOfContent(ViewportRotation rotation);
    protected abstract ViewportRotation getRotationForNewContent();
    protected abstract ViewportWrapper getViewport();

}
