/*
 * Callback interface through which a resource deployment talks to a user interface. It asks a
 * yes-or-no question before starting and sends progress signals that carry a mutable Progress
 * object. It reports completion with the elapsed time and asks whether to retry or fail on an
 * error. The annotations mark each call as buffered or as a signal for the message bus.
 */
package de.brilaro.cewe.resources;

import de.brilaro.core.mbus.meta.BufferedInvocation;
import de.brilaro.core.mbus.meta.SignalInvocation;

/**
 * The user interface side of the resource database deployment (looked up on the message bus by
 * {@link CWResourcesFactory}): asked whether to deploy, told the progress and the outcome, and
 * asked what to do on an error.
 */
public interface CWResourceFactoryFrontend {

    /**
     * The kind of work the current deployment step is doing.
     */
    enum Job {
        UNSPECIFIED,
        LOADING_FONTS,
        LOADING_GRAPHICS,
        LOADING_LAYOUTS,
        LOADING_TEMPLATES
    }

    /**
     * BEGIN resets the fraction to 0, CHANGE carries a new fraction, END forces it to 1, and
     * INDETERMINATE keeps the last fraction untouched.
     */
    enum ProgressType {
        BEGIN,
        INDETERMINATE,
        CHANGE,
        END
    }

    /**
     * The answer given to a retryable error.
     */
    enum OnError {
        RETRY,
        FAIL
    }

    /**
     * The state of a deployment: the current job and progress (0..1).
     */
    class Progress implements java.io.Serializable {
        private Job job;
        /**
         * A new Progress starts in BEGIN with a fraction of 0.
         */
        private ProgressType progressType = ProgressType.BEGIN;
        private float progress;
        /**
         * Volatile, so a flag set on one thread is seen by another without locking; the other
         * fields are not volatile.
         */
        private volatile boolean interrupted;

        public Progress(Job job) {
            this.job = job;
        }

        public Job getJob() {
            return job;
        }

        public void setJob(Job job) {
            this.job = job;
        }

        public ProgressType getProgressType() {
            return progressType;
        }

        public float getProgress() {
            return progress;
        }

        public void setProgressBegin() {
            progressType = ProgressType.BEGIN;
            progress = 0f;
        }

        public void setProgressIndeterminate() {
            progressType = ProgressType.INDETERMINATE;
        }

        public void setProgressChanged(float progress) {
            progressType = ProgressType.CHANGE;
            // The fraction is stored as given, with no clamping to 0..1.
            this.progress = progress;
        }

        /**
         * Asks the deployment to stop.
         */
        public void interrupt() {
            // Only sets the flag, and nothing here clears it again; stopping depends on the
            // deployment checking isInterrupted.
            interrupted = true;
        }

        public boolean isInterrupted() {
            return interrupted;
        }

        public void setProgressEnd() {
            progressType = ProgressType.END;
            progress = 1f;
        }
    }

    /**
     * Whether the deployment of an archive of the given size may start (e.g. enough space).
     */
    @BufferedInvocation
    boolean canDeploy(long originalFileSize);

    @SignalInvocation
    void onProgress(Progress progress);

    @SignalInvocation
    void onDeploymentComplete(long durationMillis);

    @BufferedInvocation
    OnError onRetryableError(Throwable t);
}
