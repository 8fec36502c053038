/*
 * Wraps a native Skia 3 x 3 matrix handle behind IMatrix. The constructor creates the handle and
 * resets it to the identity, and each operation checks the destroyed flag before passing the
 * handle to a native method. Array based methods check indices and lengths in Java first, so
 * out-of-range input throws ArrayIndexOutOfBoundsException instead of reaching native code.
 * Methods that take another IMatrix cast it to Matrix and use its handle, and set is the only one
 * that works through getValues. destroy releases the handle once and finalize calls it.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

public class Matrix implements IMatrix {
    private long mSkMatrix;
    /**
     * Once set, checkState makes every operation throw IllegalStateException; the handle field
     * itself is not cleared.
     */
    private boolean mDestroyed;

    static {
        Native.ensure();
    }

    public Matrix() {
        mSkMatrix = nativeCreate();
        // A new matrix always starts as the identity.
        reset();
    }

    public Matrix(float[] values) {
        this();
        // Fewer than 9 values are rejected; setValues checks the same rule again.
        if (values.length < 9) {
            throw new IllegalArgumentException();
        }
        setValues(values);
    }

    @Override
    public synchronized void destroy() {
        if (mDestroyed) {
            return;
        }
        if (SkiaGraphics.getInstance().logDestroy()) {
            Log.d(getClass(), String.format("Destroying %d", mSkMatrix));
        }
        mDestroyed = true;
        nativeDestroy(mSkMatrix);
    }

    long getSkMatrix() {
        checkState();
        return mSkMatrix;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    private void checkState() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    public void preRotate(float degrees, float pivotX, float pivotY) {
        checkState();
        nativePreRotate(mSkMatrix, degrees, pivotX, pivotY);
    }

    public void preRotate(float degrees) {
        checkState();
        nativePreRotate2(mSkMatrix, degrees);
    }

    public void setRotate(float degrees) {
        checkState();
        nativeSetRotate2(mSkMatrix, degrees);
    }

    public void setRotate(float degrees, float pivotX, float pivotY) {
        checkState();
        nativeSetRotate(mSkMatrix, degrees, pivotX, pivotY);
    }

    public void preScale(float sx, float sy, float px, float py) {
        checkState();
        nativePreScale(mSkMatrix, sx, sy, px, py);
    }

    public void preScale(float sx, float sy) {
        checkState();
        nativePreScale2(mSkMatrix, sx, sy);
    }

    public void reset() {
        checkState();
        nativeReset(mSkMatrix);
    }

    public boolean isIdentity() {
        checkState();
        return nativeIsIdentity(mSkMatrix);
    }

    public boolean rectStaysRect() {
        checkState();
        return nativeRectStaysRect(mSkMatrix);
    }

    public boolean mapRect(RectF dst, RectF src){
        checkState();
        // Both rectangles are copied into temporary native rects, the result is copied back into
        // dst, and both temporaries are destroyed even when the native call throws.
        SkRect skDst = new SkRect(dst);
        SkRect skSrc = new SkRect(src);
        try {
            boolean result = nativeMapRect(mSkMatrix, skDst.getSkRect(), skSrc.getSkRect());
            skDst.get(dst);
            return result;
        } finally {
            skDst.destroy();
            skSrc.destroy();
        }
    }

    public void mapPoints(float[] dst, int dstIndex, float [] src, int srcIndex, int pointCount) {
        checkState();
        // validate the ranges before entering native code, a bad index would crash the vm there
        final int srcStop = srcIndex + (pointCount << 1);

        // OR-ing the values is negative if any of them is negative, which also catches a sum that
        // overflowed int.
        if ((pointCount | dstIndex | srcIndex | (dstIndex + pointCount*2) | srcStop) < 0
                || (dstIndex + pointCount*2) > dst.length || srcStop > src.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        nativeMapPoints(mSkMatrix, dst, dstIndex, src, srcIndex, pointCount);
    }

    public void mapPoints(float[] dst, float[] src) {
        // Maps as many whole points as both arrays hold: dst of length 7 and src of length 10 give
        // min(3, 5) = 3 points, and an odd trailing float is ignored.
        mapPoints(dst, 0, src, 0, Math.min(dst.length >> 1, src.length >> 1));
    }

    public void mapPoints(float[] src) {
        // Maps in place, with the same array as source and destination.
        mapPoints(src, src);
    }

    public void getValues(float[] values) {
        checkState();
        if (values.length < 9) {
            throw new IllegalArgumentException("array must >= 9");
        }
        nativeGetValues(mSkMatrix, values);
    }

    public void setValues(float[] values) {
        checkState();
        if (values.length < 9) {
            throw new IllegalArgumentException("array must >= 9");
        }
        nativeSetValues(mSkMatrix, values);
    }

    public void setScale(float sx, float sy) {
        checkState();
        nativeSetScale2(mSkMatrix, sx, sy);
    }

    public void setScale(float sx, float sy, float px, float py) {
        checkState();
        nativeSetScale(mSkMatrix, sx, sy, px, py);
    }

    public void postRotate(float degrees, float px, float py) {
        checkState();
        nativePostRotate(mSkMatrix, degrees, px, py);
    }

    public void postRotate(float degrees) {
        checkState();
        nativePostRotate2(mSkMatrix, degrees);
    }

    public void postTranslate(float dx, float dy) {
        checkState();
        nativePostTranslate(mSkMatrix, dx, dy);
    }

    public void preTranslate(float dx, float dy) {
        checkState();
        nativePreTranslate(mSkMatrix, dx, dy);
    }

    public float mapRadius(float radius) {
        checkState();
        return nativeMapRadius(mSkMatrix, radius);
    }

    public void postScale(float sx, float sy, float px, float py) {
        checkState();
        nativePostScale(mSkMatrix, sx, sy, px, py);
    }

    public void postScale(float sx, float sy) {
        checkState();
        nativePostScale2(mSkMatrix, sx, sy);
    }

    @Override
    public boolean invert(IMatrix inverse) {
        // Throws ClassCastException for an IMatrix that is not a Matrix; a destroyed inverse
        // throws through its getSkMatrix.
        return invert((Matrix) inverse);
    }

    public boolean invert(Matrix inverse) {
        checkState();
        return nativeInvert(mSkMatrix, inverse.getSkMatrix());
    }

    @Override
    public boolean mapRect(RectF rect) {
        return mapRect(rect,rect);
    }

    @Override
    public void setTranslate(float dx, float dy) {
        checkState();
        nativeSetTranslate(mSkMatrix, dx, dy);
    }

    @Override
    public void mapVectors(float[] vecs) {
        mapVectors(vecs, vecs);
    }

    @Override
    public void mapVectors(float[] dst, int dstIndex, float[] src, int srcIndex, int vectorCount) {
        checkState();
        // The source and destination ranges are checked together before the native call.
        checkPointArrays(src, srcIndex, dst, dstIndex, vectorCount);
        nativeMapVectors(mSkMatrix, dst, dstIndex, src, srcIndex, vectorCount);
    }

    @Override
    public void mapVectors(float[] dst, float[] src) {
        // The arrays must be exactly the same length, and a length of 9 maps 9 / 2 = 4 vectors,
        // leaving the last float untouched.
        if (dst.length != src.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        mapVectors(dst, 0, src, 0, dst.length / 2);
    }

    @Override
    public void set(IMatrix matrix) {
        // Copies through 9 values from getValues, so it accepts any IMatrix implementation, unlike
        // the concat methods.
        float[] values = new float[9];
        matrix.getValues(values);
        setValues(values);
    }

    @Override
    public void preConcat(IMatrix mat) {
        checkState();
        // The other matrix must be a Matrix that is not destroyed, or the cast or its getSkMatrix
        // throws.
        nativePreConcat(mSkMatrix, ((Matrix) mat).getSkMatrix());
    }

    @Override
    public void setConcat(IMatrix a, IMatrix b) {
        checkState();
        nativeSetConcat(mSkMatrix, ((Matrix) a).getSkMatrix(), ((Matrix) b).getSkMatrix());
    }

    @Override
    public void postConcat(IMatrix mat) {
        checkState();
        nativePostConcat(mSkMatrix, ((Matrix) mat).getSkMatrix());
    }

    /**
     * Each range needs index plus 2 * pointCount floats: index 4 with 3 points needs an array of
     * at least 10.
     */
    private static void checkPointArrays(float[] pts1, int index1, float[] pts2, int index2, int pointCount) {
        // do all range checks before going into native code
        final int actualPts2Length = index2 + pointCount * 2;
        final int actualPts1Length = index1 + pointCount * 2;
        // A negative index or count, or a sum that overflowed int, makes the OR negative and is
        // rejected.
        if ((index1 | index2 | pointCount | actualPts1Length | actualPts2Length)
                < 0 || actualPts1Length > pts1.length || actualPts2Length > pts2.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    @Override
    public boolean setPolyToPoly(float[] src, int srcIndex, float[] dst, int dstIndex, int pointCount) {
        checkState();
        // Both polygons must hold pointCount points from their indices, and the native result is
        // returned unchanged.
        checkPointArrays(src, srcIndex, dst, dstIndex, pointCount);
        return nativeSetPolyToPoly(mSkMatrix, src, srcIndex, dst, dstIndex, pointCount);
    }

    @Override
    public IGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long skMatrix);

    private static native void nativePreRotate(long skMatrix, float degrees, float pivotX, float pivotY);

    private static native void nativePreRotate2(long skMatrix, float degrees);

    private static native void nativeSetRotate2(long skMatrix, float degrees);

    private static native void nativeSetRotate(long skMatrix, float degrees, float pivotX, float pivotY);

    private static native void nativePreScale(long skMatrix, float sx, float sy, float px, float py);

    private static native void nativePreScale2(long skMatrix, float sx, float sy);

    private static native void nativeReset(long skMatrix);

    private static native boolean nativeIsIdentity(long skMatrix);

    private static native boolean nativeRectStaysRect(long skMatrix);

    private static native boolean nativeMapRect(long skMatrix, long dstRectHandle, long srcRectHandle);

    private static native void nativeMapPoints(long skMatrix, float[] dst, int dstIndex, float[] src, int srcIndex, int pointCount);

    private static native void nativeGetValues(long skMatrix, float[] values);

    private static native void nativeSetValues(long skMatrix, float[] values);

    private static native void nativeSetScale2(long skMatrix, float sx, float sy);

    private static native void nativeSetScale(long skMatrix, float sx, float sy, float px, float py);

    private static native void nativePostRotate(long skMatrix, float degrees, float px, float py);

    private static native void nativePostRotate2(long skMatrix, float degrees);

    private static native void nativePostTranslate(long skMatrix, float dx, float dy);

    private static native void nativePreTranslate(long skMatrix, float dx, float dy);

    private static native float nativeMapRadius(long skMatrix, float radius);

    private static native boolean nativePostScale(long skMatrix, float sx, float sy, float px, float py);

    private static native boolean nativePostScale2(long skMatrix, float sx, float sy);

    private static native boolean nativeInvert(long skMatrix, long inverseSkMatrix);

    private static native void nativeSetTranslate(long skMatrix, float dx, float dy);

    private native void nativeMapVectors(long skMatrix, float[] vecs, int vecsOffset, float[] srcVecs, int srcVecsOffset, int vectorCount);

    private static native void nativePreConcat(long skMatrix, long otherSkMatrix);

    private static native void nativePostConcat(long skMatrix, long otherSkMatrix);

    private static native void nativeSetConcat(long skMatrix, long skMatrixA, long skMatrixB);

    private native boolean nativeSetPolyToPoly(long skMatrix, float[] src, int srcIndex, float[] dst, int dstIndex, int pointCount);
}
