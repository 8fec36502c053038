/*
 * Stores the latest progress value and forwards it to an optional callback, alongside an interrupt
 * flag; both fields are volatile so a worker thread and an observer see each other's writes.
 */
package de.brilaro.core.lang;

public class ProgressFloat implements ProgressCallback<Float> {
    private volatile boolean mInterrupted;
    private volatile Float   mProgress;

    private Function<Float, Void> mCallback;

    public ProgressFloat(Function<Float, Void> callback) {
        mCallback = callback;
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
    }

    @Override
    public boolean isInterrupted() {
        return mInterrupted;
    }

    @Override
    public void notifyProgress(Float progress) {
        mProgress = progress;
        // Reads the field once into a local, so the null check and the call use the same
        // reference.
        Function<Float, Void> callback = mCallback;
        if (callback != null) {
            callback.apply(progress);
        }
    }

    public Float getProgress() {
        return mProgress;
    }
}
