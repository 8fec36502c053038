/*
 * Shows workspace projects in a vertical list: a tap opens a full-screen details dialog, and a
 * long press while the workspace's action mode is active starts multi-selection for batch
 * deletion. While multi-selection is on, taps no longer open details, and each selection change
 * updates the action-bar count. Action mode ends when the last item is deselected. clearSelection
 * undoes everything multi-selection set up: action-bar listeners, handler state and the adapter's
 * view-model mode. Deletion turns the selected values into project ids, asks for confirmation and
 * deletes the projects in the background behind a progress dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.core.lang.RefObject;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class ProjectScrollView extends MVW_ScrollListVert implements ProjectScrollViewFactory.AbsProjectScrollView {

	/**
	 * Its action-bar configurator drives the action mode that multi-selection depends on, and it
	 * also supplies the context and the analytics module.
	 */
	private final UIController mController;
	private final ViewWorkspace mViewWorkspace;
	private final ServiceProjects mServiceProjects;

	/**
	 * Picks which details view openProjectDetails builds; getViewKind derives it from the
	 * project's health status and last recorded failure.
	 */
	private enum ProjectViewKind {
		NORMAL,
		RETRY,
		BROKEN
	}

	public ProjectScrollView(UIController controller, ViewWorkspace viewWorkspace, ServiceProjects serviceProjects) {
		super(controller.getContext());
		mController = controller;
		mViewWorkspace = viewWorkspace;
		mServiceProjects = serviceProjects;

		getModview().setNumberOfViewsToKeepInRecycler(100);

		setChildrenClickable(true);
		// Outside multi-selection a tap opens details; during it, taps go to the multi-select
		// handler, whose click mode deselects.
		getClickedHandler().registerListner((view, position) -> {
			if (!isChildrenMultiSelectableEnabled()) {
				openProjectDetails(view, position);
			}
		});

		setChildrenLongPressable(true);
		// Both checks keep a second long press from entering multi-selection again and registering
		// a duplicate selection listener.
		getLongPressedHandler().registerListner((view, position) -> {
			if (mViewWorkspace.isActionModeActive() && !isChildrenMultiSelectableEnabled()) {
				enterMultiSelection(view);
			}
		});
	}

	/**
	 * The destroy listener registered in enterMultiSelection runs clearSelection when action mode
	 * ends.
	 */
	private void exitMultiSelection() {
		mController.getActionbarConfigurator().finishActionMode();
	}

	/**
	 * Implements the logic for project deletion via the context menu in the action bar.
	 */
	private void enterMultiSelection(View view) {
		/* start action mode */
		/* update view with selected item */
		post(() -> getAdapter().setProjectViewModelMode(ViewModel.ViewModelMode.MULTISELECT));

		// The long-pressed item, looked up by its view id, becomes the first selection.
		setChildrenMultiSelectable(true);
		MCSHMultiSelected handler = getMultiSelectedHandler();
		handler.selectByItemId(view.getId());
		handler.setClickMode(MCSHMultiSelected.ClickMode.DESELECT);

		// Registered again on each entry into multi-selection; clearSelection removes it with
		// clearListener.
		handler.registerListner(new MCSHMultiSelected.MCSHSelectedListener() {
			@Override
			public void onSelectionChanged(View selectedView, int position, boolean selected) {
				// Once action mode is gone, changes must not rewrite the title or finish action
				// mode a second time.
				if (!mViewWorkspace.isActionModeActive()) {
					return;
				}
				/* End the action-mode when last project is deselected. */
				if (handler.getSelectedItems().isEmpty()) {
					exitMultiSelection();
					return;
				}

				// The count picks the plural form and is also formatted into it; for example,
				// three selected items use the form for 3 and show 3.
				mController.getActionbarConfigurator()
						.setTitleActionMode(getResources()
								.getQuantityString(R.plurals.pm_msg_selected, handler.getSelectedItems().size(), handler.getSelectedItems().size()));
				mController.getActionbarConfigurator().apply();

			}

			@Override
			public void onClickedSelected(View view, int offset) {
			}
		});
		// The workspace menu, delete action and create/destroy listeners are all configured first,
		// and the final apply makes them take effect together.
		mController.getActionbarConfigurator().setActionMode(R.menu.workspace);
		mController.getActionbarConfigurator()
				.setTitleActionMode(getContext().getResources()
						.getQuantityString(R.plurals.pm_msg_selected,
								handler.getSelectedItems().size(), handler.getSelectedItems().size()));
		mController.getActionbarConfigurator().addAction(R.id.action_delete, actionModeWrapper -> {
			deleteSelectedProjects();
		});
		// Whenever action mode is destroyed, selection and adapter mode are reset through
		// clearSelection.
		mController.getActionbarConfigurator().setListenerOnDestroyActionMode(actionModeWrapper1 -> {
			clearSelection();
		});
		// On creation the title is computed again from the handler and the delete item is made
		// visible.
		mController.getActionbarConfigurator().setListenerOnCreateActionMode((actionModeWrapper, menu) -> {
			/* refresh title for action mode */
			actionModeWrapper.setTitle(getContext().getResources()
					.getQuantityString(R.plurals.pm_msg_selected, getMultiSelectedHandler().getSelectedItems()
							.size(), getMultiSelectedHandler().getSelectedItems().size()));
			menu.findItem(R.id.action_delete).setVisible(true);
		});
		mController.getActionbarConfigurator().apply();

	}

	private void openProjectDetails(View view, final int position) {
		// Ends any running selection and action mode before the dialog opens.
		clearSelection();

		/* Get the project from the adapter. */
		final DTO dto = getAdapter().getItem(position).getDTO();

		/* Create a view for the project details. */
		if (view instanceof ViewProject) {
			// Holds the dialog built below so that parentCloseView in each content view can
			// dismiss it; it is set before show, so closing works once the dialog is visible.
			final RefObject<Dialog> rDialog = new RefObject<>();
			final ViewProjectDetails contentView;
			// Damaged projects get the damaged view, projects with a recorded failure get the
			// error view, and all others get the normal view.
			switch (getViewKind(dto)) {
				case NORMAL:
					contentView = new ViewProjectDetails(mController, mServiceProjects, mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics(),
							((ViewProject) view).getMobileWarnerInfoProvider()) {
						@Override
						public void parentCloseView() {
							rDialog.get().dismiss();
						}
					};
					break;
				case RETRY:

					contentView = new ViewProjectDetailsError(mController, mServiceProjects, mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics(),
							((ViewProject) view).getMobileWarnerInfoProvider()) {
						@Override
						public void parentCloseView() {
							rDialog.get().dismiss();
						}
					};
					break;
				case BROKEN:

					contentView = new ViewProjectDetailsDamaged(mController, mServiceProjects, mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics(),
							((ViewProject) view).getMobileWarnerInfoProvider()) {
						@Override
						public void parentCloseView() {
							rDialog.get().dismiss();
						}
					};
					break;
				default:
					// Not reachable, since every enum value has its own case.
					throw new Panic();
			}
			contentView.setProject(dto);

			/* Show view in a new dialog. */
			String title = getContext().getResources().getString(R.string.project_details);
			rDialog.set(UtilDialog.createFullscreen(mController, contentView, title).setCancelButtonVisible(true).setBackButtonListener(dialog -> {

			}).create());
			rDialog.get().show();
		}
	}

	@Override
	public AdapterProjects getAdapter() {
		return (AdapterProjects) super.getAdapter();
	}

	@Override
	public void clearSelection() {
		// The create and destroy listeners are removed before action mode is finished, so the
		// destroy listener cannot call clearSelection again from inside itself.
		mController.getActionbarConfigurator().setListenerOnCreateActionMode(null);
		mController.getActionbarConfigurator().setListenerOnDestroyActionMode(null);
		mController.getActionbarConfigurator().finishActionMode();
		if (getPressedView() != null) {
			getPressedView().setPressed(false);
		}
		if (getMultiSelectedHandler() != null) {
			getMultiSelectedHandler().clearAllStates();
			getMultiSelectedHandler().clearListener();
		}
		setChildrenMultiSelectable(false);
		getAdapter().setProjectViewModelMode(ViewModel.ViewModelMode.NORMAL);

		// Restores the workspace's own action bar if the workspace still reports action mode as
		// active.
		if (mViewWorkspace.isActionModeActive()) {
			mViewWorkspace.setupActionBar();
		}
	}

	private void deleteSelectedProjects() {
		if (getMultiSelectedHandler() == null) {
			LoggerFactory.getLogger(getClass()).error("MultiselectHandler is null in Workspace! How can this happen?");
			return;
		}
		// These values come from the selection handler; they are resolved to project ids here,
		// before the selection is cleared and before the background task runs.
		final List<Integer> selectedItems = getMultiSelectedHandler().getSelectedItems();
		final List<String> projectIds = new ArrayList<>();
		// Each selected value may be a position or an item id; findProjectIdByAnyId resolves
		// either one and panics when neither matches.
		for (int i : selectedItems) {
			projectIds.add(findProjectIdByAnyId(i));
		}
		// Pluralised by count, e.g. two selected projects use the plural form for 2.
		final String reallyDelete = getContext().getResources()
				.getQuantityString(R.plurals.pm_msg_reallydelete_multi, selectedItems.size(), selectedItems.size());
		DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(reallyDelete), dialog -> {
			/* Negative button -> Dismiss dialog. */
			dialog.dismiss();
		}, dialog -> {


			//async start deletion
			dialog.dismiss();
			// Deletes the projects one after another on a background executor and publishes the
			// fraction done; with 4 ids, progress reports 0, 0.25, 0.5, 0.75 and 1.0.
			final var progress = TaskWithProgress.create(Exec.inBackground(), Float.class, taskContext -> {
				int progr = 0;
				taskContext.publishProgress((float) 0);
				for (String projectId : projectIds) {
					mServiceProjects.delete(projectId, false);
					taskContext.publishProgress(++progr / (float) projectIds.size());
				}
				return Result.none();
			});
			// The progress dialog is not cancelable, so the user cannot stop the loop partway.
			Dlg.showTaskWithProgress(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, progress);
		});
		// Runs right after the confirmation dialog is shown, not after the answer; the yes-handler
		// deletes the projectIds captured above.
		clearSelection();
	}

	private ProjectViewKind getViewKind(DTO dto) {
		// A missing status comes back as the null default and falls through to the failure check.
		DTProjectHealthStatus.ProjectHealthStatus status = dto.get(DTProjectHealthStatus.class, null);

		// Health status is checked first, so a damaged project counts as BROKEN even if it also
		// has a recorded failure.
		if (status == DTProjectHealthStatus.ProjectHealthStatus.DAMAGED) {
			return ProjectViewKind.BROKEN;
		}

		// Failures are stored under the primary id derived from the project's DTId.
		String projectId = WorkspaceProjectId.getPrimaryId(dto.get(DTId.class).get());
		if (mServiceProjects.getLastFailure(projectId).isPresent()) {
			return ProjectViewKind.RETRY;
		}

		return ProjectViewKind.NORMAL;
	}

	/**
	 * An id within the adapter's bounds is read as a position; otherwise the items are scanned for
	 * a matching item id. With 10 items, id 3 reads position 3, and id 42 scans for item id 42.
	 */
	private String findProjectIdByAnyId(long id) {
		/* items of view type 1 carry the project id in the first segment */
		if (id >= 0 && id < getAdapter().getCount()) {
			if (getAdapter().getItemViewType((int) id) == 1) {
				return getAdapter().getItem((int) id).getDTO().get(DTId.class).assertOk().get().getSegment(0);
			} else {
				return getAdapter().getItem((int) id).getDTO().get(DTId.class).assertOk().get().getLastSegment();
			}
		} else {
			// Here the same view-type rule decides between the first and the last id segment.
			for (int i = 0; i < getAdapter().getCount(); i++) {
				if (getAdapter().getItemId(i) == id) {
					if (getAdapter().getItemViewType(i) == 1) {
						return getAdapter().getItem(i).getDTO().get(DTId.class).assertOk().get().getSegment(0);
					} else {
						return getAdapter().getItem(i).getDTO().get(DTId.class).assertOk().get().getLastSegment();
					}
				}
			}
		}
		// Reached when the id is neither a valid position nor any item's id.
		throw new Panic("cannot find id " + id);
	}

	@Override
	protected boolean shouldStartDrag(MotionEvent e) {
		return false;
	}

}
