package de.brilaro.vfs.foundation;

/**
 * Immutable options to tweak the various vfs objects.
 */
public class VFSOptions {

	private final boolean alwaysUpdateBeforeReturning;
	private final boolean alwaysUpdateAsynchronously;
	private final boolean satisfyConnectionExceptionFromCache;
	private final boolean satisfyEntryNotFoundExceptionFromCache;

	/**
	 * emulate the notification callback by polling.
	 */
	private final boolean emulateFolderNotificationByPolling;
	private final long notificationPollIntervalMS;
    private final boolean destroyOnRefresh;

	/**
	 * Private, so instances come only from VFSOptionsBuilder.create(), and all fields are final,
	 * which keeps every instance immutable.
	 */
	private VFSOptions(boolean alwaysUpdateBeforeReturning, boolean alwaysUpdateAsynchronously,
					   boolean satisfyConnectionExceptionFromCache,
					   boolean satisfyEntryNotFoundExceptionFromCache, boolean emulateFolderNotificationByPolling,
                       long notificationPollIntervalMS, boolean destroyOnRefresh) {
		super();
		this.alwaysUpdateBeforeReturning = alwaysUpdateBeforeReturning;
		this.alwaysUpdateAsynchronously = alwaysUpdateAsynchronously;
		this.satisfyConnectionExceptionFromCache = satisfyConnectionExceptionFromCache;
		this.satisfyEntryNotFoundExceptionFromCache = satisfyEntryNotFoundExceptionFromCache;
		this.emulateFolderNotificationByPolling = emulateFolderNotificationByPolling;
		this.notificationPollIntervalMS = notificationPollIntervalMS;
		this.destroyOnRefresh = destroyOnRefresh;
	}

	public boolean isDestroyOnRefresh() {
		return destroyOnRefresh;
	}

	public boolean isAlwaysUpdateBeforeReturning() {
		return alwaysUpdateBeforeReturning;
	}

	public boolean isAlwaysUpdateAsynchronously() {
		return alwaysUpdateAsynchronously;
	}

	public boolean isSatisfyConnectionExceptionFromCache() {
		return satisfyConnectionExceptionFromCache;
	}

	public boolean isSatisfyEntryNotFoundExceptionFromCache() {
		return satisfyEntryNotFoundExceptionFromCache;
	}

	public boolean isEmulateFolderNotificationByPolling() {
		return emulateFolderNotificationByPolling;
	}

	public long getNotificationPollIntervalMS() {
		return notificationPollIntervalMS;
	}

	/**
	 * Mutable builder holding the defaults. Only the asynchronous flag has a setter, so every
	 * other option always keeps the default shown here.
	 */
	public static class VFSOptionsBuilder {
		private boolean alwaysUpdateBeforeReturning = false; // the refresh(Cache) method will update the underlying cache, if true enforces that the user will get fresh data always (slower)
		private boolean alwaysUpdateAsynchronously = true;
		private boolean satisfyConnectionExceptionFromCache = true; // if the user queries for information and there is an expected exception, the cache is assumed to be satisfying but not up to date, if no cache is available, EntryNotFoundException is used
		private boolean satisfyEntryNotFoundExceptionFromCache = false;
		private boolean emulateFolderNotificationByPolling = false;
		/**
		 * The default poll interval is 10000 ms, which is 10 seconds. It is only meaningful when
		 * polling emulation is on, and that is off by default.
		 */
		private long notificationPollIntervalMS = 10000;
        /**
         * No initializer, so this defaults to false like any Java boolean field.
         */
        private boolean destroyOnRefresh;

        public void setAlwaysUpdateAsynchronously(boolean alwaysUpdateAsynchronously) {
            this.alwaysUpdateAsynchronously = alwaysUpdateAsynchronously;
        }

        /**
         * Copies the current builder values, so later builder changes do not affect options
         * already created.
         */
        public VFSOptions create() {
			return new VFSOptions(alwaysUpdateBeforeReturning, alwaysUpdateAsynchronously, satisfyConnectionExceptionFromCache,
					satisfyEntryNotFoundExceptionFromCache, emulateFolderNotificationByPolling, notificationPollIntervalMS, destroyOnRefresh);
		}

	}

}
