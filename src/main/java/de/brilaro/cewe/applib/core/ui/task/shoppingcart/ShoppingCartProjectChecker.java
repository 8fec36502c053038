/*
 * Checks every project in the current cart before checkout and decides whether checkout may go on.
 * Orders that ProjectCheckLog already reports as still OK are skipped. For each remaining order,
 * the project is loaded, its requirements are downloaded and it is checked, and only critical
 * issues decide the result. If all critical issues are access-denied errors, their data sources
 * are fetched again before the project fails. On the first failing project the issues are shown
 * and the walk stops, and subclasses supply the storage and the project-opening step used from
 * that dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.android.sourcemanager.ErrHandlerSettings;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.UtilIssue;
import de.brilaro.cewe.applib.core.ui.views.future.ComponentFutureManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.check.issues.base.AccessIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.UtilDSError;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.util.List;
import java.util.Map;

import std.annotations.NotInMain;
import std.datasource.abstractions.dao.Id;

public abstract class ShoppingCartProjectChecker {

	private UIController mController;
	private CWWorkspace mWorkspace;

	public ShoppingCartProjectChecker(UIController ctrl, CWWorkspace workspace) {
		mController = ctrl;
		mWorkspace = workspace;


	}

	/**
	 * Blocks and must run off the main thread. Returns true only if no order fails, and the
	 * progress callback is handed on to each project check.
	 */
	@NotInMain
	protected boolean checkProjects(ProgressCallback<Float> cb) throws InterruptedException {
		// project check here!
		List<Order> orders = getOrders();

		for (Order order : orders) {
			if (ProjectCheckLog.getInstance().isStillOk(order.getContentId())) {
				continue;
			}
			final String wsId = order.getContentId();
			// load(...).get() waits until the project is loaded.
			final CWProject project = (CWProject) mController.getWorkspace().load(wsId).get();

			try {
				// Any Throwable that escapes the requirement download is logged and ends the whole
				// check with false, and the project is not recorded as OK or not OK.
				UtilDSError.handleErrors(mController.getActivity(), true, new Interrupt.ExceptionalRunnable<Throwable>() {
					@Override
					public void run() throws InterruptedException, Throwable {
						ProjectSpecifics.downloadRequirements(mController, project);
					}
				});
			} catch (Throwable throwable) {
				Log.e(getClass(), throwable);

				return false;
			}

			List<Issue> result = project.check(cb, null);

			// Only critical issues decide the outcome, but the full result list is still what the
			// issue dialog shows.
			List<Issue> used = Collections.filter(result, UtilIssue::isCriticalIssue);
			boolean allDenied = Collections.all(used, UtilIssue::isIssueAccessDeniedError);

			// Short-circuiting matters: tryFixAccessDeniedIssues runs only when every critical
			// issue is access-denied, because it casts each one to AccessIssue. Example: one
			// denied issue that re-fetches cleanly marks the project OK, but a denied issue next
			// to any other critical issue fails at once.
			if (!used.isEmpty() && (!allDenied || !tryFixAccessDeniedIssues(used))) {
				ProjectCheckLog.getInstance().setNotOk(project.getId());

				ProjectSpecifics.showProjectIssues(mController, project, result, (lst) -> {
					// The dialog callback stores its list under "showIssues" before opening the
					// project by its workspace id.
					getTransientStorage().put("showIssues", lst);
					openWorkspaceProject(mWorkspace, wsId);
				}, null, null);
				return false;
			} else {
				ProjectCheckLog.getInstance().setOk(project.getId());
			}
		}
		// if we are still here, all projects are ok:
		return true;
	}

	/**
	 * Expects only access-denied issues. Each data source is ensured again with alternative-path
	 * search and the DTO cache turned off, waiting for each in turn. The first error returns
	 * false, and an empty list returns true.
	 */
	private boolean tryFixAccessDeniedIssues(List<Issue> used) {
		for (Issue issue : used) {
			AccessIssue accessIssue = (AccessIssue) issue;
			Id ds = accessIssue.getDataSourceId();
			ErrHandlerSettings settings = new ErrHandlerSettings();
			settings.disableSearchForAlternativePath();
			settings.disableDTOCache();
			if (SM.ensureDTO(mController, ds, settings).await().hasErr()) {
				return false;
			}
		}
		return true;
	}

	private List<Order> getOrders() {
		// Wraps the cart manager's current cart so its orders can be listed.
		Cart cart = new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart());
		return cart.getOrders();
	}

	/**
	 * Builds a new ComponentFutureManager on every call.
	 */
	public FutureManager getFutureManager() {
		return new ComponentFutureManager(mController);
	}

	protected abstract Map<String, Object> getTransientStorage();

	protected abstract void onFailure();

	protected abstract void updateView();

	protected abstract void openWorkspaceProject(CWWorkspace workspace, String wsId);
}
