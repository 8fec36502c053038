/*
 * Shows one remotely stored project in the workspace list: it takes the remote id from the model's
 * DTO, adds download and delete entries to the popup menu, and loads the preview image on a
 * background task. Each populateView call starts a new preview load. mLoadTask, guarded by this
 * object's monitor, marks the newest load, so only that load may update the image on the main
 * thread. onClickDownload may ask for confirmation before pulling over a mobile connection.
 * loadPreview fetches the remote project and decodes its preview, turning error results into
 * exceptions.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ProcessingException;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.DTId;

public class ViewProjectRemote extends ViewProject {
	/**
	 * Starts as a settable task so the first interrupt in loadTeaserImageWithoutCache has a
	 * target. Each new load replaces it, and the done handler compares against it by identity.
	 */
	Task<Bitmap> mLoadTask = Task.SettableTask.create();

	public ViewProjectRemote(Context context, AbsAnalyticsCewe analytics, ServiceProjects serviceProjects,
	                         AdapterPageWorkspace.MobileWarningInfoProvider view, ProjectsDataSet mProjectsDataSet) {
		super(context, analytics, serviceProjects, view, mProjectsDataSet);
	}

	@Override
	protected void populateView() {
		super.populateView();
		// The reload runs after super has populated the model, so the remote id is read from the
		// current DTO.
		loadTeaserImageWithoutCache(getRemoteProjectId());
	}

	@Override
	protected void populateView(String projectId) {
		super.populateView(projectId);
		loadTeaserImageWithoutCache(getRemoteProjectId());
	}


	/**
	 * Returns null when there is no model or no DTO. Otherwise it takes segment 0 of the DTO's
	 * DTId, going through assertOk, so the id lookup must succeed here.
	 */
	protected String getRemoteProjectId() {
		if (getModel() == null) {
			return null;
		}
		if (getModel().getDTO() == null) {
			return null;
		}
		return getModel().getDTO().get(DTId.class).assertOk().get().getSegment(0);
	}

	@Override
	protected String getPrimaryProjectId() {
		return getRemoteProjectId();
	}

	@Override
	protected List<String> getProjectIds() {
		// Always holds exactly two entries, local id first and remote id second; the remote one
		// may be null.
		List<String> list = new ArrayList<>(2);
		list.add(getProjectId());
		list.add(getRemoteProjectId());
		return list;
	}

	@Override
	protected void onOpenMenu(PopupMenu menu) {
		super.onOpenMenu(menu);


		// The download entry is added only when the cloud source last reported online; an absent
		// state counts as offline. The get() on the lookup requires that source to be registered.
		Optional<Boolean> onlineLastKnown = SM.get().getSourceBySourceId("SourceCWCloud").get().isOnlineLastKnown();
		if (onlineLastKnown.isPresent() && onlineLastKnown.get()) {
			MenuItem downloadMenuItem = menu.getMenu().add(R.string.online_projects_download);
			downloadMenuItem.setOnMenuItemClickListener(item -> {
				onClickDownload(getContext(), getMobileWarnerInfoProvider(), getServiceProjects(), getAnalytics(), getPrimaryProjectId());
				return true;
			});
		}

		// Delete is added in every case, after the entries from super and any download entry.
		MenuItem removeMenuItem = menu.getMenu().add(R.string.editor_contextmenu_delete);
		removeMenuItem.setOnMenuItemClickListener(item -> {
			onDelete(true);
			return true;
		});
	}

	/**
	 * Over a mobile connection with the warning still pending, a non-cancelable dialog asks first.
	 * Confirming turns the warning off for later calls and pulls the project; cancel only
	 * dismisses, with no pull. In every other case the pull starts at once.
	 */
	public static void onClickDownload(Context context, AdapterPageWorkspace.MobileWarningInfoProvider view, ServiceProjects serviceProjects, final AbsAnalyticsCewe analytics, String projectId) {
		if (UtilsAndroid.isConnectedMobile(context) && view.warnerNeedsToBeShown()) {
			String message = context.getString(R.string.dlg_use_mobile_data_connection);
			Dlg.buildMessage(context)
					.setTitle(R.string.message_title_hint)
					.setMessage(message)
					.addButton(R.string.dialog_result_btn, dialog -> {
						dialog.dismiss();
						view.setWarnerNeedsToBeShown(false);
						serviceProjects.pull(projectId, analytics);
					})
					.addButtonCancel(dialog -> {
						dialog.dismiss();
					})
					.setCancelable(false)
					.create()
					.show();
		} else {
			serviceProjects.pull(projectId, analytics);
		}
	}


	private void loadTeaserImageWithoutCache(final String projecId) {
		// Written by the background loader and read by the main-thread handler after completion,
		// to choose the scale type.
		final AtomicBoolean fitInside = new AtomicBoolean();
		// Interrupting the old task and publishing the new one happen under the same lock the done
		// handler checks, so a finishing stale load can never see itself as current.
		synchronized (this) {
			mLoadTask.interrupt();
			final Task<Bitmap> task = Task.create(Exec.inBackground(), () -> {
				try {
					return Result.ok(ViewProjectDetails.loadProjectPreviewOrError(
							getContext(),
							getModelDTO(),
							getServiceProjects(),
							mImagePreviewSize,
							mImagePreviewSize,
							getImageMissingRes(),
							fitInside));
				} catch (InterruptedException e) {
					// An interrupted load becomes an error result, which the done handler ignores
					// once the load has been replaced.
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
				}
			});


			mLoadTask = task;
			task.whenDone(Exec.inMain(), (bm) -> {
				synchronized (this) {
					// A load replaced by a newer one returns its result untouched and leaves the
					// image alone.
					if (mLoadTask != task) {
						return bm;
					}
				}
				if (bm.isOk()) {
					if(fitInside.get()) {
						getImagePreview().setScaleTypeFitInside();
					} else {
						getImagePreview().setScaleTypeNone();
					}
					getImagePreview().setImage(bm.get());
				} else {
					// A failed or interrupted current load clears the preview.
					getImagePreview().setImage((Bitmap) null);
				}
				return bm;
			});
		}
	}

	/**
	 * Throws ErrException when the remote project or its preview cannot be obtained. The interrupt
	 * check between the fetch and the decode stops a cancelled load before decoding.
	 */
	public static IBitmap loadPreview(ServiceProjects serviceProjects, String projectId) throws Err.ErrException, InterruptedException {
		Result<CMPProject, DSErr> result = serviceProjects.getRemoteProject(projectId);
		if (result.hasErr()) {
			throw result.getErr().asException();
		}

		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
		try {
			Result<Result<IBitmap, DecErr>, ? extends Err> r = serviceProjects.getCMP()
					.getPreview(result.get(), inputStream -> Result.ok(UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), inputStream)));

			if (r.hasErr()) {
				throw r.getErr().asException();
			}
			return r.get().get();
		} catch (ProcessingException e) {
			// ProcessingException is rethrown unchecked, so callers see it only as a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

}
