package de.brilaro.vfs.foundation;

import de.brilaro.core.lang.Interruptable;
import de.brilaro.core.mbus.meta.BufferedInvocation;
import de.brilaro.core.mbus.meta.SignalInvocation;
import de.brilaro.vfs.VFSURI;

import java.io.File;
import java.io.Serializable;

/**
 * Describes a frontend which handles callbacks to react on about errors (e.g. authentication credentials).
 */
public interface DataSourceFrontend {

    /**
     * Describes something, which is backuped or restored
     */
    public static enum TransferType {
        /**
         * the file of the given URI is send from the DataSourceProvider to the client. Therefore we are restoring an
         * object.
         */
        WRITE_CONTENT,
        /**
         * the file of the given URI is send to the DataSourceProvider from the client. Therefore we are backupping an
         * object.
         */
        READ_CONTENT,
    }

    /**
     * Describes a semantic, how a certain data update took place.
     */
    public static enum ProgressType {
        /**
         * A total progress of 0 is assumed. The DataSourceProvider guarantees to send change and end progress
         * events appropriate.
         */
        BEGIN,
        /**
         * The current progress is set, clamped between 0 and 1.
         */
        CHANGE,
        /**
         * The total progress could not be determined.
         */
        INDETERMINATE,
        /**
         * A single progress operation completed.
         */
        END,
    }

    /**
     * State of one transfer. The fields are neither volatile nor synchronized, so a value set on
     * one thread is not guaranteed to be visible on another.
     */
    public static class Progress implements Interruptable, Serializable {
        private static final long serialVersionUID = -2338611984307392906L;
        private final VFSURI uri;
        private final TransferType transferType;
        private ProgressType progressType;
        private float progress;
        private boolean interrupted;

        /**
         * Package-private, so only this package creates and updates Progress objects. progressType
         * stays null until one of the setters runs.
         */
        Progress(VFSURI uri, TransferType transferType) {
            this.uri = uri;
            this.transferType = transferType;
        }

        /**
         * BEGIN always resets progress to 0, even after an earlier CHANGE.
         */
        void setProgressBegin() {
            progressType = ProgressType.BEGIN;
            progress = 0.f;
        }

        /**
         * END always forces progress to 1, regardless of the last CHANGE value.
         */
        void setProgressEnd() {
            progress = 1.f;
            progressType = ProgressType.END;

        }

        void setProgressIndeterminate() {
            progress = -1.f; // as long as indeterminated, a progress -1 is assumed
            progressType = ProgressType.INDETERMINATE;
        }

        void setProgressChanged(float v) {
            // Clamps the input to [0,1]. For example, 1.3 becomes 1 and -0.2 becomes 0.
            progress = Math.max(0f, Math.min(1f, v)); // TODO atomic or otherwise synchronized
            progressType = ProgressType.CHANGE;
        }


        /**
         * Interrupts the current operation. Please note, that the DatasourceProvider has already started
         * with an action, which is no longer reversible (e.g. writting changes into backend). Depending on
         * the implementation it may happen, that these actions get not interrupted due to consistency reasons.
         */
        @Override
        public void interrupt() {
            // Only sets a flag. The running operation stops only where it polls isInterrupted.
            interrupted = true;
        }

        /**
         * Tells if the operation has been interrupted due to a user request. An operation may keep its traces
         * behind, for instance an uploaded file to the backend may be retained or the operation may just not be
         * started if not started so far.
         */
        @Override
        public boolean isInterrupted() {
            return interrupted;
        }

        public VFSURI getUri() {
            return uri;
        }

        public TransferType getTransferType() {
            return transferType;
        }

        public ProgressType getProgressType() {
            return progressType;
        }

        public float getProgress() {
            return progress;
        }

        @Override
        public String toString() {
            return "Progress [uri=" + uri + ", transferType=" + transferType + ", progressType=" + progressType + ", progress=" + progress + "]";
        }


    }

    /**
     * Gives you some information about the current authentication request. You may provide most current auth informations or an
     * error, if you dont want the authentication process to retry, if a supposed to be correct authentication token
     * is no more valid.
     *
     * @param ctx The context to describe the current authentication request. This may contain informations, which are
     *            sufficient to get every possible result.
     *
     * @return Returns a result without any further sematic meaning. You may return URI additional session specific information, if needed.
     */
    @BufferedInvocation
    AuthenticationResult authenticate(AuthenticationContext ctx);

    /**
     * This method is called, if some data change must be done, which is in conflict with some remote object. This change resides between the objected described by
     * the given uri and the local data of the file described by localData.
     */
    @BufferedInvocation
    ConflictSolution onConflict(File localData, VFSURI remote);

    public static enum ConflictSolution {
        /**
         * resolves the data object by replacing the local file with the remote one
         */
        REPLACE_DST_WITH_SRC,

        /**
         * resolves the remote object by replacing it with the local file
         */
        REPLACE_SRC_WITH_DST
    }

    /**
     * Decide, if an fatal error should be retried (e.g. if a socket closed or a timeout has occured) or if we should
     * stop here. A retryable error does not necessarily differ from any other (e.g. a wireless connection may be closed but
     * it could be assumed, that the connection is up again and the restore operation should somehow continue).
     */
    @BufferedInvocation
    OnError onRetryableError(Throwable e);

    /**
     * Answer to onRetryableError: RETRY repeats the failed attempt, FAIL stops here.
     */
    public static enum OnError {
        RETRY,
        FAIL
    }

    /**
     * This callback method is intended to keep the frontend up to date about a possible change or progress during
     * restore or backup.
     * TODO do we have a progress of 0 for begin and 1.f for end or do we should just param it by progressType?
     */
    @SignalInvocation
    void onProgress(Progress progress);

}
