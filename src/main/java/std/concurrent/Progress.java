/*
 * Defines a sink that receives progress values and reports whether the task was interrupted.
 * AbsProgress keeps the last published value and an interrupt flag, and hands each value to its
 * subclass. ProgressBuilder splits one Float progress into weighted parts and steps a value toward
 * a target over time. It also supplies a shared no-op instance that stands in for a null progress.
 */
package std.concurrent;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import std.Collections;
import std.Optional;

/**
 * Receives the progress of a task and tells whether the task got interrupted.
 *
 * @param <ProgressType> the unit which expresses the progress
 */
public interface Progress<ProgressType> {
    void publishProgress(ProgressType progress);

    boolean isInterrupted();

    abstract static class AbsProgress<T> implements Progress<T>, Interruptible {

        /**
         * Volatile because interrupt() may be called from a different thread than the one polling
         * isInterrupted().
         */
        private volatile boolean mInterrupted;
        private T mProgress;

        @Override
        public final boolean isInterrupted() {
            return mInterrupted;
        }

        @Override
        public final void publishProgress(T progress) {
            mProgress = progress;
            onProgressPublished(progress);
        }

        protected abstract void onProgressPublished(T progress);

        public final Optional<T> getValue() {
            return Optional.some(mProgress);
        }

        public final void clear() {
            mProgress = null;
        }

        @Override
        public final void interrupt() {
            mInterrupted = true;
        }
    }

    abstract static class ProgressFloat extends AbsProgress<Float> {
    }

    public static class ProgressBuilder {
        private ProgressBuilder() {
        }

        /**
         * Every part gets the same array, so publishing on any part recomputes the combined value
         * over all parts. For example, with weights 0.3 and 0.7, publishing 1.0 on the first part
         * sends 0.3. Publishing 0.5 on the second part then sends 0.3 + 0.35 = 0.65.
         */
        public static List<Progress<Float>> createSubProgress(Progress<Float> progress, float... weights) {
            MyProgress[] all = new MyProgress[weights.length];
            for (int i = 0; i < all.length; i++) {
                all[i] = new MyProgress(progress, all, weights[i]);
            }
            return Collections.unmodifiableList(
                    Arrays.asList(all)
            );
        }

        public static void animate(Progress<Float> progress, float current,
                                   float target, long timeMs) {
            double from = current;
            long stepTime = 50;
            // For example, timeMs 1000 gives 20 steps of 50 ms. Going from 0 to 1, each step then
            // adds 0.05. The loop runs ceil(steppes) times, because a fractional step count still
            // gets one last iteration.
            double steppes = timeMs / (double) stepTime;
            double step = ((target - current) / steppes);
            progress.publishProgress((float) (from));
            for (long i = 0; i < steppes; ++i) {
                try {
                    Thread.sleep(stepTime);
                } catch (InterruptedException _ignored) {
                    // Restores the interrupt flag for the caller and stops without publishing any
                    // further values.
                    Thread.currentThread().interrupt();
                    return;
                }
                from += step;
                progress.publishProgress((float) (from));
            }
        }


        private static final NoProgress noPROGRESS = new NoProgress();

        public static <T> Progress<T> noProgress() {
            // The unchecked cast holds because NoProgress ignores values of any type.
            return (Progress<T>) ProgressBuilder.noPROGRESS;
        }

        public static <T> Progress<T> ensureInstance(@Nullable Progress<T> mb) {
            if (mb == null) {
                return (Progress<T>) noPROGRESS;
            }
            return mb;
        }

        private final static class NoProgress implements Progress<Object> {

            @Override
            public void publishProgress(Object progress) {

            }

            @Override
            public boolean isInterrupted() {
                return false;
            }
        }

        private static class MyProgress implements Progress<Float> {
            private final float weight;
            private final Progress<Float> delegate;
            private final MyProgress[] allProgresses;
            /**
             * Volatile because other parts read this value in invalidateProgress, possibly from
             * other threads.
             */
            private volatile float value;

            MyProgress(Progress<Float> delegate, MyProgress[] allProgresses, float weight) {
                this.allProgresses = allProgresses;
                this.weight = weight;
                this.delegate = delegate;
            }

            @Override
            public void publishProgress(Float progress) {
                value = progress;
                invalidateProgress();
            }

            private void invalidateProgress() {
                float progress = 0;
                // If any part holds a negative value, the combined result is -1. Otherwise the
                // result is the weighted sum capped at 1.
                for (MyProgress current : allProgresses)
                    if (current.value < 0) {
                        progress = -1;
                        break;
                    } else
                        progress += (current.value * current.weight);
                progress = Math.min(1f, progress);
                delegate.publishProgress(progress);
            }

            @Override
            public boolean isInterrupted() {
                // Interrupting the parent progress shows up as interrupted on every part.
                return delegate.isInterrupted();
            }
        }

    }

}
