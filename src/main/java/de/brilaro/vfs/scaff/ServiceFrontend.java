package de.brilaro.vfs.scaff;

import de.brilaro.core.lang.Interruptable;
import de.brilaro.core.mbus.meta.BufferedInvocation;
import de.brilaro.core.mbus.meta.SignalInvocation;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.scaff.exceptions.AuthenticationCancelledException;

import java.io.File;
import java.io.Serializable;

/**
 * This class provides multiple capabilities for user interaction
 * for the VFSContext.
 */
@Deprecated
public interface ServiceFrontend {

	/**
	 * This is the authentication event. It should return
	 * <ul>
	 *     <li>or an optional username and password</li>
	 *     <li>or an empty RSession</li>
	 *     <li>or an exception (cancelled)</li>
	 * </ul>
	 * @return a non null RSession with information or an empty
	 */
	@BufferedInvocation
	RSession authenticate(AuthContext ctx) throws AuthenticationCancelledException;

    /**
     * Called before a local and remote item conflict and defines how to react on this.
     * The implementation of ServiceConnectionWriteable.createFile or ServiceConnectionWriteable.updateFile
     * may respect this system direction (local change or remote change) or not. Remember
     * that every call on the frontend may take a while, until the UI thread catches up
     * the request and also takes a while to invoke the response for that call.
     *
     * @param localFile The finally accepted (for this change, not globally, thats up to the frontend) metadata
     *                  of the local data source.
     */
    @BufferedInvocation
    ConflictSolution onConflict(File localFile, RFile remoteFile);

	@SignalInvocation
	void onProgress(Progress progress);

	@BufferedInvocation
	OnError onRetryableError(Throwable t);

	class Progress implements Interruptable, Serializable
	{
        private static final long serialVersionUID = -2338611984307392906L;
        private final REntry entry;
		private final ServiceFrontend.TransferType transferType;
		private ProgressType progressType;
		private float progress;
		private final VFSURI uri;
		private boolean interrupted;
		
		/**
		 * Progress starts with no progress type and a value of 0 until one of the setters is
		 * called.
		 */
		Progress(VFSURI uri, REntry entry, ServiceFrontend.TransferType transferType)
		{
			this.uri = uri;
			this.entry = entry;
			this.transferType = transferType;
		}

		void setProgressBegin()
		{
			progressType = ProgressType.BEGIN;
			progress = 0;
		}



		void setProgressEnd()
		{
			progress = 1;
			progressType = ProgressType.END;
		}

		void setProgressIndeterminate()
		{
			// -1 marks indeterminate progress, outside the normal 0..1 range.
			progress = -1;
			progressType = ProgressType.INDETERMINATE;
		}

		void setProgressChanged(float fraction)
		{
			// The value is clamped into 0..1; for example 1.3 becomes 1 and -0.2 becomes 0.
			progress = Math.max(0, Math.min(1,fraction));
			progressType = ProgressType.CHANGE;
		}

		/**
		 * This only sets a flag; the writer checks it after each progress notification and aborts
		 * the transfer.
		 */
		@Override
		public void interrupt() {
			this.interrupted = true;
		}

		@Override
		public boolean isInterrupted() {
			return interrupted;
		}

		public VFSURI getUri() {
			return uri;
		}

		public REntry getEntry() {
			return entry;
		}

		public ServiceFrontend.TransferType getTransferType() {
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
			return "Progress [uri=" + uri + ", transferType=" + transferType + ", progressType=" + progressType
					+ ", progress=" + progress + "]";
		}
	}

	enum ConflictSolution {REPLACE_DST_WITH_SRC, REPLACE_SRC_WITH_DST}

	enum OnError { RETRY, FAIL }

	enum ProgressType
	{
		BEGIN, CHANGE, INDETERMINATE, END;
	}
	enum TransferType
	{
		/** Sending data somewhere */
		WRITE_CONTENT,
		/** Receiving data somehow */
		READ_CONTENT;
	}




}
