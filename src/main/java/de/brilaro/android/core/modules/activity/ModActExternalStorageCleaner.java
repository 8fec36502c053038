/*
 * On the first run recorded in preferences, deletes everything under the app's external cache and
 * files directories, but only if the cache directory is not empty. The work runs on a background
 * task that publishes progress. onModuleCreate decides delAll and stores marker value 1 before the
 * task is submitted, so later runs skip deletion. The task counts all entries to get a total, then
 * deletes recursively and reports processed against that total. Success and failure alike mark the
 * module's init complete.
 */
package de.brilaro.android.core.modules.activity;

import android.util.Log;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.android.core.utils.UtilsStorage;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.io.IOException;

public class ModActExternalStorageCleaner extends AbsModule
{
	public static final String MOD_ID_STORAGECLEANER = ModActExternalStorageCleaner.class.getName();
	private static final String CLEANER_PREF_VALUE_ID = "cleanerID1";
	/**
	 * Decided on the calling thread before submission and read by the task.
	 */
	private boolean delAll = false;
	/**
	 * Progress denominator filled by count.
	 */
	private int counter = 0;
	private int processed = 0;

	public ModActExternalStorageCleaner(String id, ModuleDependency... dependencies)
	{
		super(id, dependencies);
	}

	public ModuleLifecycle onModuleCreate(
			final ActivityModuleManager activityModuleManager)
	{
		IModFutureHandler futureHandler = getModuleManager().getModule(IModFutureHandler.class);

		delAll = false;

		// A stored value of 0 counts as the first run; the marker is set to 1 right after,
		// whatever happens next.
		if (UtilsStorage.getIntValue(getContext(), CLEANER_PREF_VALUE_ID) == 0)
		{
			//das erste mal
			File root = getContext().getExternalCacheDir();
			// list() is null-checked because it returns null when the directory cannot be listed.
			if (root != null && root.list() != null && root.list().length != 0)
				delAll = true;
		}
		UtilsStorage.setIntValue(getContext(), 1, CLEANER_PREF_VALUE_ID);

		futureHandler.handleFuture(GCD.submit("delete storage", new ProgressCallable<FutureProgress, Void>()
		{
			// Counts each child once in the loop and once more at the end of the recursive call,
			// plus one for f itself. A directory with two plain files gives 5, and delete raises
			// processed by the same amounts, so progress ends at 5/5.
			private void count(File f) throws IOException
			{
				if (f.isDirectory())
				{
					File[] children = f.listFiles();

					for (File file : children)
					{
						counter++;
						count(file);
					}
				}
				counter++;
			}

			// Children are deleted before their directory, so the directory is empty when its own
			// delete runs.
			private void delete(File f, FutureProgress futureProgress) throws IOException
			{
				if (f.isDirectory() && f.listFiles() != null)
				{

					for (File c : f.listFiles())
					{
						processed++;
						delete(c, futureProgress);
						futureProgress.setProgress(((float)processed)/((float)counter));
						publishProgress(futureProgress);
					}
				}


				Log.d("storage", "del " + f.getAbsolutePath());
				if(!UtilFile.delete(f))
					Log.d("storage", "could not del "+f.getAbsolutePath());

				processed++;
				futureProgress.setProgress(((float)processed)/((float)counter));
				publishProgress(futureProgress);
			}

			@Override
			public Void call() throws Exception {

				if (delAll)
				{
					FutureProgress pr = new FutureProgress();
					try
					{



						Log.d("storage", "Start deleting.");
						// Both trees are counted before any deletion, so the total is fixed while
						// progress rises toward 1.0.
						count(getContext().getExternalCacheDir());
						count(getContext().getExternalFilesDir(null));
						delete(getContext().getExternalCacheDir(), pr);
						delete(getContext().getExternalFilesDir(null), pr);
						Log.d("storage", "Deleting done.");

					} catch (IOException e)
					{
						// The IOException is only logged, so call still returns normally and
						// onSuccess runs.
						Log.d("storage", "error while cleaning cache and file folders");
						e.printStackTrace();
					}
					publishProgress(pr);
				}
				return null;
			}
		}), new Futures.ViewOptions()).setTaskCallback(new Futures.TaskCallback<Void>()
		{
			@Override
			public void onSuccess(Void v) throws Exception
			{
				getModuleManager().setInitComplete(ModActExternalStorageCleaner.this);
			}

			@Override
			public void onFailure(Throwable t)
			{
				getModuleManager().setInitComplete(ModActExternalStorageCleaner.this);
			}
		});

		return ModuleLifecycle.ASYNCHRONOUS;
	}


}
