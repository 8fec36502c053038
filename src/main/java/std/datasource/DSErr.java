/*
 * Describes data-source failures as an Err keyed by DSErrType, optionally carrying the failed Id,
 * data source id and Path. Static factories build these errors from messages, throwables or IOErr
 * values. Outages and throttling are represented by a nested DSDownErr cause with an optional
 * retry delay. Transport problems are represented by a nested DSChannelErr cause whose type
 * separates I/O, offline mode and other failures. The auto and channelIoErr(Err) factories
 * classify an existing throwable or error by its type through Lang.matchTrace, and fall back to a
 * ChannelError built around an IOErr of type Other.
 */
package std.datasource;

import io.Files;
import io.IOErr;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import std.Err;
import std.Lang;
import std.Optional;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * An error result in the context of a data source implementation.
 */
public class DSErr extends Err<DSErr.DSErrType> {

	public DSErr(DSErrType type) {
		super(type);
	}

	public DSErr(DSErrType type, Err<?> cause) {
		super(type, cause);
	}

	public DSErr(DSErrType type, Throwable cause) {
		super(type, cause);
	}

	/**
	 * translate is handed to Err unchanged; the two-argument constructor below passes true.
	 */
	public DSErr(DSErrType type, String userMessage, boolean translate) {
		super(type, userMessage, translate);
	}

	public DSErr(DSErrType type, String userMessage) {
		this(type, userMessage, true);
	}

	public DSErr(DSErrType type, String userMessage, Err<?> cause) {
		super(type, userMessage, cause);
	}

	public DSErr(DSErrType type, String userMessage, Throwable cause) {
		super(type, userMessage, cause);
	}

	/**
	 * Top-level category of the failure; every downErr and throttleErr factory produces
	 * ServiceUnavailable, and the channelIoErr and offline factories produce ChannelError.
	 */
	public enum DSErrType {
		ResourceLocked,
		ResourceNotFound,
		ChannelError,
		PermissionDenied,
		AuthenticationDenied,
		NoSpaceLeft,
		IteratorInvalidated,
		AbstractionNotAvailable,
		NoData,
		QueryNotSupported,
		NotUnique,
		UnsupportedIsolationLevel,
		UnsupportedProtocolVersion,
		ServiceUnavailable,
		ProtocolError,
		AccountExpired
	}

	/**
	 * Some errors have some additional information compared to generic errors.
	 */
	private String mDataSourceId;
	private Path mPath;
	/**
	 * Set through setId, setDataSourceId and setPath; the getters wrap the current values, null
	 * included, with Optional.some.
	 */
	private Id mId;

	/**
	 * A non-null id also overwrites the data source id with the one it carries; a null id clears
	 * mId but keeps whatever data source id was set before.
	 */
	public void setId(@Nullable Id id) {
		mId = id;
		if (mId != null) {
			mDataSourceId = id.getDataSourceId();
		}
	}

	public void setDataSourceId(@Nullable String dataSourceId) {
		mDataSourceId = dataSourceId;
	}

	public void setPath(@Nullable Path path) {
		mPath = path;
	}

	public Optional<Id> getId() {
		return Optional.some(mId);
	}

	public Optional<String> getDataSourceId() {
		return Optional.some(mDataSourceId);
	}

	public Optional<Path> getPath() {
		return Optional.some(mPath);
	}

	/** Use {@link #setId(Id)}*/
	@Deprecated
	public DSErr setFailedId(Id id) {
		// Unlike setId, this stores the id without copying its data source id, and it returns this
		// so calls can be chained.
		mId = id;
		return this;
	}

	/** Use {@link #setDataSourceId(String)}*/
	@Deprecated
	public DSErr setFailedDataSourceId(String dataSourceId) {
		mDataSourceId = dataSourceId;
		return this;
	}

	/** Use {@link #setPath(Path)}*/
	@Deprecated
	public DSErr setFailedPath(Path path) {
		mPath = path;
		return this;
	}

	/////////////////////////////
	// Error factories
	/////////////////////////////

	public static DSErr downErr(String msg) {
		// Wraps a DSDownErr with retry value -1, which DSDownErr.isDowntimeUnspecified reports as
		// unknown downtime.
		return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createUnspecificDown(msg));
	}

	public static DSErr downErr(Throwable cause) {
		return new DSErr(DSErrType.ServiceUnavailable, DSErr.DSDownErr.createUnspecificDown(cause));
	}

	public static DSErr throttleErr(String msg) {
		// Throttling without a delay also uses -1, so the resulting DSDownErr reports its downtime
		// as unspecified.
		return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createThrottle(msg, -1, TimeUnit.MILLISECONDS));
	}

	public static DSErr throttleErr(String msg, long retryIn, TimeUnit unit) {
		return new DSErr(DSErrType.ServiceUnavailable, DSDownErr.createThrottle(msg, retryIn, unit));
	}

	public static DSErr downErr(String msg, long retryIn, TimeUnit unit) {
		return new DSErr(DSErrType.ServiceUnavailable, DSErr.DSDownErr.createTemporaryDown(msg, retryIn, unit));
	}

	public static DSErr channelIoErr(Err<?> cause) {
		// An IOErr is wrapped directly as an Io channel cause, and an IOException is first
		// converted with IOErr.fromException. Anything else is wrapped in an IOErr of type Other
		// and passed back through this method.
		return Lang.matchTrace(cause,
				Lang.unmatched(obj -> channelIoErr(new IOErr(IOErr.IOErrType.Other, cause))),
				Lang.is(IOErr.class, f -> new DSErr(DSErr.DSErrType.ChannelError,
						DSErr.DSChannelErr.createFromIO(f))),
				Lang.is(IOException.class,
						file -> new DSErr(DSErrType.ChannelError, DSErr.DSChannelErr
								.createFromIO(IOErr.fromException(file)))));
	}


	public static DSErr auto(Throwable cause) {
		// An existing DSErr is returned as is, and access-denied exceptions become
		// PermissionDenied. Host, port, bind, connect and timeout failures become
		// ServiceUnavailable. FileNotFoundException, listed ahead of its superclass IOException,
		// becomes ResourceNotFound, and any other IOException becomes a ChannelError with an Io
		// cause. Two further types are matched by class name string and map to ProtocolError and
		// ResourceLocked. Unmatched throwables go through channelIoErr(Err) as an IOErr of type
		// Other.
		return Lang.matchTrace(cause,
				Lang.unmatched(obj -> channelIoErr(new IOErr(IOErr.IOErrType.Other, cause))),
				Lang.is(DSErr.class, f -> f),
				Lang.is("java.nio.file.AccessDeniedException", f -> new DSErr(DSErr.DSErrType.PermissionDenied, (Throwable) f)),
				Lang.is(Files.AccessDeniedException.class, f -> new DSErr(DSErr.DSErrType.PermissionDenied, f)),
				Lang.is(NoRouteToHostException.class, f -> new DSErr(DSErr.DSErrType.ServiceUnavailable, f)),
				Lang.is(PortUnreachableException.class, f -> new DSErr(DSErr.DSErrType.ServiceUnavailable, f)),
				Lang.is(TimeoutException.class, f -> new DSErr(DSErr.DSErrType.ServiceUnavailable, f)),
				Lang.is(UnknownHostException.class, f -> new DSErr(DSErr.DSErrType.ServiceUnavailable, f)),
				Lang.is(BindException.class, f -> new DSErr(DSErr.DSErrType.ServiceUnavailable, f)),
				Lang.is(ConnectException.class, f -> new DSErr(DSErr.DSErrType.ServiceUnavailable, f)),
				Lang.is("com.brilaro.wiz.exception.NodeNotFoundException", f -> new DSErr(DSErr.DSErrType.ProtocolError, (Exception) f)),
				Lang.is("com.brilaro.wiz.exception.RepositoryLockedException", f -> new DSErr(DSErr.DSErrType.ResourceLocked, (Exception) f)),
				Lang.is(FileNotFoundException.class, f -> new DSErr(DSErr.DSErrType.ResourceNotFound, f)),
				Lang.is(IOException.class,
						file -> new DSErr(DSErrType.ChannelError, DSErr.DSChannelErr
								.createFromIO(IOErr.fromException(file)))));
	}

	public static DSErr channelIoErrOther(String userMsg) {
		return channelIoErrOther(userMsg, null, null);
	}

	public static DSErr channelIoErrOther(String userMsg, String dataSourceId, Path p) {
		// userMsg becomes the IOErr's message, not the DSErr's own user message; a null
		// dataSourceId or p leaves that field unset.
		DSErr err = channelIoErr(new IOErr(IOErr.IOErrType.Other, userMsg));
		if (dataSourceId != null) {
			err.setDataSourceId(dataSourceId);
		}
		if (p != null) {
			err.setPath(p);
		}
		return err;
	}

	public static DSErr offlineModeErr(String userMsg) {
		// No IOErr is involved here: the channel cause carries type OfflineMode and the message
		// itself.
		return new DSErr(DSErr.DSErrType.ChannelError, new DSChannelErr(DSChannelErrType.OfflineMode, userMsg));
	}

	public static DSErr channelIoErr(@Nullable String userMsg, IOException cause) {
		return channelIoErr(userMsg, cause, null, null);
	}

	public static DSErr channelIoErr(@Nullable String userMsg, IOException cause, String dataSourceId, Path p) {
		IOErr f = IOErr.fromException(cause);
		// Here userMsg, which may be null, is the DSErr's own message, and the IOException is
		// converted into the IOErr wrapped by the Io channel cause.
		DSErr err = new DSErr(DSErrType.ChannelError, userMsg, DSErr.DSChannelErr.createFromIO(f));
		if (dataSourceId != null) {
			err.setDataSourceId(dataSourceId);
		}
		if (p != null) {
			err.setPath(p);
		}
		return err;
	}

	public static DSErr channelIoErr(@Nullable String userMsg, IOErr err) {
		return new DSErr(DSErrType.ChannelError, userMsg, DSErr.DSChannelErr.createFromIO(err));
	}

	public static DSErr channelIoErr(IOErr err) {
		// The IOErr's description becomes the DSErr's user message, with an empty string as the
		// default passed to get.
		String userMsg = err.getDescription().get("");
		return new DSErr(DSErrType.ChannelError, userMsg, DSErr.DSChannelErr.createFromIO(err));
	}

	public static DSErr invalidAbstraction(Class<?> type) {
		// A null type gets a dedicated message instead of being concatenated.
		if (type == null) {
			return new DSErr(DSErrType.AbstractionNotAvailable, "type is null");
		}
		return new DSErr(DSErrType.AbstractionNotAvailable, "type: " + type);
	}

	public static DSErr invalidFilter(DSQuery.Filter declarative) {
		return new DSErr(DSErrType.QueryNotSupported, "invalid filter: " + declarative);
	}

	public static DSErr invalidSorting(DSQuery.Sorting sorting) {
		return new DSErr(DSErrType.QueryNotSupported, "invalid sorting: " + sorting);
	}

	public static DSErr invalidQuery(DSQuery.Query q) {
		return new DSErr(DSErrType.QueryNotSupported, "invalid query: " + q);
	}

	public static DSErr invalidIsolationLevel(DataSource.IsolationLevel level) {
		return new DSErr(DSErrType.UnsupportedIsolationLevel, "invalid level: " + level);
	}

	/**
	 * Cause attached by the downErr and throttleErr factories: a user message, a retry delay and
	 * its unit, where a delay of -1 means unknown. Example: throttleErr("busy", 30,
	 * TimeUnit.SECONDS) yields getRetryIn 30, getRetryTimeUnit SECONDS and isDowntimeUnspecified
	 * false, while a delay of 0 still counts as specified.
	 */
	public static class DSDownErr extends Err<DSDownErrType> {
		private final String mUserMsg;
		private final long mRetryIn;
		private final TimeUnit mTimeUnit;

		DSDownErr(DSDownErrType type, String userMsg, long retryIn, TimeUnit timeUnit, Throwable cause) {
			// The message is kept in mUserMsg because this super call passes only the type and
			// cause to Err.
			super(type, cause);
			mUserMsg = userMsg;
			mRetryIn = retryIn;
			mTimeUnit = timeUnit;
		}

		public static DSDownErr createUnspecificDown(String msg) {
			return new DSDownErr(DSDownErrType.TemporarilyUnavailable, msg, -1, TimeUnit.MILLISECONDS, null);
		}

		public static DSDownErr createUnspecificDown(Throwable cause) {
			// cause must be non-null, since its message is read here; that message may itself be
			// null.
			return new DSDownErr(DSDownErrType.TemporarilyUnavailable, cause.getMessage(), -1, TimeUnit.MILLISECONDS, cause);
		}

		public static DSDownErr createTemporaryDown(String msg, long downtime, TimeUnit unit) {
			return new DSDownErr(DSDownErrType.TemporarilyUnavailable, msg, downtime, unit, null);
		}

		public static DSDownErr createThrottle(String msg, long retryIn, TimeUnit timeUnit) {
			return new DSDownErr(DSDownErrType.Throttle, msg, retryIn, timeUnit, null);
		}

		public static DSDownErr createThrottle(String msg, long retryIn, TimeUnit timeUnit, Throwable cause) {
			return new DSDownErr(DSDownErrType.Throttle, msg, retryIn, timeUnit, cause);
		}

		public boolean isDowntimeUnspecified() {
			// Only the exact value -1 counts as unspecified; other negative delays are returned by
			// getRetryIn as given.
			return mRetryIn == -1;
		}

		public long getRetryIn() {
			return mRetryIn;
		}

		public TimeUnit getRetryTimeUnit() {
			return mTimeUnit;
		}

		public Optional<String> getUserMessage() {
			return Optional.some(mUserMsg);
		}

	}

	public enum DSDownErrType {
		TemporarilyUnavailable, Throttle
	}

	/**
	 * Cause of a ChannelError: createFromIO marks it Io and wraps the IOErr, while the
	 * createFromOther variants mark it Other.
	 */
	public static class DSChannelErr extends Err<DSChannelErrType> {
		DSChannelErr(DSChannelErrType type) {
			super(type);
		}

		public DSChannelErr(DSChannelErrType type, Err<?> cause) {
			super(type, cause);
		}

		public DSChannelErr(DSChannelErrType type, Throwable cause) {
			super(type, cause);
		}

		public DSChannelErr(DSChannelErrType type, String userMessage) {
			super(type, userMessage);
		}

		public DSChannelErr(DSChannelErrType type, String userMessage, Err<?> cause) {
			super(type, userMessage, cause);
		}

		public DSChannelErr(DSChannelErrType type, String userMessage, Throwable cause) {
			super(type, userMessage, cause);
		}

		public static DSChannelErr createFromIO(IOErr err) {
			return new DSChannelErr(DSChannelErrType.Io, err);
		}

		public static DSChannelErr createFromOther(Throwable cause) {
			return new DSChannelErr(DSChannelErrType.Other, cause);
		}

		public static DSChannelErr createFromOther(Err<?> err) {
			return new DSChannelErr(DSChannelErrType.Other, err);
		}

		public static DSChannelErr createFromOther(String userMessage, Throwable cause) {
			return new DSChannelErr(DSChannelErrType.Other, userMessage, cause);
		}

	}

	public enum DSChannelErrType {
		Io, OfflineMode, Other
	}
}
