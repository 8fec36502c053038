/*
 * Adapts an android.graphics.Matrix to the common IMatrix: every transform call is forwarded to
 * the wrapped matrix, and matrices of other IMatrix implementations are converted through their
 * nine values. Rectangles pass between the common and android RectF types by copying the four
 * edges. The wrapped matrix is shared, not copied, by the wrapping constructor, getDelegate and
 * toAndroid, so changes through either side are seen by the other.
 */
package de.brilaro.wdg.android;

import android.graphics.Matrix;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

/**
 * {@link IMatrix} over an android.graphics.Matrix.
 */
public class AndroidMatrix implements IMatrix {
    private final Matrix mMatrix;
    private boolean mDestroyed;

    public AndroidMatrix() {
        mMatrix = new Matrix();
    }

    /**
     * Wraps the given matrix (no copy).
     */
    public AndroidMatrix(Matrix matrix) {
        mMatrix = matrix;
    }

    /**
     * A matrix with the first 9 of the given values (row major).
     */
    public AndroidMatrix(float[] values) {
        mMatrix = new Matrix();
        // Copies into a fresh nine-entry array so a longer input is accepted; fewer than nine
        // values throw ArrayIndexOutOfBoundsException.
        float[] v = new float[9];
        System.arraycopy(values, 0, v, 0, 9);
        mMatrix.setValues(v);
    }

    /**
     * A copy of the given matrix.
     */
    public AndroidMatrix(IMatrix src) {
        // set resets to identity when src is null.
        mMatrix = new Matrix();
        set(src);
    }

    public Matrix getDelegate() {
        return mMatrix;
    }

    /**
     * The android matrix of any IMatrix: the delegate of an AndroidMatrix, else a copy of its values.
     */
    static Matrix toAndroid(IMatrix m) {
        if (m == null) {
            return null;
        }
        if (m instanceof AndroidMatrix) {
            // The live delegate, not a copy: callers that modify the result modify this wrapper's
            // matrix.
            return ((AndroidMatrix) m).mMatrix;
        }
        float[] v = new float[9];
        // Other implementations are read through getValues, giving a snapshot that does not follow
        // their later changes.
        m.getValues(v);
        Matrix res = new Matrix();
        res.setValues(v);
        return res;
    }

    static android.graphics.RectF toAndroid(RectF r) {
        return new android.graphics.RectF(r.left, r.top, r.right, r.bottom);
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void destroy() {
        // Only a marker; the matrix keeps working after destroy.
        mDestroyed = true;
    }

    @Override
    public void preRotate(float degrees, float pivotX, float pivotY) {
        mMatrix.preRotate(degrees, pivotX, pivotY);
    }

    @Override
    public void preRotate(float degrees) {
        mMatrix.preRotate(degrees);
    }

    @Override
    public void setRotate(float degrees) {
        mMatrix.setRotate(degrees);
    }

    @Override
    public void setRotate(float degrees, float pivotX, float pivotY) {
        mMatrix.setRotate(degrees, pivotX, pivotY);
    }

    @Override
    public void preScale(float sx, float sy, float px, float py) {
        mMatrix.preScale(sx, sy, px, py);
    }

    @Override
    public void preScale(float sx, float sy) {
        mMatrix.preScale(sx, sy);
    }

    @Override
    public void reset() {
        mMatrix.reset();
    }

    @Override
    public boolean isIdentity() {
        return mMatrix.isIdentity();
    }

    @Override
    public boolean rectStaysRect() {
        return mMatrix.rectStaysRect();
    }

    @Override
    public boolean mapRect(RectF dst, RectF src) {
        android.graphics.RectF d = new android.graphics.RectF();
        // The source is converted into a new android rect before mapping, so dst and src may be
        // the same object. The result is true when the mapped rectangle is still exact, i.e. no
        // rotation other than multiples of 90 degrees and no skew.
        boolean res = mMatrix.mapRect(d, toAndroid(src));
        dst.set(d.left, d.top, d.right, d.bottom);
        return res;
    }

    @Override
    public boolean mapRect(RectF rect) {
        // Maps in place: the copy serves as source and rect receives the result.
        return mapRect(rect, new RectF(rect));
    }

    @Override
    public void mapPoints(float[] dst, int dstIndex, float[] src, int srcIndex, int pointCount) {
        // Each point is an x,y pair; pointCount counts pairs, not floats.
        mMatrix.mapPoints(dst, dstIndex, src, srcIndex, pointCount);
    }

    @Override
    public void mapPoints(float[] dst, float[] src) {
        mMatrix.mapPoints(dst, src);
    }

    @Override
    public void mapPoints(float[] src) {
        mMatrix.mapPoints(src);
    }

    @Override
    public void getValues(float[] values) {
        mMatrix.getValues(values);
    }

    @Override
    public void setValues(float[] values) {
        mMatrix.setValues(values);
    }

    @Override
    public void setScale(float sx, float sy) {
        mMatrix.setScale(sx, sy);
    }

    @Override
    public void setScale(float sx, float sy, float px, float py) {
        mMatrix.setScale(sx, sy, px, py);
    }

    @Override
    public void postRotate(float degrees, float px, float py) {
        mMatrix.postRotate(degrees, px, py);
    }

    @Override
    public void postRotate(float degrees) {
        mMatrix.postRotate(degrees);
    }

    @Override
    public void postTranslate(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
    }

    @Override
    public void preTranslate(float dx, float dy) {
        mMatrix.preTranslate(dx, dy);
    }

    @Override
    public float mapRadius(float radius) {
        return mMatrix.mapRadius(radius);
    }

    @Override
    public void postScale(float sx, float sy, float px, float py) {
        mMatrix.postScale(sx, sy, px, py);
    }

    @Override
    public void postScale(float sx, float sy) {
        mMatrix.postScale(sx, sy);
    }

    @Override
    public boolean invert(IMatrix inverse) {
        Matrix inv = new Matrix();
        // The inverse goes into a scratch matrix and is copied out only when it exists and a
        // target is given; a singular matrix leaves inverse untouched and returns false.
        boolean res = mMatrix.invert(inv);
        if (res && inverse != null) {
            float[] v = new float[9];
            inv.getValues(v);
            inverse.setValues(v);
        }
        return res;
    }

    @Override
    public void setTranslate(float dx, float dy) {
        mMatrix.setTranslate(dx, dy);
    }

    @Override
    public void mapVectors(float[] vecs) {
        // Vectors ignore the translation part, unlike mapPoints.
        mMatrix.mapVectors(vecs);
    }

    @Override
    public void mapVectors(float[] dst, int dstIndex, float[] src, int srcIndex, int vectorCount) {
        mMatrix.mapVectors(dst, dstIndex, src, srcIndex, vectorCount);
    }

    @Override
    public void mapVectors(float[] dst, float[] src) {
        mMatrix.mapVectors(dst, src);
    }

    @Override
    public void set(IMatrix matrix) {
        // null resets to identity instead of throwing.
        if (matrix == null) {
            mMatrix.reset();
        } else {
            mMatrix.set(toAndroid(matrix));
        }
    }

    /**
     * Copies the values of the given android matrix.
     */
    public void set(Matrix matrix) {
        mMatrix.set(matrix);
    }

    @Override
    public void preConcat(IMatrix mat) {
        // mat is applied to points before this matrix's existing transform.
        mMatrix.preConcat(toAndroid(mat));
    }

    @Override
    public void setConcat(IMatrix a, IMatrix b) {
        // Sets this to a times b, so b acts on points first.
        mMatrix.setConcat(toAndroid(a), toAndroid(b));
    }

    @Override
    public void postConcat(IMatrix mat) {
        // mat is applied to points after this matrix's existing transform.
        mMatrix.postConcat(toAndroid(mat));
    }

    @Override
    public boolean setPolyToPoly(float[] src, int srcIndex, float[] dst, int dstIndex, int pointCount) {
        // Returns false when the point pairs allow no mapping; android accepts 0 to 4 points.
        return mMatrix.setPolyToPoly(src, srcIndex, dst, dstIndex, pointCount);
    }

    @Override
    public String toString() {
        return "AndroidMatrix" + mMatrix.toShortString();
    }
}
