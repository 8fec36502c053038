/*
 * Shared data-source helpers, with a fixed set of external ids ("acd", "cwcloud", "picasa",
 * "dropbox", "cifs") defining which sources count as online. scanProjectForOnlineSources loads a
 * project, gathers its data source ids, maps hash resources to a local file or to "cwcloud", and
 * keeps the online ones. bringSourcesOnline logs into each such source in turn, showing a progress
 * dialog. onSourceLogout clears a source's auth data and cache entries, holding IterateCacheLock
 * from the background clear through the main-thread editor refresh until a final background step
 * releases it.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.utils.AuthCache;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.dsError.UtilDSError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

public class Common
{
	/**
	 * Taken by onSourceLogout before the cache clear and released only after the UI refresh; other
	 * code can take it to keep the cache from being cleared while it iterates.
	 */
	static final FlatLock IterateCacheLock = new FlatLock();
	/**
	 * getOnlineSources returns this set itself, not a copy, and isOnlineSource tests against it.
	 */
	private static final HashSet<String> sExternalSources = new HashSet<>();

	static
	{
		sExternalSources.add("acd");
		sExternalSources.add("cwcloud");
		sExternalSources.add("picasa");
		sExternalSources.add("dropbox");
		sExternalSources.add("cifs");
	}

	public static void onSourceLogout(final ContextProvider cp, final DataSource source)
	{
		// The project check log is cleared before auth data and cache.
		ProjectCheckLog.getInstance().clear();

		//clear authentication data
		AuthCache.putAuthenticationAuthDataToken(cp.getContext(), source, null);
		AuthCache.putAuthenticationOAuth2(cp.getContext(), source, null);
		AuthCache.putAuthenticationServer(cp.getContext(), source, null);

		// Three chained steps: background cache clear, main-thread UI refresh, background unlock.
		Task.create(Exec.inBackground(), () ->
		{
			// Lock with a lock, so that we wait, if a Service is iterating the cache.
			try
			{
				IterateCacheLock.lock();
				DataSourceCache.clear(VFS.getCache(), source.getId());
				return Result.none();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
			}
		}).whenDone(Exec.inMain(), (r) ->
		{
			// Only after a successful clear is the current editor, if any, told to invalidate the
			// source, so it stops rendering cleared data.
			if (r.isOk())
			{
				// cp is cast to UIController, so callers must pass a UIController as the context
				// provider.
				AbsUserInterfaceState currentUI = ((UIController) cp).getCurrentUIS();
				if (currentUI instanceof UIS_Editor)
				{
					((UIS_Editor) currentUI).getPrjEngineCtrl().getEngineRender().forceInvalidateDataSource(source.getId());
				}

				if (r.isOk())
				{
					return Result.none();
				}
			}

			return Result.none();
		}).whenDone(Exec.inBackground(), (r) ->
		{
			// Runs after the main-thread step without checking r, so the lock is released on
			// success and on interruption.
			IterateCacheLock.unlock();
			return Result.none();
		});
	}

	/**
	 * Returns a Collection of DataSourceIDs, which are on external online sources.
	 */
	public static Collection<String> getOnlineSources()
	{
		return sExternalSources;
	}

	/**
	 * Returns, whether a DataSource with id is an online source.
	 *
	 * @param id
	 */
	public static boolean isOnlineSource(String id)
	{
		return sExternalSources.contains(id);
	}

	/**
	 * Searches all DataSourceIDs, which are external sources, and which are connected to the loaded
	 * Project.
	 *
	 * @param ws          CWWorkspace
	 * @param projectPath Path of the project
	 */
	public static Result<Collection<String>, Err> scanProjectForOnlineSources(CWWorkspace ws, String projectPath)
	{
		var loadedProject = ws.load(projectPath);
		if (loadedProject.hasErr())
		{
			// A project that fails to load returns its load error, and no ids are gathered.
			return Result.err(loadedProject.getErr());
		}
		//First gather all DataSourceIDs
		Collection<String> res = new TreeSet<>();
		final DataSourceHashResources hr = (DataSourceHashResources) ws.getGlobalPool().getDataSource("hr").asNullable();
		loadedProject.get().gatherDataSourceIds(res, new Function<Id, Id>()
		{
			@NotNull
			@Override
			public Id apply(@NotNull Id id)
			{
				if (id == null)
				{
					return null;
				}
				// Example: an "hr" id with a local file becomes an id of the default VFS at that
				// file's path, which is not online, while one without a file becomes "cwcloud",
				// which is.
				if (id.getDataSourceId().equals("hr"))
				{
					// resolve hash resources to their local file, without one they count as cloud
					Result<File, DSErr> localFile = hr.getLocalFile(id);
					if (localFile.hasErr())
					{
						return Id.create("cwcloud");
					}
					else
					{
						id = Id.create(VFS.getDefault().getId(), Path.parse(localFile.get().getAbsolutePath()).asNullable());
					}
				}
				return id;
			}
		});

		//Now collect the external sources
		ArrayList<String> externalSources = new ArrayList<>(res.size());
		// Filters by the external set and keeps the TreeSet's sorted order.
		for (String s : res)
		{
			if (isOnlineSource(s))
			{
				externalSources.add(s);
			}
		}

		return Result.ok(externalSources);
	}

	/**
	 * Brings sources in ids online
	 *
	 * @param uiState
	 * @param ids
	 */
	public static Result<None, Err> bringSourcesOnline(Context uiState, Collection<String> ids)
	{
		// Sources are handled in order; the first missing source or failed login returns an error,
		// and later ids are not tried. An empty collection returns none.
		for (String id : ids)
		{
			ISourceManager.ISource src = SourceManager.get().guessSourceByDataSourceId(id).get(null);
			if (src == null)
			{
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "Source not available"));
			}
			else
			{
				var on = src.login(UIController.getInstance(uiState));
				// The progress dialog is posted to the main looper, while await blocks the calling
				// thread until the login task finishes.
				new Handler(Looper.getMainLooper()).post(
						() -> Dlg.showTask(uiState, Optional.<String>none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, on));
				Result<None, AsyncErr> res = on.await();

				if (res.hasErr())
				{
					// Interrupt errors are rewrapped as an Interrupted AsyncErr so callers can
					// tell cancellation from failure; other errors are returned as they are.
					if (UtilDSError.isInterrupt(res.getErr()))
					{
						return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, res.getErr()));
					}
					else
					{
						return Result.err(res.getErr());
					}
				}
			}
		}
		return Result.none();
	}
}
