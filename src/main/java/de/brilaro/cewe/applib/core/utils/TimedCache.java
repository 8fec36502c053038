/*
 * Serves values from a process-wide map keyed by the token key. On a memory miss for a persistent
 * key it falls back to a serialized file in the cache folder; otherwise it runs the fetch and
 * stores the result. An entry counts only if its stored authentication equals the token's and its
 * age, measured from when it was stored, is below the token's expiry. load and store are
 * synchronized on the class, but the fetch runs outside that lock, so two callers may fetch the
 * same key and the later store replaces the earlier.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import de.brilaro.android.core.ui.lifecycle.UIController;
import std.annotations.NotInMain;
import std.Result;

/**
 * Caches fetched values for a while. A token names the value ("persistent:..." values are kept in
 * the app's cache folder across starts, "transient:..." ones in memory), binds it to an
 * authentication text (e.g. keyaccount and language: another text misses the entry) and says how
 * long the value stays valid.
 */
public final class TimedCache {
	private static final Logger LOG = LoggerFactory.getLogger(TimedCache.class);
	private static final String PERSISTENT = "persistent:";
	/**
	 * Shared by all callers for the life of the process. Entries are only replaced, never removed,
	 * so an expired entry stays until the next store under its key.
	 */
	private static final Map<String, Entry> MEMORY = new HashMap<>();

	private TimedCache() {
	}

	/**
	 * Names a cached value.
	 */
	public static class Token {
		public final String key;
		/**
		 * These two fields are mutable, so one token can be reused with new values; they are read
		 * at each load and store.
		 */
		public String authentication;
		public long expiresInMillis;

		public Token(String key, String authentication, long expiresInMillis) {
			this.key = key;
			this.authentication = authentication;
			this.expiresInMillis = expiresInMillis;
		}
	}

	/**
	 * Serializable so a persistent entry can be written whole with ObjectOutputStream, which also
	 * needs the value to be Serializable; store checks this.
	 */
	private static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		final String authentication;
		final long storedAt;
		final Object value;

		Entry(String authentication, long storedAt, Object value) {
			this.authentication = authentication;
			this.storedAt = storedAt;
			this.value = value;
		}
	}

	/**
	 * @return the cached value if it is still valid, else the fetched one (then cached)
	 * @throws ExecutionException if fetching fails
	 */
	@NotInMain
	public static <T> T loadOrFetch(UIController<?> controller, Token token, Callable<T> fetch) throws InterruptedException, ExecutionException {
		// A missing controller still works, but then only memory is used, because the file steps
		// need a context.
		Context context = controller == null ? null : controller.getContext();
		Entry cached = load(context, token);
		if (cached != null) {
			// The cast is unchecked; a stored value of another type surfaces only where the caller
			// uses the result.
			@SuppressWarnings("unchecked") T value = (T) cached.value;
			return value;
		}
		T value;
		try {
			value = fetch.call();
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new ExecutionException(e);
		}
		// A null value is stored too and served as a hit until it expires.
		store(context, token, value);
		return value;
	}

	/**
	 * Like {@link #loadOrFetch}, for fetches that report errors as results: only ok results are
	 * cached, errors are returned as they are.
	 */
	@NotInMain
	public static <T, E> Result<T, E> loadOrFetchResult(UIController<?> controller, Token token, Callable<Result<T, E>> fetch) throws InterruptedException, ExecutionException {
		Context context = controller == null ? null : controller.getContext();
		Entry cached = load(context, token);
		if (cached != null) {
			// A hit is wrapped again as an ok Result; only the ok value is cached, never the
			// Result itself.
			@SuppressWarnings("unchecked") T value = (T) cached.value;
			return Result.ok(value);
		}
		Result<T, E> result;
		try {
			result = fetch.call();
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new ExecutionException(e);
		}
		// Error and null results are returned without caching, so the next call fetches again.
		if (result != null && result.isOk()) {
			store(context, token, result.get());
		}
		return result;
	}

	private static synchronized Entry load(Context context, Token token) {
		Entry e = MEMORY.get(token.key);
		// The disk is read only on a memory miss. A file entry is put into memory before the
		// validity check, so later loads skip the file.
		if (e == null && isPersistent(token) && context != null) {
			File f = file(context, token);
			if (f.exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
					e = (Entry) in.readObject();
					MEMORY.put(token.key, e);
				} catch (IOException | ClassNotFoundException | ClassCastException ex) {
					LOG.debug("cache entry {} unreadable", token.key, ex);
					// An unreadable file is deleted so it is not tried again.
					f.delete();
				}
			}
		}
		if (e == null) {
			return null;
		}
		// A null authentication on the token never matches, so such tokens always miss. With an
		// expiry of 60000 ms, an entry stored 59000 ms ago hits and one stored 60000 ms ago
		// misses.
		boolean valid = token.authentication != null && token.authentication.equals(e.authentication)
				&& System.currentTimeMillis() - e.storedAt < token.expiresInMillis;
		return valid ? e : null;
	}

	private static synchronized void store(Context context, Token token, Object value) {
		Entry e = new Entry(token.authentication, System.currentTimeMillis(), value);
		MEMORY.put(token.key, e);
		// Values that are not Serializable, and persistent keys without a context, stay in memory
		// only.
		if (isPersistent(token) && context != null && value instanceof Serializable) {
			File f = file(context, token);
			f.getParentFile().mkdirs();
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
				out.writeObject(e);
			} catch (IOException ex) {
				LOG.warn("cache entry {} not written", token.key, ex);
				// A failed write deletes the file, so a later load finds no half-written entry.
				f.delete();
			}
		}
	}

	private static boolean isPersistent(Token token) {
		return token.key != null && token.key.startsWith(PERSISTENT);
	}

	private static File file(Context context, Token token) {
		// The file name is the key's hash, so any key text maps to a fixed-length name that is
		// valid for the file system.
		return new File(new File(context.getCacheDir(), "timedcache"), hash(token.key));
	}

	private static String hash(String key) {
		try {
			// The SHA-1 digest in hex gives 40 characters. If the digest or the charset is
			// unavailable, the key's hashCode in hex is used instead.
			byte[] d = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(key.hashCode());
		}
	}
}
