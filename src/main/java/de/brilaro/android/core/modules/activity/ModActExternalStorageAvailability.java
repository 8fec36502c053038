/*
 * Checks on a background task, started from onModuleCreate, that external storage is mounted, that
 * the app's external cache and data directories exist, that a probe file can be written under
 * DCIM, and that at least 128 MB is free. The task is handed to the activity's future handler. On
 * success the module's init is marked complete; on failure a cancelable dialog appears and
 * finishes the activity when cancelled. The fields state, isNotEnoughSpace and mb are written by
 * the task and read by the failure callback, which picks its message from isNotEnoughSpace and mb.
 */
package de.brilaro.android.core.modules.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.ApplicationModuleManager;
import de.brilaro.android.core.app.IApplication;
import de.brilaro.android.core.modules.application.ModAppUtils;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.io.IOException;

public class ModActExternalStorageAvailability extends AbsModule
{

	/**
	 * Result of one storage probe; only fine lets the task leave its polling loop.
	 */
	private enum StorageState
	{
		fine,
		not_mounted,
		mounted_but_null,
        read_only
	}
	
	

	/**
	 * Latest probe result, replaced on every poll.
	 */
	private StorageState state;

    /**
     * Set only when the free-space check fails, so handleFailure can tell a space shortage apart
     * from storage that is not ready.
     */
    private boolean isNotEnoughSpace = false;

    /**
     * Free megabytes from the last space check; it starts at 128, so the shortfall in the dialog
     * is zero until a measurement exists.
     */
    private long mb = 128;

	private static final int MIN_SPACE_IN_MB = 128;
	public ModActExternalStorageAvailability(String id, ModuleDependency... dependencies)
	{
		super(id, dependencies);
	}

	public static final String MOD_ID_STORAGEAVAILABILITY = ModActExternalStorageAvailability.class.getName();



    /**
     * Creates DCIM under the external storage root if it is missing, removes any leftover .probe
     * file, then creates and deletes a fresh one. Returns false if the directory cannot be made,
     * the file cannot be created or an IOException occurs. The stale probe is removed first
     * because createNewFile returns false when the file already exists.
     */
    private static boolean checkFsWritable() {
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";

        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!UtilFile.mkDirs(directory))
                return false;
        }

        File f = new File(directoryName, ".probe");
        try {
            if(f.exists()) {
                UtilFile.delete(f);
            }
            if (!f.createNewFile())
                return false;
            UtilFile.delete(f);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

	public ModuleLifecycle onModuleCreate(
			final ActivityModuleManager activityModuleManager)
	{

		// Application-level module manager, captured by the task to look up ModAppUtils.
		ApplicationModuleManager app = ((IApplication)activityModuleManager.getContext().getApplication()).getModuleManager();
		IModFutureHandler futureHandler = getModuleManager().getModule(IModFutureHandler.class);
		futureHandler.handleFuture(GCD.submit("check External Storage", new ProgressCallable<FutureProgress, Void>()
		{

			// Classifies storage in a fixed order: mount state first, then a missing cache or data
			// directory, then a read-only mount or a failed probe write.
			public StorageState isStorageWorking()
			{
				String state = Environment.getExternalStorageState();


				if (!state.equals(Environment.MEDIA_MOUNTED))
				{
					return StorageState.not_mounted;
				}

				ModAppUtils utils =
						app.getModule(ModAppUtils.class);

				File extCache = utils.getDirectoryExternalCache();
				File extFile = utils.getDirectoryExternalData();

				if (extCache == null || extFile == null)
				{
					return StorageState.mounted_but_null;
				}

                // read-only mounts and storage that fails a probe write count as read-only
                if ((Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) || !checkFsWritable()) {
                    return StorageState.read_only;
                }

				return StorageState.fine;
			}

			@Override
			public Void call() throws Exception
			{



				state = isStorageWorking();
                if (state == StorageState.fine) {
                    isNotEnoughSpace = false;
                    // Space is measured only when the first probe is fine, and restat refreshes
                    // the figures for the same path. Free bytes are available blocks times block
                    // size, multiplied as long so the product cannot overflow int; for example
                    // 25,000 blocks of 4,096 bytes give 102,400,000 bytes, which divide to 97 MB,
                    // below the minimum.
                    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    statFs.restat(Environment.getExternalStorageDirectory().getPath());
                    long bytes = (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
                    mb = bytes / 1024 / 1024;
                    if (mb < MIN_SPACE_IN_MB) {
                        isNotEnoughSpace = true;
                        // Throws with isNotEnoughSpace set, so handleFailure shows the space
                        // message; with mb = 97 it asks the user to free 31 MB.
                        throw new RuntimeException("Not enough External Storage space available: " + mb + "MB");
                    }

                }

				// Reached only when the first probe was not fine; storage is probed again once a
				// second and progress is published after each probe.
				if (state != StorageState.fine)
				{
					FutureProgress pg = new FutureProgress();

					if (state != StorageState.fine)
						this.publishProgress(pg);

					int i =0;
					while (state != StorageState.fine)
					{
						Thread.sleep(1000);
						state = isStorageWorking();
						// Progress is i / 10, so it reaches 1.0 at i = 10 and goes past it after
						// that.
						pg.setProgress((float) i / 10);
						this.publishProgress(pg);
						// After about 11 seconds, not_mounted, mounted_but_null and read_only fail
						// the task.
						if (i > 10)
						{
							if (state == StorageState.not_mounted)
								throw new RuntimeException("External Storage is not ready! State is: " + Environment.getExternalStorageState());
							else if (state == StorageState.mounted_but_null)
								throw new RuntimeException("External Storage is not ready! State is: mounted but getExternalCacheDir or getExternalFilesDir is null.");
							else if (state == StorageState.read_only)
								throw new RuntimeException("External Storage is not ready! State is: mounted but not writable.");
						}
						i++;
					}
				}
				// A normal return means storage became fine within the polling window, and it
				// leads to onSuccess.
				return null;
			}
		}), new Futures.ViewOptions()).setTaskCallback(new Futures.TaskCallback<Void>()
		{
			@Override
			public void onSuccess(Void v) throws Exception
			{
				// Reports this asynchronous module as finished, the counterpart of the
				// ASYNCHRONOUS value returned below.
				getModuleManager().setInitComplete(ModActExternalStorageAvailability.this);
			}

			@Override
			public boolean handleFailure(Throwable t)
			{
				// Both branches build a cancelable dialog whose cancel finishes the activity; only
				// the message differs.
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                if (isNotEnoughSpace) {
                    builder.setTitle("External Storage Error...");
                    builder.setMessage("Not enough free space available to run this app. This app needs " + MIN_SPACE_IN_MB + " MB space. Pleace delete " + (MIN_SPACE_IN_MB - mb) + "MB from your device.");
                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            getModuleManager().getContext().finish();
                        }
                    });
                } else {
                    builder.setTitle("External Storage Error...");
                    builder.setMessage("Your external storage is not ready. Please restart your device.");
                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            getModuleManager().getContext().finish();
                        }
                    });
                }
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		});

		// Completion is reported later, and in this class setInitComplete is called only from
		// onSuccess.
		return ModuleLifecycle.ASYNCHRONOUS;
	}

}
