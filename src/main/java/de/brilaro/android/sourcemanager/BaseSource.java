/*
 * Base for sources whose data source is looked up in SourceManager's provider by the id given at
 * construction. Login, logout and online checks run as tasks on background executors. Each task
 * synchronizes on the instance, so at most one of them runs at a time per source, and the outcome
 * is then handled on the main thread. The last known online state lives in mIsOnline; it starts
 * unknown, and each change is sent to SM as a login-status notification. Subclasses supply
 * createDataSource and may override loginInternal, logoutInternal and validateAccess.
 */
package de.brilaro.android.sourcemanager;

import android.view.View;

import de.brilaro.android.core.concurrent.main;

import std.Err;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * Just use this instead of implementing {@link ISourceManager.ISource}
 */
public abstract class BaseSource<DS extends DataSource> implements ISourceManager.ISource {

	private final String mDataSourceId;
	private final int mName;
	private final int mIcon;
	private DTMimeType.MimeType.Filter mFilterMimeType = null;
	/**
	 * none() means the status has never been determined, so the first result always notifies, even
	 * when that result is offline.
	 */
	private Optional<Boolean> mIsOnline = Optional.none();
	/**
	 * Protected so subclasses can swap the executor used by login and isOnline; logout always uses
	 * the limited background executor.
	 */
	protected Executor mRequestExecutor = Exec.inBackground();

	public BaseSource(String sourceId, int nameRes, int iconRes) {
		mDataSourceId = sourceId;
		mName = nameRes;
		mIcon = iconRes;
	}

	/**
	 * Registers the data source lazily: if the provider has no source with this id,
	 * createDataSource builds one. A null result raises DataSourceMissingException instead of
	 * leaving getDataSource to fail later.
	 */
	void checkDataSource() throws DataSourceMissingException {
		if (!SourceManager.getDSP().getDataSource(mDataSourceId).isPresent()) {
			DS createDataSource = createDataSource();
			if (createDataSource == null) {
				throw new DataSourceMissingException(mDataSourceId);
			}
			SourceManager.getDSP().add(createDataSource);
		}
	}

	@Override public int getResIdName() {
		return mName;
	}

	@Override public int getResIdIcon() {
		return mIcon;
	}

	protected abstract DS createDataSource();

	@Override public DS getDataSource() {
		Optional<DataSource> opt = SourceManager.getDSP().getDataSource(mDataSourceId);

		if (!opt.isPresent()) {
			throw new IllegalStateException("Can't find source: " + mDataSourceId);
		}
		return (DS) opt.get();
	}

	@Override public boolean isVisible() {
		return true;
	}

	@Override public boolean isIconForbiddenToBeColored() {
		return false;
	}

	@Override public final Task<None> login(final ContextProvider provider) {
		return Task.create(mRequestExecutor, () -> {
			synchronized (BaseSource.this) {
				// Skips the login round trip when the access check already succeeds with a forced
				// request.
				if (isOnlineInternal(provider, true)) {
					return Result.none();
				}
				return loginInternal(provider);
			}
		}).whenDone(Exec.inMain(), result -> {
			// Any error result marks the source offline, so a failed login after being online
			// sends a status-change notification.
			setInternalOnlineStatus(result.isOk());
			return result;
		});
	}

	private void setInternalOnlineStatus(boolean isOnline) {
		// Example: unknown to false notifies and stores false; false to false does nothing; false
		// to true notifies again.
		if (!mIsOnline.isPresent() || mIsOnline.get() != isOnline) {
			// if the old value is unknown or (online, offline)
			main.runNow(() -> SM.get().notifyOnLoginStatusChanged(getId(), isOnline));
			mIsOnline = Optional.some(isOnline);
		}
	}

	@NotInMain protected Result<None, DSErr> loginInternal(ContextProvider provider) {
		return Result.none();
	}

	@Override public final Task<None> logout(final ContextProvider provider) {
		return Task.create(Exec.inLimitedBackground(), () -> {
			synchronized (BaseSource.this) {
				return logoutInternal(provider);
			}
		}).whenDone(Exec.inMain(), result -> result.onOk(none -> setInternalOnlineStatus(false)));
	}

	/**
	 * Default throws, so subclasses that support logout must override it.
	 */
	@NotInMain protected Result<None, DSErr> logoutInternal(ContextProvider provider) {
		throw new IllegalStateException("logout is not supported by: " + getId());
	}

	@Override public View getSettingsView(ContextProvider provider,
			ISourceManager.SettingsOwner manager) {
		return null;
	}

	@Override public final Task<Boolean> isOnline(final AuthCacheProvider provider,
			final boolean forceRequest) {
		return Task.create(mRequestExecutor, () -> {
			synchronized (BaseSource.this) {
				return Result.ok(isOnlineInternal(provider, forceRequest));
			}
		}).whenDone(Exec.inMain(), result -> result.onOk(online -> setInternalOnlineStatus(online)))
				.logErr();
	}

	/**
	 * Just check if something is possible without loading any irrelevant content. Checking the root dir
	 * is probably the easiest approach.
	 */
	@NotInMain protected Result<None, DSErr> validateAccess() {
		// Runs a children query on the root id and discards the results; success of the query
		// alone counts as access.
		return getDataSource().execute(DataSource.IsolationLevel.None, transaction -> {
			DSQuery.Query query = Queries.getMaster(QueryByFilterIdChildren.class)
					.create(DSQuery.ProjectionBuilder.select(DTId.class), getRootDirectory());
			return std.datasource.DS.query(getDataSource(), query,
					iterator -> Result.none());
		});
	}

	/**
	 * Returns whether validateAccess succeeded and records that result, so the status is updated
	 * before the main-thread callback of login or isOnline runs.
	 */
	@NotInMain protected boolean isOnlineInternal(AuthCacheProvider provider, boolean forceNewRequest) {
		Result<None, DSErr> result = validateAccess();
		final boolean online = result.isOk();
		setInternalOnlineStatus(online);
		return online;
	}

	@Override public Optional<Boolean> isOnlineLastKnown() {
		return mIsOnline;
	}

    @Override
	public Id getRootDirectory() {
		return Id.createEmpty(getDataSource().getId());
	}

    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
        mFilterMimeType = filter;
    }

    @Override
    public Optional<DTMimeType.MimeType.Filter> getFilterMimeType() {
        return Optional.some(mFilterMimeType);
    }

    @Override public Task<None> reactivateExpiredAccount(ContextProvider provider, Err err) {
        throw new IllegalStateException("reactivating expired accpimt is not supperted by: " + getId());
    }

    static class DataSourceMissingException extends Exception {
		DataSourceMissingException(String sourceId) {
			super("DSP does not know the source id \"" + sourceId
					+ "\". You have to add it manually: SourceManager.getDSP().add(YourDataSource)");
		}
	}

}
