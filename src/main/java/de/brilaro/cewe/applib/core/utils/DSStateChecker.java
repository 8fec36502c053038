/*
 * Shares one tracker, reached through get, that callers use to decide whether to refresh a
 * data-source id through DataSourceCache.updateId or to reuse a recent successful refresh, and to
 * record errors found elsewhere. All access to the entry map happens under its own lock.
 * getOrUpdate releases the lock around the update, so two threads may both update the same id, and
 * the one that finishes later wins. getError and setError use the same entries, so a manually set
 * error is reported by getError and makes the next getOrUpdate update.
 */
package de.brilaro.cewe.applib.core.utils;

import java.util.Map;
import java.util.TreeMap;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

/**
 * Tracks per id the error of the last cache update. An id whose last update had no error
 * is not updated again within the expiration period.
 */
public class DSStateChecker {
	/**
	 * Keyed by id.hashCode(), so two ids with the same hash share one entry.
	 */
	protected final Map<Integer, Entry> entries = new TreeMap<>();
	/**
	 * 120000 ms, two minutes. Example: a clean update at t=0 is reused by a call at t=90000 ms,
	 * while a call at t=130000 ms updates again.
	 */
	protected long expirationPeriod = 2 * 60 * 1000;
	static DSStateChecker globalInstance = new DSStateChecker();

	/**
	 * Skips the update if the id was updated without error within the expiration period,
	 * otherwise does an updateId and tracks its result.
	 * @param pool that should be synchronized for id
	 * @param id that should be checked
	 * @return exception of the update, otherwise null (also on a cache hit)
	 */
	public Throwable getOrUpdate(final DataSourcePool pool, final Id id) {
		int hashOfId = id.hashCode();
		final long now = System.currentTimeMillis();

		synchronized (entries) {
			Entry result = entries.get(hashOfId);
			// Here we can decide when not to update
			if(result != null && now - result.lastAccessTime < expirationPeriod && result.errorOnLastAccess == null) {
				return result.errorOnLastAccess;
			}
		}

		// if refreshing is neccessary
		Result<DTO, DSErr> result = DataSourceCache.updateId(VFS.getCache(), pool, id);

		// if refreshing was completed
		synchronized (entries) {
			// Looked up again because setError(id, null), clear or another thread may have removed
			// or created the entry while the lock was released.
			Entry entry = entries.get(hashOfId);
			if(entry == null) {
				entry = new Entry(id, hashOfId);
				entries.put(entry.hashOfId, entry);
			}

			entry.lastAccessTime = now;
			entry.errorOnLastAccess = result.hasErr() ? result.getErr().asException() : null;

			return entry.errorOnLastAccess;
		}
	}

	/**
	 * get the last error
	 * @param id that should be checked
	 * @return null when no tracked error, otherwise exception
	 */
	public Throwable getError(final Id id) {
		int hashOfId = id.hashCode();
		final long now = System.currentTimeMillis();

		synchronized (entries) {
			Entry result = entries.get(hashOfId);
			// Errors older than expirationPeriod are reported as null, though their entry stays in
			// the map.
			if(result != null && now - result.lastAccessTime < expirationPeriod && result.errorOnLastAccess != null) {
				return result.errorOnLastAccess;
			}
		}

		return null;
	}

	/**
	 * Set an error of id that was not queried via DataSource, but manually detected
	 * @param id of which entry to track
	 * @param t set error to. When null is provided, the tracked entry will be deleted.
	 */
	public void setError(final Id id, final Throwable t) {
		int hashOfId = id.hashCode();

		synchronized (entries) {
			// A null error forgets the id entirely, so the next getOrUpdate updates it.
			if(t == null) {
				entries.remove(hashOfId);
				return ;
			}

			Entry result = entries.get(hashOfId);
			if(result == null) {
				result = new Entry(id, hashOfId);
				entries.put(result.hashOfId, result);
			}
			result.lastAccessTime = System.currentTimeMillis();
			result.errorOnLastAccess = t;
		}
	}

	public void clear() {
		synchronized (entries) {
			entries.clear();
		}
	}

	public static DSStateChecker get() {
		return globalInstance;
	}

	protected static class Entry implements Comparable<Entry> {
		final int hashOfId;
		final Id id;
		long lastAccessTime;
		Throwable errorOnLastAccess;

		Entry(Id id, int hashOfId) {
			this.id = id;
			this.hashOfId = hashOfId;
		}

		void trackError(Throwable error) {
			errorOnLastAccess = error;
			lastAccessTime = System.currentTimeMillis();
		}

		@Override
		public int compareTo(final Entry o) {
			return hashOfId - o.hashOfId;
		}
	}
}
