/*
 * A 3x3 matrix of floats for 2D point transformation, stored row-major in one array. Each
 * transform is built as its own matrix and multiplied in: pre operations on the right (applied to
 * points first), post operations on the left (applied last). Order of calls therefore matters.
 * mapPoints and mapRadius read the result.
 */
package de.brilaro.core.math;

import java.util.Arrays;

/**
 * A 3x3 transformation matrix for 2D points, stored row by row like android.graphics.Matrix
 * (scaleX, skewX, transX, skewY, scaleY, transY, persp0, persp1, persp2). "pre" operations apply before the
 * current transformation (M' = M * T), "post" operations after it (M' = T * M).
 */
public class Matrix3f {

    /**
     * The row-major values, in the order given in the class comment. Index 2 and 5 are the
     * translations, and 6, 7, 8 the perspective row.
     */
    private final float[] m = new float[9];

    public Matrix3f() {
        reset();
    }

    public Matrix3f(Matrix3f src) {
        // A null source gives the identity matrix.
        if (src == null) {
            reset();
        } else {
            System.arraycopy(src.m, 0, m, 0, 9);
        }
    }

    /**
     * A new identity matrix as 9 values.
     */
    public static float[] matrixCreateIdentity() {
        return new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    public void reset() {
        System.arraycopy(matrixCreateIdentity(), 0, m, 0, 9);
    }

    public void setValues(float[] values) {
        // Exactly the first 9 values are copied. A shorter array makes System.arraycopy throw.
        System.arraycopy(values, 0, m, 0, 9);
    }

    public void getValues(float[] values) {
        System.arraycopy(m, 0, values, 0, 9);
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Row of a times column of b. Index row*3+k is a[row][k], and k*3+col is
                // b[k][col].
                r[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
            }
        }
        return r;
    }

    private void pre(float[] t) {
        // m * t applies t to points before the current transform. A new array is built first, so t
        // may be this matrix's own array.
        System.arraycopy(multiply(m, t), 0, m, 0, 9);
    }

    private void post(float[] t) {
        // Example: setTranslate(10, 0) then postScale(2, 2) maps (1, 1) to (11, 1) and then to
        // (22, 2).
        System.arraycopy(multiply(t, m), 0, m, 0, 9);
    }

    private static float[] translate(float dx, float dy) {
        return new float[]{1, 0, dx, 0, 1, dy, 0, 0, 1};
    }

    private static float[] scale(float sx, float sy) {
        return new float[]{sx, 0, 0, 0, sy, 0, 0, 0, 1};
    }

    /**
     * This is a rotation about the pivot (px, py). At 90° about the origin, c is about 0 and s is
     * 1, so (1, 0) goes to about (0, 1).
     */
    private static float[] rotate(float degrees, float px, float py) {
        double rad = Math.toRadians(degrees);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        // T(p) * R * T(-p)
        return new float[]{c, -s, px - c * px + s * py, s, c, py - s * px - c * py, 0, 0, 1};
    }

    public void setTranslate(float dx, float dy) {
        setValues(translate(dx, dy));
    }

    public void postTranslate(float dx, float dy) {
        post(translate(dx, dy));
    }

    public void postScale(float sx, float sy) {
        post(scale(sx, sy));
    }

    public void preRotate(float degrees, float px, float py) {
        pre(rotate(degrees, px, py));
    }

    public void preConcat(Matrix3f other) {
        // Because multiply allocates its result, preConcat(this) squares the matrix correctly.
        pre(other.m);
    }

    /**
     * Maps pairs of (x, y) in place.
     */
    public void mapPoints(float[] pts) {
        // Points are read in x, y pairs. A trailing odd value is left untouched.
        for (int i = 0; i + 1 < pts.length; i += 2) {
            float x = pts[i];
            float y = pts[i + 1];
            float w = m[6] * x + m[7] * y + m[8];
            // A zero perspective weight is treated as 1, so the division cannot fail.
            if (w == 0) {
                w = 1;
            }
            pts[i] = (m[0] * x + m[1] * y + m[2]) / w;
            pts[i + 1] = (m[3] * x + m[4] * y + m[5]) / w;
        }
    }

    /**
     * The mean length a circle of the radius gets (ignoring translation).
     */
    public float mapRadius(float radius) {
        // The vectors (r, 0) and (0, r) are mapped through the linear part only, and the result is
        // the geometric mean of their lengths. Scaling by (2, 8) maps radius 1 to sqrt(2 * 8) = 4.
        float[] v = {radius, 0, 0, radius};
        float x0 = m[0] * v[0] + m[1] * v[1];
        float y0 = m[3] * v[0] + m[4] * v[1];
        float x1 = m[0] * v[2] + m[1] * v[3];
        float y1 = m[3] * v[2] + m[4] * v[3];
        double d0 = Math.sqrt(x0 * x0 + y0 * y0);
        double d1 = Math.sqrt(x1 * x1 + y1 * y1);
        return (float) Math.sqrt(d0 * d1);
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares float bit patterns. So 0.0 and -0.0 differ, and NaN equals NaN.
        return o instanceof Matrix3f && Arrays.equals(m, ((Matrix3f) o).m);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(m);
    }

    @Override
    public String toString() {
        return "Matrix3f" + Arrays.toString(m);
    }
}
