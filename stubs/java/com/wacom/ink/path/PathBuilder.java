/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.path.PathBuilder: collects the points of a
 * stroke as (x, y, width) triples (stride 3) in a growing float buffer; subclasses compute the points of
 * one input sample. Written from the calls of de.brilaro.wacom.ui.DrawingArea*.
 */
package com.wacom.ink.path;

import java.nio.FloatBuffer;

public abstract class PathBuilder {
    public enum PropertyName {
        Width, Alpha
    }

    public enum PropertyFunction {
        Power, Periodic, Sigmoid
    }

    protected static final int STRIDE = 3;

    private FloatBuffer mPath = FloatBuffer.allocate(1024);
    private int mPathSize;
    private int mLastUpdatePosition;
    private int mAddedPointsSize;
    private FloatBuffer mPrelim = FloatBuffer.allocate(0);
    private int mPrelimSize;
    private FloatBuffer mFinishedPrelim = FloatBuffer.allocate(0);
    private int mFinishedPrelimSize;
    protected FloatBuffer mPart = FloatBuffer.allocate(0);
    protected int mPartSize;
    protected boolean mFinished;

    /**
     * @return the floats per point: x, y and width
     */
    public int getStride() {
        return STRIDE;
    }

    public int getPathPartSize() {
        return mPartSize;
    }

    /**
     * Appends points to the stroke.
     *
     * @param size the number of floats to take
     * @return the number of floats added
     */
    public int addPathPart(FloatBuffer part, int size) {
        ensure(mPathSize + size);
        for (int i = 0; i < size; i++) {
            mPath.put(mPathSize + i, part.get(i));
        }
        mLastUpdatePosition = mPathSize;
        mAddedPointsSize = size;
        mPathSize += size;
        return size;
    }

    private void ensure(int capacity) {
        if (mPath.capacity() < capacity) {
            FloatBuffer n = FloatBuffer.allocate(Math.max(capacity, mPath.capacity() * 2));
            for (int i = 0; i < mPathSize; i++) {
                n.put(i, mPath.get(i));
            }
            mPath = n;
        }
    }

    public FloatBuffer getPathBuffer() {
        FloatBuffer b = mPath.duplicate();
        b.position(0);
        b.limit(mPathSize);
        return b.slice();
    }

    public int getPathSize() {
        return mPathSize;
    }

    public int getPathLastUpdatePosition() {
        return mLastUpdatePosition;
    }

    public int getAddedPointsSize() {
        return mAddedPointsSize;
    }

    public boolean hasFinished() {
        return mFinished;
    }

    /**
     * A guess of how the stroke goes on: the last point repeated further along the last direction.
     */
    public FloatBuffer createPreliminaryPath() {
        if (mPathSize < 2 * STRIDE || mFinished) {
            mPrelim = FloatBuffer.allocate(0);
            mPrelimSize = 0;
            return mPrelim;
        }
        int last = mPathSize - STRIDE;
        int prev = last - STRIDE;
        float x = mPath.get(last), y = mPath.get(last + 1), w = mPath.get(last + 2);
        float dx = x - mPath.get(prev), dy = y - mPath.get(prev + 1);
        mPrelim = FloatBuffer.allocate(2 * STRIDE);
        mPrelim.put(0, x).put(1, y).put(2, w);
        mPrelim.put(3, x + dx).put(4, y + dy).put(5, w);
        mPrelimSize = 2 * STRIDE;
        return mPrelim;
    }

    public int getPreliminaryPathSize() {
        return mPrelimSize;
    }

    public void finishPreliminaryPath(FloatBuffer prelim, int size) {
        mFinishedPrelim = FloatBuffer.allocate(size);
        for (int i = 0; i < size; i++) {
            mFinishedPrelim.put(i, prelim.get(i));
        }
        mFinishedPrelimSize = size;
    }

    public FloatBuffer getPreliminaryPathBuffer() {
        return mFinishedPrelim;
    }

    public int getFinishedPreliminaryPathSize() {
        return mFinishedPrelimSize;
    }
}
