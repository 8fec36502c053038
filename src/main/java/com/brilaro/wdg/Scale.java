/*
 * Immutable description of one image scaling rule: an operation kind, two numeric parameters whose
 * meaning depends on the kind, an enlargement flag and, for a concatenation, two nested rules.
 * Static factories build each kind. apply turns a source size into a result size, and
 * calculateSrcRect finds the source crop rectangle for fit-outside. applicationMatrix fills a
 * caller's matrix and destination rectangle, placing the scaled image by source and destination
 * gravity. hash, toJson and fromJson cover the same fields, and nested rules are handled
 * recursively.
 */
package com.brilaro.wdg;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.math.UtilMath;
import de.brilaro.core.math.Vec2f;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

/**
 * Instances are never mutated after construction, so one instance, such as NONE, can be shared
 * freely.
 */
public class Scale implements Serializable, Hashable {

    private static final long serialVersionUID = 690618988181054540L;

    /**
     * Shared instance returned by none(); its zero parameters are never read, because every
     * SCALE_NONE branch works from the source or destination size.
     */
    private static final Scale NONE = new Scale(ScaleOperation.SCALE_NONE, 0, 0, false);
    /**
     * Decides which branch apply, applicationMatrix and calculateSrcRect take.
     */
    private final ScaleOperation scaleOperation;
    /**
     * Read only by the final check in apply; applicationMatrix ignores it.
     */
    private final boolean enlargementAllowed;
    /**
     * Meaning depends on the operation: target bounds for fit modes, an edge length for the edge
     * modes, a factor for SCALE_CUSTOM, a pixel or byte budget for SCALE_PIXEL and
     * SCALE_BYTES_8888, and -1 for concatenations.
     */
    private final double x;
    private final double y;
    /**
     * Non-null only in scales built by the private composite constructor, which concat and
     * fromJson use.
     */
    private final Scale first;
    private final Scale second;

    public Scale(ScaleOperation scaleType, double x, double y, boolean enlargementAllowed) {
        this.scaleOperation = scaleType;
        this.enlargementAllowed = enlargementAllowed;
        this.x = x;
        this.y = y;
        this.first = null;
        this.second = null;
    }

    /**
     * Composite constructor; x and y are set to -1 because only the nested scales carry
     * parameters.
     */
    private Scale(ScaleOperation scaleType, Scale first, Scale second, boolean enlargementAllowed) {
        this.scaleOperation = scaleType;
        this.enlargementAllowed = enlargementAllowed;
        this.x = -1;
        this.y = -1;
        this.first = first;
        this.second = second;
    }

    /**
     * Always allows enlargement at the outer level; each nested scale still applies its own flag
     * inside apply.
     */
    public static Scale concat(Scale first, Scale second) {
        return new Scale(ScaleOperation.SCALE_CONCAT, first, second, true);
    }

    /**
     * x and y multiply width and height independently, so 0.5 and 2 turn 100x100 into 50x200.
     */
    public static Scale scaleManually(double x, double y) {
        return new Scale(ScaleOperation.SCALE_CUSTOM, x, y, true);
    }

    /**
     * The bitmap is enlarged so that a bitmap with the same size as <code>desiredBounds</code> can be found
     * somewhere in the result.  The original aspect ratio is preserved. This mode actually is more like a crop
     * to fit mode, where the size of object is fixed.
     */
    public static Scale scaleToCropInCenter(Dimension desiredBounds) {
        return scaleToCropInCenter(desiredBounds.getWidth(), desiredBounds.getHeight());
    }

    /**
     * The bitmap is enlarged so that a bitmap with the same size as <code>desiredBounds</code> can be found
     * somewhere in the result.  The original aspect ratio is preserved. This mode actually is more like a crop
     * to fit mode, where the size of object is fixed.
     */
    public static Scale scaleToCropInCenter(final int desiredBoundsX, final int desiredBoundsY) {
        // The bounds are stored as doubles and cast back to int wherever the operation is
        // evaluated.
        return new Scale(ScaleOperation.SCALE_FIT_OUTSIDE, desiredBoundsX, desiredBoundsY, true);
    }

    public static Scale scaleToFitOutside(final int desiredBoundsX, final int desiredBoundsY) {
        // Same operation as scaleToCropInCenter, kept under a second name.
        return scaleToCropInCenter(desiredBoundsX, desiredBoundsY);
    }

    /**
     * The bitmap is scaled by a factor, so that the width is the same as desiredBounds.getWidth() or the height is
     * the same as desiredBounds.getHeight(). Both are considered with equal priority. The original aspect ratio is
     * preserved.
     */
    public static Scale scaleToFitInside(Dimension desiredBounds) {
        return scaleToFitInside(desiredBounds.getWidth(), desiredBounds.getHeight());
    }


    /**
     * The bitmap is scaled by a factor, so that the width is the same as desiredBoundsX or the height is the same as
     * desiredBoundsY. Both are considered with equal priority. The original aspect ratio is preserved.
     * The result will always fit inside the desiredBounds.
     */
    public static Scale scaleToFitInside(final int desiredBoundsX, final int desiredBoundsY) {
        return scaleToFitInside(desiredBoundsX, desiredBoundsY, true);
    }

    /**
     * The bitmap is scaled by a factor, so that the width is the same as desiredBoundsX or the height is the same as
     * desiredBoundsY. Both are considered with equal priority. The original aspect ratio is preserved.
     * The result will always fit inside the desiredBounds.
     */
    public static Scale scaleToFitInside(final int desiredBoundsX, final int desiredBoundsY, boolean enlargementAllowed) {
        // With enlargementAllowed false, apply returns the source size unchanged whenever both
        // computed edges would exceed the source.
        return new Scale(ScaleOperation.SCALE_FIT_INSIDE, desiredBoundsX, desiredBoundsY, enlargementAllowed);
    }

    /**
     * The bitmap will be enlarged or shrunk so that the longer of both edges is capped to desiredBounds.
     */
    public static Scale maxQuadratic(int desiredBounds) {
        // Both parameters get the same value, but only x is read; for 200x100 and 50 the factor is
        // min(50/200, 50/100) = 0.25, giving 50x25.
        return new Scale(ScaleOperation.SCALE_MAXQUADRATIC, desiredBounds, desiredBounds, true);
    }

    /**
     * The bitmap is scaled so that its shortest edge has the given length. The original aspect ratio
     * is preserved.
     */
    public static Scale scaleShortestEdgeTo(final double length) {
        // Only x is read when the scale is evaluated; y just mirrors it.
        return new Scale(ScaleOperation.SCALE_SHORT_EDGE, length, length, true);
    }

    /**
     * The bitmap is scaled so that its longest edge has the given length. The original aspect ratio
     * is preserved.
     */
    public static Scale scaleLongestEdgeTo(final double length) {
        return new Scale(ScaleOperation.SCALE_LONG_EDGE, length, length, true);
    }

    /**
     * The bitmap is scaled so that its height has the given length. The original aspect ratio
     * is preserved.
     */
    public static Scale scaleToMatchHeight(final double length) {
        // Only y is read when the scale is evaluated, by both apply and applicationMatrix.
        return new Scale(ScaleOperation.SCALE_MATCH_HEIGHT, length, length, true);
    }

    /**
     * The bitmap is scaled so that its width has the given length. The original aspect ratio
     * is preserved.
     */
    public static Scale scaleToMatchWidth(final double length) {
        // Only x is read when the scale is evaluated, by both apply and applicationMatrix.
        return new Scale(ScaleOperation.SCALE_MATCH_WIDTH, length, length, true);
    }

    /**
     * doesn't preserve any ratios just match to the given dimension.
     */
    public static Scale scaleToMatch(int width, int height) {
        // Width and height are set independently, so the aspect ratio can change.
        return new Scale(ScaleOperation.SCALE_STRETCH, width, height, true);
    }

    // don't forget to update the hash method if you add any more stuff here
    public static enum ScaleOperation {
        /**
         * scaling disabled
         */
        SCALE_NONE(-1),
        /**
         * see {@link Scale#scaleToFitInside(Dimension)}
         */
        SCALE_FIT_INSIDE(0),
        SCALE_STRETCH(1),
        /**
         * see {@link Scale#scaleLongestEdgeTo(double)}
         */
        SCALE_LONG_EDGE(2),
        /**
         * see {@link Scale#scaleShortestEdgeTo(double)}
         */
        SCALE_SHORT_EDGE(3),
        /**
         * No factory creates this kind; apply reads x as a target pixel count.
         */
        SCALE_PIXEL(4),
        /**
         * see {@link Scale#maxQuadratic(int)}
         */
        SCALE_MAXQUADRATIC(5),
        /**
         * Handled only by apply; applicationMatrix and calculateSrcRect reject it.
         */
        SCALE_FIT_INSIDE_ROTATE(6),
        /**
         * apply reads x as a byte budget at four bytes per pixel.
         */
        SCALE_BYTES_8888(7),
        /**
         * {@link android.widget.ImageView.ScaleType#CENTER_CROP} style
         */
        SCALE_FIT_OUTSIDE(8),
        /**
         * scale by given factors
         */
        SCALE_CUSTOM(9),
        /**
         * scale to make source height match given height
         */
        SCALE_MATCH_HEIGHT(10),
        /**
         * scale to make source width match given width
         */
        SCALE_MATCH_WIDTH(11),
        /**
         * combine two scale operations, the first and the second one will be applied sequentially
         */
        SCALE_CONCAT(12);

        /**
         * Cached because values() returns a new array on every call, and fromMode would otherwise
         * allocate on each lookup.
         */
        private static final ScaleOperation[] values = values();
        /**
         * Numeric code independent of declaration order (SCALE_NONE is -1); hash writes this code
         * instead of the ordinal.
         */
        private final int mode;

        private ScaleOperation(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }

        /**
         * Linear search over the cached constants; an unknown code returns null instead of
         * throwing.
         */
        public static ScaleOperation fromMode(int mode) {
            for (ScaleOperation type : values) {
                if (type.mode == mode) {
                    return type;
                }
            }
            return null;
        }
    }

    ;

    /**
     * Finds the centred part of a w x h source that has the desired aspect ratio. For 400x200 with
     * bounds 100x100, the source ratio 2 exceeds 1, so the width becomes 200 and the height stays
     * 200; the offsets 100 and 0 give (100,0,300,200). For 200x400 the else branch keeps width 200
     * and sets height 400*1*0.5 = 200, giving (0,100,200,300).
     */
    private static void calculateSrcRect_fitOutSideCenter(int w, int h, int desiredBoundsX, int desiredBoundsY, Rect dst) {
        int x, y;
        float wn = w;
        float hn = h;
        float aspectRatio = wn / hn;
        float desiredAspectRatio = (float) desiredBoundsX / (float) desiredBoundsY;
        if (desiredAspectRatio < aspectRatio) {
            x = (int) (wn * (desiredAspectRatio / aspectRatio));
            y = h;
        } else {
            x = w;
            y = (int) (hn * ((float) desiredBoundsY / (float) desiredBoundsX) * aspectRatio);
        }
        dst.set(0, 0, x, y);
        int x1 = w / 2 - x / 2;
        int y1 = h / 2 - y / 2;
        dst.set(x1, y1, x + x1, y + y1);
    }

    /**
     * Same size computation as the centred variant, but the top edge is h - y, so the crop touches
     * the bottom; 200x400 with bounds 100x100 yields (0,200,200,400).
     */
    private static void calculateSrcRect_fitOutSideCenterBottom(int w, int h, int desiredBoundsX, int desiredBoundsY, Rect dst) {
        int x, y;
        float wn = w;
        float hn = h;
        float aspectRatio = wn / hn;
        float desiredAspectRatio = (float) desiredBoundsX / (float) desiredBoundsY;
        if (desiredAspectRatio < aspectRatio) {
            x = (int) (wn * (desiredAspectRatio / aspectRatio));
            y = h;
        } else {
            x = w;
            y = (int) (hn * ((float) desiredBoundsY / (float) desiredBoundsX) * aspectRatio);
        }
        dst.set(0, 0, x, y);
        int x1 = w / 2 - x / 2;
        int y1 = h - y;
        dst.set(x1, y1, x + x1, y + y1);
    }

    /**
     * Calculates the source rect which will be obtained by applying this scale operation to
     * the given src dimension under the give gravity
     */
    public void calculateSrcRect(Dimension src, Set<Gravity> gravity, Rect dst) {
        // Only SCALE_FIT_OUTSIDE is supported; every other operation falls out of the switch to
        // the throw below.
        switch (scaleOperation) {
            case SCALE_FIT_OUTSIDE:
                // The size check requires exactly these two flags, so any extra gravity flag also
                // ends in the exception.
                if (gravity.size() == 2 && gravity.contains(Gravity.CENTER_VERTICAL) && gravity.contains(Gravity.CENTER_HORIZONTAL)) {
                    calculateSrcRect_fitOutSideCenter(src.getWidth(), src.getHeight(), (int) x, (int) y, dst);
                    return;
                } else if (gravity.size() == 2 && gravity.contains(Gravity.BOTTOM) && gravity.contains(Gravity.CENTER_HORIZONTAL)) {
                    calculateSrcRect_fitOutSideCenterBottom(src.getWidth(), src.getHeight(), (int) x, (int) y, dst);
                    return;
                }
                break;
        }

        throw new RuntimeException("unsupported combination " + scaleOperation + " + " + gravity);
    }

    /**
     * Each branch computes integer edges by truncating casts; a concatenation recurses into its
     * nested scales before the enlargement check.
     */
    public Dimension apply(Dimension src) {
        // Starting values for the result edges; each handled branch overwrites both, and an
        // unhandled kind throws instead.
        int dstWidth = 1;
        int dstHeight = 1;
        double scaleX = src.getWidth();
        double scaleY = src.getHeight();
        double f;
        switch (scaleOperation) {
            case SCALE_NONE:
                dstWidth = src.getWidth();
                dstHeight = src.getHeight();
                break;
            case SCALE_CONCAT:
                // The second scale sees the first one's truncated result. Both nested scales must
                // be non-null, which concat guarantees when given non-null arguments.
                Dimension firstDimension = first.apply(src);
                Dimension secondDimension = second.apply(firstDimension);
                dstWidth = secondDimension.getWidth();
                dstHeight = secondDimension.getHeight();
                break;
            case SCALE_STRETCH:
                dstHeight = (int) y;
                dstWidth = (int) x;
                scaleX = dstWidth / (double) src.getWidth();
                scaleY = dstHeight / (double) src.getHeight();
                break;
            case SCALE_LONG_EDGE:
                // The longest edge is brought to x: 400x300 with x=200 gives the factor 0.5 and
                // the result 200x150.
                int a = Math.max(src.getHeight(), src.getWidth());
                f = x / (float) a;
                dstWidth = (int) (src.getWidth() * f);
                dstHeight = (int) (src.getHeight() * f);
                break;
            case SCALE_FIT_INSIDE_ROTATE:
                int a2 = Math.max(src.getHeight(), src.getWidth());
                // Bounds are matched regardless of orientation: the longer bound goes against the
                // longer edge and the shorter bound against the shorter edge, and the smaller
                // factor is used. For 300x400 with bounds 200x100 the factors are 0.5 and 0.333,
                // giving 100x133.
                float fLong = (float) (int) Math.max(x, y) / (float) a2;
                a2 = Math.min(src.getHeight(), src.getWidth());
                float fShort = (float) (int) Math.min(x, y) / (float) a2;
                f = Math.min(fLong, fShort);
                dstWidth = (int) (src.getWidth() * f);
                dstHeight = (int) (src.getHeight() * f);
                break;
            case SCALE_SHORT_EDGE:
                a = Math.min(src.getHeight(), src.getWidth());
                // The shortest edge is brought to x: 400x300 with x=150 gives the factor 0.5 and
                // the result 200x150.
                f = x / (float) a;
                dstWidth = (int) (src.getWidth() * f);
                dstHeight = (int) (src.getHeight() * f);
                break;
            case SCALE_PIXEL:
                // The factor is 1/sqrt(area/x), which keeps the aspect ratio while the area
                // approaches x. For 400x100 (40000 pixels) and x=10000 the factor is 0.5, giving
                // 200x50.
                a = src.getHeight() * src.getWidth();
                f = (float) a / (float) x;
                f = 1f / (float) Math.sqrt(f);
                dstWidth = (int) (src.getWidth() * f);
                dstHeight = (int) (src.getHeight() * f);
                break;
            case SCALE_BYTES_8888:
                // Like SCALE_PIXEL but counts four bytes per pixel: 400x100 needs 160000 bytes, so
                // x=40000 gives the factor 0.5 and the result 200x50.
                a = src.getHeight() * src.getWidth() * 4;
                f = (float) a / (float) x;
                f = 1f / (float) Math.sqrt(f);
                dstWidth = (int) (src.getWidth() * f);
                dstHeight = (int) (src.getHeight() * f);
                break;
            case SCALE_MAXQUADRATIC:
                f = Math.min((float) x / (float) src.getWidth(), (float) x / (float) src.getHeight());
                dstWidth = (int) (src.getWidth() * f);
                dstHeight = (int) (src.getHeight() * f);
                break;
            case SCALE_FIT_OUTSIDE:
                // The uniform factor comes from UtilMath.fitOutside, with the stored bounds
                // truncated to int.
                f = UtilMath.fitOutside(src.getWidth(), src.getHeight(), (int) x, (int) y);
                dstWidth = (int) (src.getWidth() * f);
                dstHeight = (int) (src.getHeight() * f);
                break;
            case SCALE_FIT_INSIDE:
                // The uniform factor comes from UtilMath.fitInside, with the bounds passed as
                // floats.
                f = UtilMath.fitInside(src.getWidth(), src.getHeight(), (float) x, (float) y);
                dstWidth = (int) (src.getWidth() * f);
                dstHeight = (int) (src.getHeight() * f);
                break;
            case SCALE_CUSTOM:
                // Each edge is multiplied by its own factor and truncated.
                dstWidth = (int) (src.getWidth() * x);
                dstHeight = (int) (src.getHeight() * y);
                scaleX = x;
                scaleY = y;
                break;
            case SCALE_MATCH_HEIGHT:
                // For 400x200 with y=100 the factor is 0.5, so the height is exactly 100 and the
                // width is 200.
                scaleY = y / src.getHeight();
                dstHeight = (int) y;
                dstWidth = (int) (src.getWidth() * scaleY);
                break;
            case SCALE_MATCH_WIDTH:
                // The width is set exactly to x and the height follows the same factor, the mirror
                // of SCALE_MATCH_HEIGHT.
                scaleX = x / src.getWidth();
                dstHeight = (int) (src.getHeight() * scaleX);
                dstWidth = (int) x;
                break;

            default:
                throw new RuntimeException("scaleMode is unkown " + scaleOperation);
        }

        // The size is clamped only when both edges grow; if only one edge exceeds the source, the
        // computed size is kept. Fitting 100x50 inside 400x400 would give 400x200, so it stays
        // 100x50.
        if (!enlargementAllowed) {
            if (src.getWidth() < dstWidth && src.getHeight() < dstHeight) {
                dstWidth = src.getWidth();
                dstHeight = src.getHeight();
            }
        }

        return new Dimension(dstWidth, dstHeight);
    }


    /**
     * Result holder for the overload that creates its own matrix; the fields are public and
     * mutable.
     */
    public static class MatrixAndRect {
        public IMatrix matrix;
        public RectF rect;

        public MatrixAndRect(IMatrix matrix, RectF rect) {
            this.matrix = matrix;
            this.rect = rect;
        }
    }

    /**
     * Computes the factors and the visible scaled size, then builds m as destination-gravity
     * translation, then scale, then source-gravity translation. Because each step is
     * pre-concatenated, a source point is first shifted by source gravity, then scaled, then moved
     * by destination gravity. rDst receives the visible area in destination coordinates.
     */
    public void applicationMatrix(IMatrix m, RectF rDst, Dimension src, EnumSet<Gravity> srcGravity, Dimension dst, EnumSet<Gravity> dstGravity) {
        float wn = src.getWidth();
        float hn = src.getHeight();
        float wrs = wn;
        float hrs = hn;
        double scaleX = 1;
        double scaleY = 1;
        float f;
        switch (scaleOperation) {
            case SCALE_NONE:
                // No scaling; the visible size is the source clipped to the destination.
                wrs = Math.min(dst.getWidth(), src.getWidth());
                hrs = Math.min(dst.getHeight(), src.getHeight());
                break;
            case SCALE_STRETCH:
                wrs = (float) x;
                hrs = (float) y;
                scaleX = wrs / src.getWidth();
                scaleY = hrs / src.getHeight();
                break;
            case SCALE_LONG_EDGE:
                float longEdgeLength = Math.max(src.getHeight(), src.getWidth());
                scaleX = x / longEdgeLength;
                scaleY = scaleX;
                wrs = (float) (src.getWidth() * scaleX);
                hrs = (float) (src.getHeight() * scaleY);
                break;
            case SCALE_SHORT_EDGE:
                float shortEdgeLength = Math.min(src.getHeight(), src.getWidth());
                scaleX = x / shortEdgeLength;
                scaleY = scaleX;
                wrs = (float) (src.getWidth() * scaleX);
                hrs = (float) (src.getHeight() * scaleY);
                break;
            case SCALE_PIXEL:
                int a = src.getHeight() * src.getWidth();
                f = (float) a / (float) x;
                f = 1f / ((float) Math.sqrt(f));
                scaleX = f;
                scaleY = f;
                wrs = (float) (src.getWidth() * scaleX);
                hrs = (float) (src.getHeight() * scaleY);
                break;
            case SCALE_BYTES_8888:
                a = src.getHeight() * src.getWidth() * 4;
                f = (float) a / (float) x;
                f = 1f / ((float) Math.sqrt(f));
                scaleX = f;
                scaleY = f;
                wrs = (float) (src.getWidth() * scaleX);
                hrs = (float) (src.getHeight() * scaleY);
                break;
            case SCALE_MAXQUADRATIC:
                scaleX = Math.min((float) x / (float) src.getWidth(), (float) x / (float) src.getHeight());
                scaleY = scaleX;
                wrs = (float) (src.getWidth() * scaleX);
                hrs = (float) (src.getHeight() * scaleY);
                break;
            case SCALE_CUSTOM:
                scaleX = x;
                scaleY = y;
                wrs = (float) (src.getWidth() * scaleX);
                hrs = (float) (src.getHeight() * scaleY);
                break;
            case SCALE_FIT_OUTSIDE:
                // The larger factor makes the source cover the bounds, and the visible size is
                // clamped to them. For 400x200 into 100x100 the factor is 0.5, the scaled size
                // 200x100, and the visible size 100x100.
                scaleX = Math.max((float) x / (float) src.getWidth(), (float) y / (float) src.getHeight());
                scaleY = scaleX;
                wrs = (float) (Math.min(src.getWidth() * scaleX, x));
                hrs = (float) (Math.min(src.getHeight() * scaleX, y));
                break;
            case SCALE_FIT_INSIDE:
                // The smaller factor makes the source fit; for 400x200 into 100x100 the factor is
                // 0.25 and the visible size 100x50.
                scaleX = Math.min((float) x / (float) src.getWidth(), (float) y / (float) src.getHeight());
                scaleY = scaleX;
                wrs = (float) (Math.min(src.getWidth() * scaleX, x));
                hrs = (float) (Math.min(src.getHeight() * scaleX, y));
                break;
            case SCALE_MATCH_HEIGHT:
                // Uses y as the target height and applies the same factor to both axes.
                scaleX = y / src.getHeight();
                scaleY = scaleX;
                hrs = (float) y;
                wrs = (float) (src.getWidth() * scaleX);
                break;
            case SCALE_MATCH_WIDTH:
                scaleX = x / src.getWidth();
                scaleY = scaleX;
                hrs = (float) (src.getHeight() * scaleX);
                wrs = (float) x;
                break;
            default:
                throw new RuntimeException("scaleMode is unkown or not supported" + scaleOperation);
        }

        Vec2f scaledSize = new Vec2f(wrs, hrs);

        // Clears whatever the caller's matrix held, so the result does not depend on its earlier
        // contents.
        m.reset();
        float dx = 0;
        float dy = 0;
        // With an empty set both offsets stay 0, which places the image at top-left. If two flags
        // set the same axis, the one later in Gravity's declaration order wins, because EnumSet
        // iterates in that order.
        for (Gravity gravity : dstGravity) {
            switch (gravity) {
                case BOTTOM:
                    dy = dst.getHeight() - scaledSize.getY();
                    break;
                case CENTER_HORIZONTAL:
                    // A 300-wide destination and a 100-wide scaled image give dx = 100.
                    dx = (dst.getWidth() - scaledSize.getX()) / 2;
                    break;
                case CENTER_VERTICAL:
                    dy = (dst.getHeight() - scaledSize.getY()) / 2;
                    break;
                case LEFT:
                    dx = 0;
                    break;
                case NONE:
                    break;
                case RIGHT:
                    dx = dst.getWidth() - scaledSize.getX();
                    break;
                case TOP:
                    dy = 0;
                    break;
                default:
                    throw new RuntimeException("unknown gravity " + gravity);
            }
        }

        // This translation is added first, so it ends up outermost and acts in destination
        // coordinates after scaling.
        m.preTranslate(dx, dy);
        // The destination rectangle is the visible scaled size placed at the gravity offset.
        rDst.set(dx, dy, scaledSize.getX() + dx, scaledSize.getY() + dy);
        m.preScale((float) scaleX, (float) scaleY);
        //at this time, we are in source coordinates - so anything we apply now corresponds to the unscaled source dimension
        float dxs = 0f;
        float dys = 0f;

        // Converts the visible size back into source pixels. In the fit-outside example it is
        // 200x200 of a 400x200 source, so CENTER_HORIZONTAL gives dxs = -100, which shows the
        // middle 200 columns.
        Vec2f unscaledSize = new Vec2f((float) (wrs / scaleX), (float) (hrs / scaleY));

        for (Gravity gravity : srcGravity) {
            switch (gravity) {
                case BOTTOM:
                    // The shift is negative so that the bottom part of the source moves into the
                    // visible area.
                    dys = -(src.getHeight() - unscaledSize.getY());
                    break;
                case CENTER_HORIZONTAL:
                    dxs = -(src.getWidth() - unscaledSize.getX()) / 2;
                    break;
                case CENTER_VERTICAL:
                    dys = -(src.getHeight() - unscaledSize.getY()) / 2;
                    break;
                case LEFT:
                    dxs = 0;
                    break;
                case NONE:
                    break;
                case RIGHT:
                    dxs = -(src.getWidth() - unscaledSize.getX());
                    break;
                case TOP:
                    dys = 0;
                    break;
                default:
                    throw new RuntimeException("unknown gravity " + gravity);
            }
        }
        // Added last, so it acts on unscaled source coordinates before the scale.
        m.preTranslate(dxs, dys);
    }

    /**
     * Convenience overload that creates a fresh matrix through the graphics object and a new
     * rectangle, then fills both.
     */
    MatrixAndRect applicationMatrix(IGraphics graphics, Dimension src, final EnumSet<Gravity> srcGravity, Dimension dst, final EnumSet<Gravity> dstGravity) {
        IMatrix m = graphics.createMatrix();
        RectF rect = new RectF();
        applicationMatrix(m, rect, src, srcGravity, dst, dstGravity);
        return new MatrixAndRect(m, rect);
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        // Writes the numeric mode code instead of the ordinal, so reordering the enum constants
        // does not change the hash.
        hashCalculator.update(scaleOperation.mode);
        hashCalculator.update(enlargementAllowed);
        hashCalculator.update(x);
        hashCalculator.update(y);
        hashCalculator.update(first);
        hashCalculator.update(second);
    }

    public static Scale none() {
        return NONE;
    }

    ScaleOperation getScaleOperation() {
        return scaleOperation;
    }

    boolean isEnlargementAllowed() {
        return enlargementAllowed;
    }

    double getX() {
        return x;
    }

    double getY() {
        return y;
    }

    @Override
    public String toString() {
        // Shows only the operation and the parameters, rounded to two decimals; the enlargement
        // flag and nested scales are left out.
        return String.format("Mode: %s x: %.2f y: %.2f", scaleOperation.name(), x, y);
    }

    /**
     * Uses short keys, with the operation stored by enum name, so renaming a constant breaks
     * parsing of stored JSON; nested scales are written only when present.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("o", scaleOperation.name());
        o.put("x", x);
        o.put("y", y);
        o.put("e", enlargementAllowed);

        if (first != null) {
            o.put("a", first.toJson());
        }

        if (second != null) {
            o.put("b", second.toJson());
        }
        return o;
    }

    @Nullable
    public static Scale fromJson(@Nullable JSONObject o) {
        if (o == null) {
            return null;
        }
        try {
            ScaleOperation scaleOperation = ScaleOperation.valueOf(o.getString("o"));
            double scaleX = o.getDouble("x");
            double scaleY = o.getDouble("y");
            boolean enlarge = o.getBoolean("e");
            JSONObject scaleA = o.optJSONObject("a");
            JSONObject scaleB = o.optJSONObject("b");

            Scale a = Scale.fromJson(scaleA);
            Scale b = Scale.fromJson(scaleB);
            // If either nested object parses, the composite constructor is used and the stored x
            // and y are replaced by -1.
            if (a == null && b == null) {
                return new Scale(scaleOperation, scaleX, scaleY, enlarge);
            } else {
                return new Scale(scaleOperation, a, b, enlarge);
            }
        } catch (JSONException | IllegalArgumentException e) {
            LoggerFactory.getLogger(Scale.class).warn("unable to parse Scale from json: {}", e);
        }

        return null;
    }
}
