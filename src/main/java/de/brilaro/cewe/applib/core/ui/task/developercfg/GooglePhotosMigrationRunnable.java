/*
 * Console action that builds a status report on the photo migration in the background and shows it
 * in a message dialog. run opens a waiting dialog around a lambda. That lambda creates a migration
 * helper and collects three figures into a StringBuilder: the project id count, the missing
 * metadata count and whether collection has finished once. It then posts the text to the main
 * thread, where the dialog is built and shown.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.utils.googlePhotosMigration.GooglePhotosMigration;
import de.brilaro.core.log.Log;

import java.util.Set;

import std.datasource.abstractions.dao.Id;

final class GooglePhotosMigrationRunnable implements ViewManagementConsole.Action.ActionRunnable
{

	final Context context;

	GooglePhotosMigrationRunnable(Context context)
	{
		this.context = context;
	}

	@Override
	public void run(String param)
	{
		final Context appContext = context;

		WaitingDialog.forRunnable(appContext, true, null, () ->
		{
			try
			{
				GooglePhotosMigration migration = new GooglePhotosMigration(appContext, AbsApplicationCewe.getDatasourcePool(appContext), false);
				final StringBuilder sb = new StringBuilder();
				boolean hasPicasaPaths = migration.getMapper().hasPicasaPaths();
				Set<Id> picasaIds = migration.loadRequiredPicasaFiles();
				// A null set from loadRequiredPicasaFiles is reported as "unknown yet" instead of
				// a count.
				sb.append("Picasa-ids in projects: " + (picasaIds != null ? picasaIds.size() : "unknown yet"));
				sb.append("\nMetadata missing: " + migration.getMissingMetadataCount());
				if (hasPicasaPaths)
				{
					sb.append("\nCollection finished at least once");
				} else
				{
					sb.append("\nCollection has not yet finished once");
				}

				// Views must be built on the Android main thread, so the finished text is posted
				// there; sb is complete before the post.
				main.runLater(() ->
				{
					// Inside this lambda, this is the enclosing GooglePhotosMigrationRunnable,
					// which becomes the listener's owner.
					Dialog dialog = Dlg.buildMessage(appContext).setMessage(sb.toString()).addButtonOk(new GooglePhotosDismissListener(this)).create();
					dialog.show();
				});
			} catch (Exception e)
			{
				// A failure while gathering the figures is only logged, so in that case no dialog
				// appears.
				Log.e(getClass(), e);
			}
		});

	}
}
