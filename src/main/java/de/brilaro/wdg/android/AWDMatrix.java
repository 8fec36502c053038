/*
 * Implements WDMatrix by holding one android.graphics.Matrix per instance and forwarding most
 * transforms, mappings and queries to it. Methods that take another WDMatrix cast it to AWDMatrix
 * and read its delegate field directly, so another WDMatrix implementation there throws
 * ClassCastException. brilaro RectF arguments are copied into Android RectF objects, and where a
 * method fills a rectangle the result is copied back by hand. The pre methods apply their step to
 * points before the existing transform, the post methods after it. The string helpers print the
 * nine values as three rows.
 */
package de.brilaro.wdg.android;

import android.graphics.Matrix;
import android.graphics.RectF;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.wdg.WDMatrix;

import java.io.PrintWriter;

/**
 * A wrapper around the platform delegate. The Android Matrix has a 3x3 float layout and supports affine and
 * perspective transforms.
 */
public class AWDMatrix implements WDMatrix {

    /**
     * Owned by this wrapper and never replaced; getDelegate returns this same object, so changes
     * made through it change the wrapper.
     */
    private final android.graphics.Matrix matrix;

    public android.graphics.Matrix getDelegate() {
        return matrix;
    }

    /**
     * Copies the nine values out of the given matrix rather than keeping it, so later changes to
     * either matrix leave the other alone.
     */
    public AWDMatrix(android.graphics.Matrix matrix) {
        this.matrix = new Matrix();
        float[] values = new float[9];
        getValues(matrix, values);
        setValues(values);
    }

    /**
     * values is read in Android's row-major order, index 0 to 8 from MSCALE_X to MPERSP_2, and
     * needs at least nine entries.
     */
    public AWDMatrix(float[] values) {
        this.matrix = new Matrix();
        setValues(values);
    }

    public AWDMatrix() {
        // A new Matrix starts as the identity, and reset leaves it there.
        this.matrix = new Matrix();
        this.matrix.reset();
    }

    @Override
    public void setValues(float[] values) {
        setValues(matrix, values);
    }


    /**
     * The static helpers let the constructor copy values to and from a Matrix other than this
     * wrapper's own.
     */
    public static void setValues(android.graphics.Matrix tar, float[] values) {
        tar.setValues(values);
    }

    @Override
    public void getValues(float[] values) {
        getValues(matrix, values);
    }

    public static void getValues(android.graphics.Matrix tar, float[] values) {
        tar.getValues(values);
    }

    @Override
    public float mapRadius(float radius) {
        // Returns the mean radius of a circle after mapping; radius 2 under a uniform scale of 3
        // becomes 6.
        return matrix.mapRadius(radius);
    }

    @Override
    public void mapPoints(float[] pts) {
        // Maps in place: pts holds x,y pairs, and each pair is overwritten by its transformed
        // position.
        matrix.mapPoints(pts);
    }

    @Override
    public boolean postTranslate(float x, float y) {
        // The translation acts after the existing transform; with a scale of 2 already set,
        // postTranslate(5, 0) moves (1, 0) to (7, 0).
        return matrix.postTranslate(x, y);
    }

    @Override
    public boolean postScale(float sx, float sy) {
        return matrix.postScale(sx, sy);
    }

    @Override
    public boolean isIdentity() {
        return matrix.isIdentity();
    }

    @Override
    public boolean rectStaysRect() {
        // True when axis-aligned rectangles stay axis-aligned, as under scales and rotations by
        // multiples of 90 degrees; mapRect depends on it.
        return matrix.rectStaysRect();
    }


    @Override
    public void set(WDMatrix src) {
        // Copies src's values into this delegate; src must be an AWDMatrix, and afterwards the two
        // stay independent.
        matrix.set(((AWDMatrix) src).matrix);
    }

    public void set(android.graphics.Matrix src) {
        matrix.set(src);
    }


    @Override
    public void reset() {
        matrix.reset();
    }

    @Override
    public void setTranslate(float dx, float dy) {
        // The set methods replace the whole matrix, whereas pre and post combine with it.
        matrix.setTranslate(dx, dy);
    }

    public void setScale(float sx, float sy, float px, float py) {
        // The point (px, py) stays fixed; scale 2 about (10, 10) maps (20, 10) to (30, 10).
        matrix.setScale(sx, sy, px, py);
    }

    @Override
    public void setScale(float sx, float sy) {
        matrix.setScale(sx, sy);
    }

    @Override
    public void setRotate(float degrees, float px, float py) {
        matrix.setRotate(degrees, px, py);
    }

    @Override
    public void setRotate(float degrees) {
        matrix.setRotate(degrees);
    }

    @Override
    public void setSinCos(float sinValue, float cosValue, float px, float py) {
        // Takes the sine and cosine directly instead of an angle; a 90 degree rotation is sinValue
        // 1 and cosValue 0.
        matrix.setSinCos(sinValue, cosValue, px, py);
    }

    @Override
    public void setSinCos(float sinValue, float cosValue) {
        matrix.setSinCos(sinValue, cosValue);
    }

    @Override
    public void setSkew(float kx, float ky, float px, float py) {
        matrix.setSkew(kx, ky, px, py);
    }

    @Override
    public void setSkew(float kx, float ky) {
        matrix.setSkew(kx, ky);
    }

    @Override
    public boolean setConcat(WDMatrix a, WDMatrix b) {
        // Sets this matrix to a times b, so b acts on points first; both must be AWDMatrix.
        return matrix.setConcat(((AWDMatrix) a).matrix, ((AWDMatrix) b).matrix);
    }

    @Override
    public boolean preTranslate(float dx, float dy) {
        // The translation acts before the existing transform; with a scale of 2 set,
        // preTranslate(5, 0) moves (1, 0) to (12, 0).
        return matrix.preTranslate(dx, dy);
    }

    @Override
    public boolean preScale(float sx, float sy, float px, float py) {
        return matrix.preScale(sx, sy, px, py);
    }

    @Override
    public boolean preScale(float sx, float sy) {
        return matrix.preScale(sx, sy);
    }

    @Override
    public boolean preRotate(float degrees, float px, float py) {
        return matrix.preRotate(degrees, px, py);
    }

    @Override
    public boolean preRotate(float degrees) {
        return matrix.preRotate(degrees);
    }

    @Override
    public boolean preSkew(float kx, float ky, float px, float py) {
        return matrix.preSkew(kx, ky, px, py);
    }

    @Override
    public boolean preSkew(float kx, float ky) {
        return matrix.preSkew(kx, ky);
    }

    @Override
    public boolean preConcat(WDMatrix other) {
        // other acts on points before this matrix's current transform; it must be an AWDMatrix.
        return matrix.preConcat(((AWDMatrix) other).matrix);
    }

    public boolean postScale(float sx, float sy, float px, float py) {
        return matrix.postScale(sx, sy, px, py);
    }

    @Override
    public boolean postRotate(float degrees, float px, float py) {
        return matrix.postRotate(degrees, px, py);
    }

    @Override
    public boolean postRotate(float degrees) {
        return matrix.postRotate(degrees);
    }

    @Override
    public boolean postSkew(float kx, float ky, float px, float py) {
        return matrix.postSkew(kx, ky, px, py);
    }

    @Override
    public boolean postSkew(float kx, float ky) {
        return matrix.postSkew(kx, ky);
    }

    @Override
    public boolean postConcat(WDMatrix other) {
        // other acts on points after this matrix's current transform; it must be an AWDMatrix.
        return matrix.postConcat(((AWDMatrix) other).matrix);
    }

    private static RectF convert(de.brilaro.core.graphics.RectF rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public boolean setRectToRect(de.brilaro.core.graphics.RectF src, de.brilaro.core.graphics.RectF dst, ScaleToFit stf) {
        // Maps each WD ScaleToFit constant to the Android constant of the same name; FILL scales x
        // and y separately, while START, CENTER and END keep the aspect ratio and differ only in
        // alignment.
        switch (stf) {
            case END:
                return matrix.setRectToRect(convert(src), convert(dst), Matrix.ScaleToFit.END);
            case CENTER:
                return matrix.setRectToRect(convert(src), convert(dst), Matrix.ScaleToFit.CENTER);
            case FILL:
                return matrix.setRectToRect(convert(src), convert(dst), Matrix.ScaleToFit.FILL);
            case START:
                return matrix.setRectToRect(convert(src), convert(dst), Matrix.ScaleToFit.START);
            default:
                throw new NotYetImplementedException();
        }
    }

    @Override
    public boolean setPolyToPoly(float[] src, int srcIndex, float[] dst, int dstIndex, int pointCount) {
        // Fits the matrix so the src points land on the dst points; Android accepts a pointCount
        // of 0 to 4.
        return matrix.setPolyToPoly(src, srcIndex, dst, dstIndex, pointCount);
    }

    public boolean invert(WDMatrix inverse) {
        // Writes the inverse into the given AWDMatrix; when this matrix cannot be inverted, for
        // example after a scale of 0, Android returns false and leaves inverse unchanged.
        return matrix.invert(((AWDMatrix) inverse).matrix);
    }

    public void mapPoints(float[] dst, int dstIndex, float[] src, int srcIndex, int pointCount) {
        matrix.mapPoints(dst, dstIndex, src, srcIndex, pointCount);
    }

    public void mapVectors(float[] dst, int dstIndex, float[] src, int srcIndex, int vectorCount) {
        // Vectors skip the translation part, so (1, 0) under translate (5, 5) stays (1, 0).
        matrix.mapVectors(dst, dstIndex, src, srcIndex, vectorCount);
    }

    /**
     * Maps a float xy pair in one array to another
     */
    public void mapPoints(float[] dst, float[] src) {
        // The point count is half the length, so 8 floats map 4 points, and an odd length leaves
        // the last float of dst unwritten.
        if (dst.length != src.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        mapPoints(dst, 0, src, 0, dst.length >> 1);
    }

    public void mapVectors(float[] dst, float[] src) {
        matrix.mapVectors(dst, src);
    }


    public void mapVectors(float[] src) {
        matrix.mapVectors(src);
    }

    @Override
    public boolean mapRect(de.brilaro.core.graphics.RectF dst, de.brilaro.core.graphics.RectF src) {

        // Corners go top-left, top-right, bottom-right, bottom-left as x,y pairs; every src edge
        // is read before dst is written, so dst and src may be the same object.
        float quad[] = new float[4 * 2];

        quad[0] = src.left;
        quad[1] = src.top;

        quad[2] = src.right;
        quad[3] = src.top;

        quad[4] = src.right;
        quad[5] = src.bottom;

        quad[6] = src.left;
        quad[7] = src.bottom;

        // Each corner is mapped on its own so rotations come out right: rotating (0, 0, 10, 5) by
        // 90 degrees gives corners (0, 0), (0, 10), (-5, 10), (-5, 0) and so dst (-5, 0, 0, 10).
        mapPoints(quad);

        // the bounding box of all four mapped corners is taken over
        dst.left = Math.min(Math.min(quad[0], quad[2]), Math.min(quad[4], quad[6]));
        dst.top = Math.min(Math.min(quad[1], quad[3]), Math.min(quad[5], quad[7]));

        dst.right = Math.max(Math.max(quad[0], quad[2]), Math.max(quad[4], quad[6]));
        dst.bottom = Math.max(Math.max(quad[1], quad[3]), Math.max(quad[5], quad[7]));

        // Only when the transform keeps rectangles axis-aligned is dst sorted and true returned.
        // Sorting restores left <= right and top <= bottom after a flip; for example, scale -1
        // maps left 10 and right -10 to left -10 and right 10. Otherwise dst keeps the bounding
        // box of the four mapped corners and false is returned.
        if (matrix.rectStaysRect()) {
            dst.sort();
            return true;
        }

        return false;
    }

    public boolean mapRect(de.brilaro.core.graphics.RectF src) {
        // Works on an Android copy because Android maps only its own RectF; Android sets r to the
        // mapped bounds and returns rectStaysRect, and the edges are then copied back into src.
        RectF r = new RectF(src.left, src.top, src.right, src.bottom);
        boolean ret = matrix.mapRect(r);
        src.set(r.left, r.top, r.right, r.bottom);
        return ret;
    }

    @Override
    public String toString() {
        // The identity prints as Matrix{[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]}.
        StringBuilder sb = new StringBuilder(64);
        sb.append("Matrix{");
        toShortString(sb);
        sb.append('}');
        return sb.toString();
    }

    public String toShortString() {
        StringBuilder sb = new StringBuilder(64);
        toShortString(sb);
        return sb.toString();
    }

    /**
     * Appends a string representation of the matrix to the given builder
     * <p>
     * [a, b, c]
     * [d, e, f]
     * [g, h, i]
     * <p>
     * with the numeric values in between the [] brackets
     */
    public void toShortString(StringBuilder tar) {
        // Reads through the MSCALE_X to MPERSP_2 index constants, so rows come out as the x row,
        // the y row, then the perspective row.
        float[] values = new float[9];
        getValues(values);
        tar.append('[');
        tar.append(values[android.graphics.Matrix.MSCALE_X]);
        tar.append(", ");
        tar.append(values[android.graphics.Matrix.MSKEW_X]);
        tar.append(", ");
        tar.append(values[android.graphics.Matrix.MTRANS_X]);

        tar.append("][");

        tar.append(values[android.graphics.Matrix.MSKEW_Y]);
        tar.append(", ");
        tar.append(values[android.graphics.Matrix.MSCALE_Y]);
        tar.append(", ");
        tar.append(values[android.graphics.Matrix.MTRANS_Y]);

        tar.append("][");

        tar.append(values[android.graphics.Matrix.MPERSP_0]);
        tar.append(", ");
        tar.append(values[android.graphics.Matrix.MPERSP_1]);
        tar.append(", ");
        tar.append(values[android.graphics.Matrix.MPERSP_2]);
        tar.append(']');
    }

    /**
     * @see #toShortString(StringBuilder)
     */
    public void printShortString(PrintWriter out) {
        // Writes the same text as toShortString(StringBuilder) without building a String, and does
        // not flush out.
        float[] values = new float[9];
        getValues(values);
        out.print('[');
        out.print(values[android.graphics.Matrix.MSCALE_X]);
        out.print(", ");
        out.print(values[android.graphics.Matrix.MSKEW_X]);
        out.print(", ");
        out.print(values[android.graphics.Matrix.MTRANS_X]);

        out.print("][");

        out.print(values[android.graphics.Matrix.MSKEW_Y]);
        out.print(", ");
        out.print(values[android.graphics.Matrix.MSCALE_Y]);
        out.print(", ");
        out.print(values[android.graphics.Matrix.MTRANS_Y]);

        out.print("][");

        out.print(values[android.graphics.Matrix.MPERSP_0]);
        out.print(", ");
        out.print(values[android.graphics.Matrix.MPERSP_1]);
        out.print(", ");
        out.print(values[android.graphics.Matrix.MPERSP_2]);
        out.print(']');
    }
}
