/*
 * Installs a hook that runs before a project is pushed. For photobook projects with export
 * enabled, the hook shows a one-time yes/no dialog on the main thread and blocks the calling
 * thread until a button is pressed. It then records the answer as an analytics event and writes a
 * marker file so the dialog is not offered again. setup must be called for the hook to be
 * registered. The marker file and a locale list from resources decide whether the dialog appears
 * at all.
 */
package de.brilaro.cewe.applib_book;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.service.projects.UtilServiceProjects;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import std.Callable;

public class applib_book {

	/**
	 * Name of the empty marker file in the app's files directory; its presence alone means the
	 * dialog was already answered.
	 */
	public static final String mcfPushDialogFile = "mcf_push_dialog_shown.cw";

	/**
	 * Checks whether the push dialog has been successfully shown and whether the user is located in one
	 * of the showUserDialogOnPushLocales countries.
	 */
	protected static boolean showUserDialogOnPush(Context context) throws InterruptedException {
		boolean shown = new File(context.getFilesDir(), mcfPushDialogFile).exists();
		if (shown) return false;

		String[] locales = context.getResources().getStringArray(R.array.showUserDialogOnPushLocales);

		// An empty locale list means no country restriction, so the dialog is offered everywhere.
		if (locales.length == 0) return true;

		Locale userLocale = AbsApplicationCewe.getCeweResources(context).getLocale();
		// The country code is lower-cased, e.g. "DE" becomes "de", so the resource list must hold
		// lower-case codes.
		String countryCode = userLocale.getCountry().toLowerCase();
		return Arrays.contains(locales, countryCode);
	}

	/*
	 * An implementation of the prePhotobookUpload runnable that checks conditions in which it is allowed
	 * to display the dialog and then does that. Only shown once.
	 */
	protected static void prePhotobookUpload(Context context, String projectId) throws InterruptedException {
		boolean mcfExportEnabled = AbsApplicationCewe.getInstance(context).getCEWEModuleManager()
			.getModule(CWMConfiguration.class).getPhotoworldConfiguration().isPPM2MCFExportEnabled();

		AbsAnalyticsCewe analytics = AbsApplicationCewe.getInstance(context).getCEWEModuleManager()
			.getModule(CWMAnalytics.class).getAnalytics();

		// Falls back to an empty string when the project metadata has no type.
		String projectType = UtilProject.getProjectMetaData(context, projectId).get(DTProjectType.class, "");

		// The && chain short-circuits, so the marker file and locale checks run only when export
		// is enabled.
		boolean shouldShow = mcfExportEnabled &&
			showUserDialogOnPush(context) &&
			CWWorkspace.PhotoworldProjectType.PHOTOBOOK.equals(CWWorkspace.PhotoworldProjectType.fromId(projectType));

		if (!shouldShow) {
			return;
		}

		// The calling thread blocks on this until a button sets the value; because the dialog is
		// not cancelable, a button press or an interruption ends the wait.
		ConditionalBoolean wait = new ConditionalBoolean();
		AtomicReference<Dialog> dialogRef =new AtomicReference<>();
		main.run(() -> {
			DialogBuilderMessage builder = Dlg.buildMessage(context)
				.setMessage(de.brilaro.cewe.applib.book.R.string.online_projects_hps_promotion);

			// Buttons are added through a list so that their order can be shuffled before the
			// builder receives them.
			List<Callable<Void>> builderCalls = new ArrayList<>();

			builderCalls.add(() -> {
				builder.addButton(de.brilaro.cewe.applib.book.R.string.online_projects_hps_promotion_yes, dialog -> {
					wait.set(true);
					dialog.dismiss();
				});
				return null;
			});

			builderCalls.add(() -> {
				builder.addButton(de.brilaro.cewe.applib.book.R.string.online_projects_hps_promotion_no, dialog -> {
					wait.set(false);
					dialog.dismiss();
				});
				return null;
			});

			// Randomize the order of the 'yes' and 'no' buttons
			Collections.shuffle(builderCalls);
			for (Callable<Void> c : builderCalls) {
				c.call();
			}

			// The shown dialog is kept so that an interrupted wait can dismiss it from this
			// thread.
			dialogRef.set(builder.setCancelable(false).create().show());
		});

		try {
			boolean additional = wait.get();
			if (additional) {
				analytics.eventProject(ProjectAction.UPLOAD_HPS_ADDITIONAL);
			} else {
				analytics.eventProject(ProjectAction.UPLOAD_MPS_ONLY);
			}
		} catch (InterruptedException e) {
			// The reference can still be empty if the interruption arrives before the main thread
			// has shown the dialog.
			if(dialogRef.get()!=null) {
				dialogRef.get().dismiss();
			}
			//rethrow exception, so that cancellation is chained through
			throw e;
		}

		// The marker is written only after an answer, so an interrupted wait offers the dialog
		// again next time; a failed write is only logged, with the same effect.
		File markerFile = new File(context.getFilesDir(), mcfPushDialogFile);
		if (!markerFile.exists()) {
			try {
				markerFile.createNewFile();
			} catch (IOException e) {
				LoggerFactory.getLogger(applib_book.class).error("Could not create push-marker file!", e);
			}
		}
	}

	//sets the PrePushRunnable in applib
	public static void setup(){

	    //set Runnable prePhotobookUpload
        UtilServiceProjects.setPrePushRunnnable(applib_book::prePhotobookUpload);

    }

}
