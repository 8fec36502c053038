/*
 * A progress adapter that rescales a part's own progress, from 0 to 1, into a sub-range of a
 * parent callback. Interruption is not held locally: it is always asked of the parent, so stopping
 * the parent stops every part built on it.
 */
package de.brilaro.core.lang;

/**
 * Maps a part's progress (0..1) into an interval of its parent's progress.
 */
public class ComposedProgress implements ProgressCallback<Float> {

    private final ProgressCallback<Float> mParent;
    private final float mStart;
    private final float mEnd;

    private ComposedProgress(ProgressCallback<Float> parent, float start, float end) {
        mParent = parent;
        mStart = start;
        mEnd = end;
    }

    /**
     * A callback whose progress p is reported to the parent as start + p * (end - start).
     */
    public static ProgressCallback<Float> interval(ProgressCallback<Float> parent, float start, float end) {
        return new ComposedProgress(parent, start, end);
    }

    @Override
    public void notifyProgress(Float progress) {
        // A null parent or a null progress is dropped silently. This lets a part run without
        // anyone listening.
        if (mParent != null && progress != null) {
            // For example, with start 0.5 and end 1.0, a part progress of 0.4 reaches the parent
            // as 0.5 + 0.4 * 0.5 = 0.7.
            mParent.notifyProgress(mStart + progress * (mEnd - mStart));
        }
    }

    @Override
    public void interrupt() {
        if (mParent != null) {
            mParent.interrupt();
        }
    }

    @Override
    public boolean isInterrupted() {
        return mParent != null && mParent.isInterrupted();
    }
}
