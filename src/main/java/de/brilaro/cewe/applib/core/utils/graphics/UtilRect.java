/*
 * Geometry helpers on Android RectF: conversions to and from other rectangle types, corner-point
 * arrays and their bounding box, padding, centring and fitting, and slicing the area between an
 * outer and an inner rectangle. getBestFitRect ties the slicing together. It splits the area
 * around an exclusion rectangle into candidate strips and keeps those large enough for a desired
 * size, growing strips inside a larger parent if none fit. It then returns the candidate that
 * overlaps the original area most. The padding, centring, fitting and growing helpers change their
 * first RectF in place.
 */
package de.brilaro.cewe.applib.core.utils.graphics;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.math.UtilMath;

import java.util.ArrayList;
import java.util.List;

import std.Function;

public class UtilRect {
    public static RectF asRectF(com.brilaro.wdg.RectF rectF) {
        return new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    public static com.brilaro.wdg.RectF asAndroidRectF(RectF rectF) {
        return new com.brilaro.wdg.RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    public static RectF asRectF(Rect rect) {
        return new RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
    }

    /**
     * Corners run clockwise in screen coordinates from top-left as x,y pairs, giving eight floats.
     * After a matrix maps these points, boundingBoxOf turns them back into a rectangle.
     */
    public static float[] asPointsF(RectF rectF) {
        return new float[]{
                rectF.left, rectF.top,
                rectF.right, rectF.top,
                rectF.right, rectF.bottom,
                rectF.left, rectF.bottom};
    }

    public static RectF boundingBoxOf(float[] points) {
        // Starts inverted at the float extremes so the first point sets every edge; even indices
        // are x values and odd indices are y values. For {0,0, 10,0, 10,5, 0,5} the result is
        // (0,0,10,5). An empty array leaves the box inverted, with left greater than right.
        final RectF boundingBoxOfPoints = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int i = 0; i < points.length; i += 2) {
            if (points[i] < boundingBoxOfPoints.left) {
                boundingBoxOfPoints.left = points[i];
            }
            if (points[i] > boundingBoxOfPoints.right) {
                boundingBoxOfPoints.right = points[i];
            }
        }
        for (int i = 1; i < points.length; i += 2) {
            if (points[i] < boundingBoxOfPoints.top) {
                boundingBoxOfPoints.top = points[i];
            }
            if (points[i] > boundingBoxOfPoints.bottom) {
                boundingBoxOfPoints.bottom = points[i];
            }
        }
        return boundingBoxOfPoints;
    }

    /**
     * Positive padding pushes each edge outward; negative values shrink the rectangle.
     */
    public static void addPadding(RectF bounds, float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
        bounds.left -= paddingLeft;
        bounds.top -= paddingTop;
        bounds.right += paddingRight;
        bounds.bottom += paddingBottom;
    }

    public static void addPadding(RectF bounds, float padding) {
        addPadding(bounds, padding, padding, padding, padding);
    }

    public static void fitInsideCenterInParent(RectF pushModel, RectF centerIn) {
        // The scale comes from UtilMath.fitInside for both sizes. Width and height share that
        // scale, so the aspect ratio is kept, and the result is centred on centerIn's centre.
        final float scale = UtilMath.fitInside(pushModel.width(), pushModel.height(), centerIn.width(), centerIn.height());
        final float centerX = centerIn.centerX();
        final float centerY = centerIn.centerY();
        final float width = pushModel.width() * scale;
        final float height = pushModel.height() * scale;
        pushModel.set(centerX - width / 2.0f, centerY - height / 2.0f, centerX + width / 2.0f, centerY + height / 2.0f);
    }

    public static void centerInParent(RectF pushModel, RectF centerIn) {
        // Only moves pushModel; its size stays the same. For example, a 10x4 rect centred in
        // (0,0,100,50) ends at (45,23,55,27).
        pushModel.offsetTo(centerIn.centerX() - pushModel.width() / 2.0f, centerIn.centerY() - pushModel.height() / 2.0f);
    }

    public static List<RectF> getDiffSliceRectsHorizontal(RectF outer, RectF inner) {
        // Four strips cover outer minus inner: full-width bands above and below inner, and side
        // pieces limited to inner's height. A strip is empty or inverted when inner reaches or
        // passes outer's edge.
        final List<RectF> result = new ArrayList<>();
        result.add(new RectF(outer.left, outer.top, outer.right, inner.top));
        result.add(new RectF(outer.left, inner.top, inner.left, inner.bottom));
        result.add(new RectF(inner.right, inner.top, outer.right, inner.bottom));
        result.add(new RectF(outer.left, inner.bottom, outer.right, outer.bottom));
        return result;
    }

    public static List<RectF> getDiffSliceRectsVertical(RectF outer, RectF inner) {
        // The vertical counterpart: full-height columns left and right of inner, and pieces above
        // and below limited to inner's width.
        final List<RectF> result = new ArrayList<>();
        result.add(new RectF(outer.left, outer.top, inner.left, outer.bottom));
        result.add(new RectF(inner.left, outer.top, inner.right, inner.top));
        result.add(new RectF(inner.left, inner.bottom, inner.right, outer.bottom));
        result.add(new RectF(inner.right, outer.top, outer.right, outer.bottom));
        return result;
    }

    public static List<RectF> getOuterRectsOfPolygonDifference(RectF outer, RectF inner) {
        // Returns eight overlapping candidates, the four horizontal slices followed by the four
        // vertical ones. getBestFitRect relies on this fixed order to pair the slices of two outer
        // rectangles by index.
        final List<RectF> result = new ArrayList<>();
        result.addAll(getDiffSliceRectsHorizontal(outer, inner));
        result.addAll(getDiffSliceRectsVertical(outer, inner));
        return result;
    }

    public static RectF getMaxRect(List<RectF> input, Function<Float, RectF> func) {
        // Returns the first element with the highest score, or null for an empty list. The null
        // check lets the first element win even when every score is zero or negative, and the
        // strict comparison keeps the earlier element on ties.
        RectF maxRect = null;
        float maxRes = 0.0f;
        for (RectF in : input) {
            final float currentRes = func.apply(in);
            if (maxRect == null || currentRes > maxRes) {
                maxRect = in;
                maxRes = currentRes;
            }
        }
        return maxRect;
    }

    public static boolean containsDim(RectF r, float w, float h) {
        // Inclusive, so a rectangle of exactly w by h qualifies.
        return w <= r.width() && h <= r.height();
    }

    public static void growInParent(RectF transparency, RectF parent, float w, float h) {
        // An axis grows only when it is too small, and each edge moves toward the parent's edge by
        // the same fraction of its gap. Example: width 20 in a parent of width 100, with gaps of
        // 30 left and 50 right and a target of 40, gives a factor of 20/80 = 0.25. The left edge
        // moves 7.5 and the right 12.5, so the width becomes 40.
        if (transparency.width() < w) {
            final float deltaLeft = transparency.left - parent.left;
            final float deltaRight = parent.right - transparency.right;
            //Share of the parent's free space in this direction that is needed to reach the desired size
            final float proportionFactor = (w - transparency.width()) / (parent.width() - transparency.width());
            transparency.left -= deltaLeft * proportionFactor;
            transparency.right += deltaRight * proportionFactor;
        }
        if (transparency.height() < h) {
            final float deltaTop = transparency.top - parent.top;
            final float deltaBottom = parent.bottom - transparency.bottom;
            final float proportionFactor = (h - transparency.height()) / (parent.height() - transparency.height());
            transparency.top -= deltaTop * proportionFactor;
            transparency.bottom += deltaBottom * proportionFactor;
        }
    }

    public static RectF getBestFitRect(float desiredWidth, float desiredHeight, RectF pushModel, RectF centerIn, RectF exclusionRect) {
        final List<RectF> outerRects = getOuterRectsOfPolygonDifference(pushModel, exclusionRect);
        // First candidates are the strips of pushModel outside exclusionRect that already hold the
        // desired size.
        List<RectF> inParentRect = Collections.<RectF>filter(outerRects, (r) -> containsDim(r, desiredWidth, desiredHeight));
        if (inParentRect.isEmpty()) {
            // Fallback: builds the same eight strips for centerIn. Where a centerIn strip fits the
            // size, the pushModel strip with the same index is copied and grown inside it, leaving
            // outerRects unchanged.
            final List<RectF> outerRectsOfCenterIn = getOuterRectsOfPolygonDifference(centerIn, exclusionRect);
            for (int i = 0; i < outerRectsOfCenterIn.size(); i++) {
                final RectF smallRect = outerRects.get(i);
                final RectF largeRect = outerRectsOfCenterIn.get(i);
                if (containsDim(largeRect, desiredWidth, desiredHeight)) {
                    final RectF copy = new RectF(smallRect);
                    UtilRect.growInParent(copy, largeRect, desiredWidth, desiredHeight);
                    inParentRect.add(copy);
                }
            }
        }
        // The winner is the candidate with the largest intersection area with pushModel; the
        // result is null when no candidate remains. A candidate that does not overlap scores zero,
        // because setIntersect leaves the new empty RectF untouched.
        return getMaxRect(inParentRect, (in) -> {
            final RectF sourceIntersection = new RectF();
            sourceIntersection.setIntersect(in, pushModel);
            return sourceIntersection.width() * sourceIntersection.height();
        });
    }

    public static Path getTransformedRect(RectF rect, Matrix canvasManipulationMatrix) {
        // A Path keeps a rotated or skewed shape, where Matrix.mapRect would widen it to an
        // axis-aligned box.
        final Path result = new Path();
        result.addRect(rect, Path.Direction.CW);
        result.transform(canvasManipulationMatrix);
        return result;
    }
}
