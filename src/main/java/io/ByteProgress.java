package io;

/**
 * Progress of a byte transfer: the bytes of the last step (delta), the bytes transferred so far
 * and the expected total. Immutable.
 */
public final class ByteProgress {
    private final long mDelta;
    private final long mCurrent;
    private final long mMax;

    private ByteProgress(long delta, long current, long max) {
        mDelta = delta;
        mCurrent = current;
        mMax = max;
    }

    /**
     * @return a progress at 0 of max bytes
     */
    public static ByteProgress create(long max) {
        return new ByteProgress(0, 0, max);
    }

    public static ByteProgress create(long delta, long current, long max) {
        return new ByteProgress(delta, current, max);
    }

    /**
     * @return a new progress, advanced by delta bytes
     */
    public ByteProgress transfer(long delta) {
        return new ByteProgress(delta, mCurrent + delta, mMax);
    }

    public long getDelta() {
        return mDelta;
    }

    public long getCurrent() {
        return mCurrent;
    }

    public long getMax() {
        return mMax;
    }

    /**
     * @return current / max in 0..1, 0 if the total is unknown
     */
    public float getProgress() {
        if (mMax <= 0) {
            return 0f;
        }
        return Math.min(1f, Math.max(0f, (float) ((double) mCurrent / mMax)));
    }

    @Override
    public String toString() {
        return mCurrent + "/" + mMax + " (+" + mDelta + ")";
    }
}
