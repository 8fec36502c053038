/*
 * Creates a new project of a given class in the workspace and opens it in a target UI state.
 * goToEditor runs creation, the caller's initializer and an analytics event in a background task
 * shown in a non-cancelable progress dialog. Then, on the main thread, it either switches to the
 * target state with the new project or shows an error dialog. getProjectName builds the default
 * project name from the current date in the device's date format.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.util;

import android.content.Context;
import android.text.format.DateFormat;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.Date;

import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DSErr;

public class UtilProject {

	public static String getProjectName(Context context) {
		return context.getString(R.string.sc_created_at, DateFormat.getDateFormat(context).format(new Date()));
	}

	public static <Prj extends CWProject> void goToEditor(
			final Class<Prj> project,
			final Context context,
			final String targetUis,
			final ProjectInitializer<Prj> initializer) {
		UIController uicontroller = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(context);
		Task<None> task = TaskWithProgress.<CWProject, Float>create(Exec.inBackground(), Float.class, taskContext -> {
			CWWorkspace workspace = uicontroller.getCEWE().getModule(CWMWorkspace.class).getWorkspace();
			CWResourcesFactory resourcesFactory = uicontroller.getCEWE().getModule(CWMResources.class).getFactory();
			String name = UtilProject.getProjectName(context);
			final long start = System.currentTimeMillis();
			// A creation failure is passed on unchanged as the task's error. An exception from the
			// initializer or the analytics call becomes an error result via DSErr.auto.
			Result<Prj, DSErr> prj = workspace.create(project, name, DTProjectStatus.ProjectStatus.Normal);
			Log.d(project, "!Creating project took " + (System.currentTimeMillis() - start));

			if (prj.isOk()) {

				CWProject dbproject = prj.get();
				try {


					final long start2 = System.currentTimeMillis();
					// The initializer runs on the background thread and may throw. It receives the
					// same project object that is later handed to the UI switch.
					initializer.initProject(prj.get(), name);
					Log.d(project, "!Initializing project took " + (System.currentTimeMillis() - start2));

					uicontroller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(resourcesFactory, prj.get());
					return Result.ok(dbproject);
				} catch (Exception e) {
					e.printStackTrace();
					return Result.err(DSErr.auto(e));
				}
			} else {
				return Result.err(prj.getErr());
			}
		})
				.withProgress(Exec.inMain(), (taskContext, progress) -> {
					// Progress values are only printed.
					Lang.println("{} ", progress);
				})
				.whenDone(Exec.inMain(), res -> {

					// On success the UI switches forward to targetUis with the created project.
					// Otherwise the error is shown in a dialog whose dismiss listener does
					// nothing.
					if (res.isOk()) {
						ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, uicontroller, targetUis, res.get(), true);
					} else {
						DefaultFutureManager.showExceptionDialog(context, res.getErr(), null, null, new Dialog.ListenerOnDismiss() {
							@Override
							public void onDismiss(Dialog dialog, boolean wasCancelled) {
								// nothing
							}
						});
					}
					return Result.none();
				});
		// Because the dialog cannot be cancelled, the user waits until creation and initialization
		// finish.
		Dlg.showTask(context, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
	}

	/**
	 * A callback that fills a freshly created project; title is the name produced by
	 * getProjectName.
	 */
	public interface ProjectInitializer<Prj extends CWProject> {
		void initProject(Prj project, String title) throws Exception;
	}

}
