package de.brilaro.cewe.applib.core.project;

import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract singleton entity to store the timestamps of project check results
 */
public abstract class ProjectCheckLog {
	/** Singleton object */
	private static ProjectCheckLog mSingleton;

	/**
	 * Returns the singleton instance
	 * @return {@link ProjectCheckLog} instance
	 */
	public static ProjectCheckLog getInstance() {
		if (mSingleton != null) {
			return mSingleton;
		}

		mSingleton = new ProjectCheckLogImpl();

		return mSingleton;
	}

	/**
	 * Checks if the stored info is still ok
	 * @param projectOid oid of the project
	 * @return {@code true} if ok, {@code false} otherwise
	 */
	public abstract boolean isStillOk(String projectOid);

	/**
	 * Sets the project info status to ok and stores the timestamp
	 * @param projectOid oid of the project
	 */
	public abstract void setOk(String projectOid);

	/**
	 * Sets the project info status to not ok
	 * @param projectOid oid of the project
	 */
	public abstract void setNotOk(String projectOid);

	/**
	 * Clear the whole log
	 */
	public abstract void clear();

	/**
	 * Implementation class
	 */
	private static class ProjectCheckLogImpl extends ProjectCheckLog {

		/** Map of the timestamps */
		private final Map<String, Long> mTimestamps = new TreeMap<>();
		/** Expiration period of the result */
		private long mExpirationPeriod = 1000 * 60 * 30;

		@Override
		public void clear() {
			synchronized (mTimestamps) {
				mTimestamps.clear();
			}
		}

		@Override
		public boolean isStillOk(String projectOid) {
			Long timestamp;
			// Only the map access is locked; the age check below works on the local copy outside
			// the lock.
			synchronized (mTimestamps) {
				// TreeMap uses natural ordering, so a null oid makes the lookup throw
				// NullPointerException.
				timestamp = mTimestamps.get(projectOid);
			}

			// No entry means the project was never marked ok, was marked not ok, or the log was
			// cleared.
			if (timestamp == null) {
				return false;
			}

			final long timestampDiff = System.currentTimeMillis() - timestamp;

			// The period is 1000 * 60 * 30 ms, i.e. 30 minutes: a result stored 29 minutes ago is
			// still ok, one stored exactly 30 minutes ago is not.
			if (timestampDiff < mExpirationPeriod) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void setOk(String projectOid) {
			synchronized (mTimestamps) {
				// Overwrites any older timestamp, so the 30 minute period restarts from now.
				mTimestamps.put(projectOid, System.currentTimeMillis());
			}
		}

		@Override
		public void setNotOk(String projectOid) {
			synchronized (mTimestamps) {
				mTimestamps.remove(projectOid);
			}
		}
	}
}
