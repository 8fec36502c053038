/*
 * Base class for the app's screen states: each subclass is a UI state run by a UIController, and
 * this class supplies shared navigation, project opening and side-menu construction. Most
 * navigation entry points first consult a reference-counted lock (setStateSwitchAllowed /
 * isStateSwitchAllowed), so a subclass can block switching while its own work runs. Opening a
 * workspace project loads it behind a waiting dialog, migrates it, checks its articles and only
 * then asks the controller to switch forward; failures are reported through dialogs posted to the
 * main thread. The side menu is assembled from resource flags and configuration into a
 * ViewSideMenuModern. Views added to the state are tracked so that measure and layout calls reach
 * them.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.UIStates.UIDirection;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.views.ViewMenuItemIconText.MenuItemIconText;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.appsettings.UIS_AppSettings;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ThreadObserver2;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoQueryActivity;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.views.ViewSideMenuModern;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.applib.core.utils.googlePhotosMigration.GooglePhotosMigrationUI;
import de.brilaro.cewe.applib.core.utils.push.TradingPartnerPushConfig;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTPicasaUrisMigrated;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.ClientStrategyException;
import de.brilaro.cewe.xtci.model.ClientStrategyExceptions;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.jkvc.mem.MemSessionProviderBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * UICtrl is the controller type returned by getController. Activity is the type getActivity casts
 * to, and that cast is unchecked.
 */
public abstract class AbsUIS<UICtrl extends UIController<?>, Activity extends WDYActivity> extends
		AbsUserInterfaceState<UICtrl> {

	private static final boolean OPTION_PROJECTS_ALWAYS_ENABLED = true;
	/**
	 * Created with getClass(), so log output carries the concrete subclass name rather than
	 * AbsUIS.
	 */
	private Logger mLogger = LoggerFactory.getLogger(getClass());
	/**
	 * Lock counter: 0 means switching is allowed, and each disallow subtracts one. Switching stays
	 * allowed only while the value is at least 0.
	 */
	private final AtomicInteger mStateSwitchAllowed = new AtomicInteger(0);
	/**
	 * Holds only views accepted through the addView overrides below; onMeasure and onLayout
	 * forward to exactly these.
	 */
	private List<View> mViews = new ArrayList<>(1);

	/**
	 * Creates a new Instance of this class.
	 * 
	 * @throws SwitchingException
	 */
	public AbsUIS(final UICtrl uiController, final String name, View... additionalViews)
			throws SwitchingException {
		super(uiController, name, additionalViews);
		// Observation starts here and again in activityOnResume, and it is stopped in
		// activityOnPause.
		ThreadObserver2.getInstance().startObserving(getController());
	}

	public UIController.CWActionbarConfigurator getActionbarConfigurator() {
		// Throws ClassCastException if the controller supplies a configurator of another type.
		return (UIController.CWActionbarConfigurator) getController().getActionbarConfigurator();
	}

	@Override
	public int getScreenOrientation() {
		return getController().getScreenOrientationDefault();
	}

	public Context getContext() {
		return mContext;
	}

	public UICtrl getController() {
		return mController;
	}

	public Map<String, Object> getTransientStorage() {
		return MemSessionProviderBuilder.getMap("transient");
	}

	protected int getAppNameResource() {
		return AbsApplicationCewe.getInstance(getContext()).getAppNameResource();
	}

	public TypedMap getCEWEConfiguration() {
		return getCEWE().getModule(CWMConfiguration.class).getConfiguration();
	}

	@Deprecated // use getController().getCEWE()
	public CWModuleManager getCEWE() {
		return getController().getCEWE();
	}

	public Logger getLogger() {
		return mLogger;
	}

	@SuppressWarnings("unchecked")
	public Activity getActivity() {
		// Because Activity is a type variable, this cast is unchecked; a mismatch surfaces as
		// ClassCastException where the caller uses the result as a concrete type.
		return (Activity) getController().getActivity();
	}

	/**
	 * Opens the given project of the workspace. This will only work if this is not
	 * AbsUIS_Editor!
	 */
	public void openWorkspaceProject(final CWWorkspace workspace, final String projectId) {
		openWorkspaceProject(workspace, projectId, null);
	}

	/**
	 * Opens the given project of the workspace. This will only work if this is not
	 * AbsUIS_Editor!
	 * 
	 * @noinspection ThrowableNotThrown
	 * 
	 * @param runnable
	 *            is ran after a short moment to hide the loading screen
	 */
	@NotInMain
	public boolean openWorkspaceProject(final CWWorkspace workspace, final String projectId, final Runnable runnable) {
		// Editor states refuse to open another project, and report that with false.
		if (this instanceof AbsUIS_Editor) {
			// illegal state
			return false;
		}

		if (!isStateSwitchAllowed()) {
			return false;
		}

		// Loading only proceeds when the workspace service says the project may be modified;
		// otherwise the message branch below runs.
		if (getCEWE().getModule(AbsCWMWorkspace.class).getServiceWorkspace().isSafeToModify(projectId)) {

			final AbsUIS absUIS = this;
			WaitingDialog.forRunnable(getContext(), true, null, new Runnable() {
				@Override
				public void run() {
					// Records whether the controller accepted the switch, so the finally block
					// knows whether to wait for the navigation to land.
					final AtomicBoolean switched = new AtomicBoolean();
					final Result<? extends CWProject, DSErr> result;
					result = workspace.load(projectId);

					try {
						// migrate picasa
						final DataSource dws = workspace.getIndex().get();
						final DTO prj = DS.get(dws, Id.create(dws.getId(), projectId)).get();
						if (prj.get(DTPicasaUrisMigrated.class, 0l) == 0) {
							// need to migrate
							GooglePhotosMigrationUI.migrate(getActivity(), result.get());
						}

						// Requirement downloads run only for a successfully loaded project whose
						// model is a ProjectDocument.
						if (result.isOk() && result.get().getModel().isPresent()
								&& result.get().getModel().get() instanceof ProjectDocument) {
							ProjectSpecifics.downloadRequirements(getController(), result.get());
						}

						migrateArticleIdIfNeeded(result);

						final boolean error;
						// A failed availability check has already queued its own dialog, so here
						// it only suppresses the switch.
						error = !isArticleAvailable(getController(), result.get());

						if (!error) {
							switched.set(getController().switchToUIState(UIStates.UIDirection.Forward, result.get()));
						}
					} catch (InterruptedException e) {
						// no mod
					} catch (Throwable t) {
						// can occur while load is not finished:
						if (Interrupt.traceContainsInterrupt(t)) {
							// expected
							return;
						}
						try {
							// Handlers passed to Lang.matchTrace: the unmatched handler shows the
							// generic error dialog with an internet-error callback. Unsupported
							// protocol version and ResourceLocked get dedicated dialogs.
							// Interrupted, ignored and cancelled errors show nothing.
							main.ran(() -> Lang.matchTrace(t, Lang.unmatched(error -> {
								Dlg.fixShowError(getContext(), t, Optional.some(new DefaultSourceNameProvider()),
										Optional.some(new CWInternetErrorCallback(getController())));
								return Result.none();
							}), Lang.is(DSErr.class, DSErr.DSErrType.UnsupportedProtocolVersion, err -> {
								// The dialog offers two buttons: one opens the app store, the
								// other closes the dialog.
								LoggerFactory.getLogger(AbsUIS.this.getClass()).warn("failed to open ", err);
								Dlg.buildMessage(getContext())
										.setMessage(TextRes.from(R.string.online_projects_unsupported_version))
										.addButton(R.string.updater_btn_to_store,
												dialog -> Compat.openAppStore((AbsActivityCewe) getActivity()))
										.addButtonClose(Dialog::dismiss).create().show();
								return Result.none();
							}), Lang.is(DSErr.class, DSErr.DSErrType.ResourceLocked, err -> {
								// A locked repository is logged at error level and shown with the
								// shared locked-repository dialog.
								LoggerFactory.getLogger(DefaultFutureManager.class).error("ResourceLocked!", t);
								return DefaultFutureManager.getDialogForLockedRepository(mContext, t, null, null, null)
										.show();
							}), Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, err -> Result.none()),
									Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Ignored, err -> Result.none()),
									Lang.is(InterruptedException.class, err -> Result.none()),
									Lang.is(CancellationException.class, err -> Result.none())));
						} catch (InterruptedException e) {
							// interrupted while showing the error
						}
					} finally {
						try {
							// The runnable runs on the main thread whether the load succeeded,
							// failed or returned early.
							if (runnable != null) {
								main.ran(runnable);
							}

							if (switched.get()) {
								// ensure that we actually navigated to the state we want to, before the dialog fades out
								while (getController().getCurrentUIS().equals(absUIS)) {
									// Polls every 20 ms with no timeout. This runs only when
									// switchToUIState returned true, and it ends once the
									// controller's current state is no longer this one.
									Thread.sleep(20);
								}
							}
						} catch (InterruptedException e) {
							// interrupted while waiting for the switch
						}
					}
				}
			});
			// Every path of this method returns false, so callers cannot learn from the return
			// value whether the project opened.
			return false;
		} else {
			// The runnable is called directly on the current thread here, not through main.ran as
			// in the loading branch.
			Dlg.showMessage(getContext(),
					"Die Online-Sicherung wird gerade bearbeitet. Das Projekt kann solange nicht bearbeitet werden.");
			if (runnable != null) {
				runnable.run();
			}
		}
		return false;
	}

	private void migrateArticleIdIfNeeded(Result<? extends CWProject, ? extends Err> prjResult) {
		// Article conversion runs only for a successful load that has a model; failed loads are
		// skipped.
		if (prjResult.isOk() && prjResult.get().getModel().isPresent()) {

			ProjectSpecifics.convertToSupportedArticles(getContext(), prjResult.get());
		}
	}

	protected boolean isArticleAvailable(UIController<?> controller, final CWProject<?> project) {

		if (controller == null || project == null) {

			Log.i(getClass().getSimpleName(), "Whaaat? Project or controller is null! How can this happen?");
			// Returns false without showing any dialog, so callers just see the project as
			// unavailable.
			return false;
		}
		final ArticleProvider provider = controller.getCEWE().getModule(CWMResources.class)
				.getFactory().getArticleProvider();

		final List<Integer> articleIds = project.getArticleIds();
		// A null id list counts as no articles, so the project passes.
		if (articleIds != null) {
			for (final Integer artId : articleIds) {
				// Stops at the first unsupported article. Only that article's dialog is queued, so
				// at most one dialog appears per project.
				if (!isArticleAvailable(controller, provider, artId)) {
					return false;
				}
			}
		}
		return true;
	}

	protected boolean isArticleAvailable(final UIController<?> controller, ArticleProvider provider, final int artId) {
		if (!ProjectSpecifics.isArticleSupported(controller.getContext(), artId, true)) {
			// The dialog is posted to the main thread and false is returned at once, without
			// waiting for the user.
			main.run(new Runnable() {
				@Override
				public void run() {
					final DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(
							controller.getContext());

					builder.setTitle(TextRes.from(R.string.message_title_hint));

					// The subclass hook decides which message is shown; with the base
					// implementation every unsupported article gets the generic
					// unsupported-category text.
					if (isArticleWhichCanBeCurrentlyNotAvailable(artId)) {
						// display the specific message
						builder.setMessage(TextRes.from(R.string.pl_currently_not_available_category));
					} else {
						builder.setMessage(TextRes.from(R.string.pl_unsupported_category));
					}

					// The dialog cannot be cancelled, so only the OK button closes it.
					builder.setCancelable(false);
					builder.addButton(TextRes.from(R.string.button_okay), new OnClickListener() {
						@Override
						public void onClick(Dialog dialog) {
							dialog.dismiss();
						}
					});
					Dialog dlg = builder.create();
					dlg.show();
				}
			});
			return false;
		}
		return true;
	}

	@Override
	protected void release() {
	}

	@Override
	protected boolean releasePriorStateChange(Runnable onReadyForSwitchingRunnable) {
		return false;
	}

	/**
	 * Hook for subclasses to mark articles that may be only temporarily unavailable; the base
	 * class marks none.
	 */
	protected boolean isArticleWhichCanBeCurrentlyNotAvailable(int artId) {
		return false;
	}

	public boolean isLandscape() {
		// Uses measured sizes. Before the first measure pass both are 0, so the result is false; a
		// square view is also false, and 1920 by 1080 gives true.
		return getController().getContentView().getMeasuredWidth() > getController().getContentView()
				.getMeasuredHeight();
	}

	public void setStateSwitchAllowed(boolean allow) {
		// dynamically checked lock with references counting
		if (allow) {
			// Example: two disallows bring the count to -2. One allow gives -1, which is still
			// locked; a second allow gives 0, which is allowed. A third allow in debug builds sees
			// 0 before the increment and throws, with the counter already at 1.
			final int currentLock = mStateSwitchAllowed.getAndIncrement();
			if (getController().isDebug() && currentLock >= 0) {
				throw new IllegalStateException(
						"allowing state switch without having disallowed it before likely is an error. How is the lock-count kept balanced?");
			}
		} else {
			// The decrement has no lower bound; each disallow needs a matching allow before
			// switching is possible again.
			mStateSwitchAllowed.getAndDecrement();
		}
	}

	public boolean isStateSwitchAllowed() {
		// A count of -1 or lower means at least one disallow is still outstanding.
		return mStateSwitchAllowed.get() >= 0;
	}

	protected void goBackToPriorUIState() {
		if (!isStateSwitchAllowed()) {
			return;
		}

		final String message = "user has pressed back on " + getName();
		getController().switchToPriorState(UIStates.UIDirection.Backward);
	}
	
	protected void goBackUpAction() {
		if (!isStateSwitchAllowed()) {
			return;
		}
		
		final Class<?> currentStoreClassup = getController().getCurrentUIS().getClass();
		
		// The current state's class is handed to switchToUpState, which uses it to pick the up
		// target.
		getController().switchToUpState(UIStates.UIDirection.Backward, (Class<? extends AbsUserInterfaceState>) currentStoreClassup);
	}

	protected final void gotoShoppingcart(boolean wasForward) {
		if (!isStateSwitchAllowed()) {
			return;
		}

		// The direction passed is the opposite of how this state was reached: wasForward true
		// leads to Backward.
		if (wasForward) {
			getController().switchToUIStateShoppingCart(UIDirection.Backward);
		} else {
			getController().switchToUIStateShoppingCart(UIDirection.Forward);
		}
	}

	protected final void gotoStartscreen(boolean wasForward) {
		if (!isStateSwitchAllowed()) {
			return;
		}
		
		if (wasForward) {
			getController().switchToUIStateStart(UIStates.UIDirection.Backward);
		} else {
			getController().switchToUIStateStart(UIStates.UIDirection.Forward);
		}
	}

	protected void onSideMenuItemSelected() {
		// do nothing
	}

	protected IOnClickRunnable getSideMenuItemHome() {
		return new MenuItemIconText(R.drawable.global_icon_menu_home, R.string.nav_home, new Runnable() {
			@Override
			public void run() {
				// The lock is checked when the item is clicked, not when the menu is built, so a
				// lock taken later still blocks it.
				if (!isStateSwitchAllowed()) {
					return;
				}
				
				// Clears the saved active tab and the saved start-screen selection before
				// switching to the start state.
				UtilStartscreenNew.removeSavedActiveTab(getContext());
				UtilStartscreenNew.clearSavedStartScreenSelectionState(mContext);
				getController().switchToUIStateStart(UIDirection.Backward);
			}
		});
	}

	protected IOnClickRunnable getSideMenuItemProjects() {
		return new MenuItemIconText(R.drawable.global_icon_menu_project, R.string.nav_open, new Runnable() {
			@Override
			public void run() {
				if (!isStateSwitchAllowed()) {
					return;
				}
				
				onSideMenuItemSelected();
				// Moves forward to a new UIS_Workspace, built through the constructor reference,
				// with controller class UIController and ServiceProjects as arguments.
				UIStates.setGoingForward(getController(), UIController.class, ServiceProjects.class,
						UIS_Workspace::new);
			}
		});
	}

	protected IOnClickRunnable getSideMenuItemShoppingCart() {
		MenuItemIconText item = new MenuItemIconText(R.drawable.ic_ico_menu_cart, R.string.cart, new Runnable() {
			@Override
			public void run() {
				if (!isStateSwitchAllowed()) {
					return;
				}
				
				onSideMenuItemSelected();
				getController().switchToUIStateShoppingCart(UIDirection.Forward);
			}
		});

		// Enabled state is taken once, when the item is built; later cart changes show up only
		// after the menu is rebuilt.
		item.enabled = !getController().getCEWE().getModule(CWMCart.class).isCartEmpty();

		return item;
	}

	public static String getMyAccountLink(final XTCIService xtciService) {
		// Blocks the calling thread: the request runs in the background and this thread waits on
		// target.get().
		final SettableFuture<String> target = SettableFuture.create();

		Task.create(Exec.inBackground(), () -> {
			try {
				return Result.ok(xtciService.getOrderingDetails());
			} catch (XTCIException | XTCIServiceException e) {
				return Result.err(DSErr.auto(e));
			}
		}).whenDone(Exec.inBackground(), result -> {
			// Only the first client strategy exception is checked. A link is returned only when
			// its my-account strategy equals "goto_url".
			if (result.isOk()) {
				final ClientStrategyExceptions exceptions = result.get().getContent()
						.getClientStrategyExceptions();
				if (exceptions != null) {
					final List<ClientStrategyException> exceptionList = exceptions
							.getClientStrategyExceptions();
					if (exceptionList != null && exceptionList.size() > 0) {
						final ClientStrategyException exception = exceptionList.get(0);
						if ("goto_url".equals(exception.getMyAccountStrategy())) {
							target.set(exception.getMyAccountTarget());
							return Result.none();
						}
					}
				}
			}

			// Any other outcome, including a failed request, sets null so that the waiting get
			// returns.
			target.set(null);
			return Result.none();
		});

		try {
			return target.get();
		} catch (InterruptedException | ExecutionException e) {
			// Interruption or failure of the wait yields null, which looks the same as having no
			// link.
			return null;
		}
	}

	protected IOnClickRunnable getSideMenuItemPricelist(final CWProject<?> activeProject) {
		return new MenuItemIconText(R.drawable.global_icon_menu_pricelist, R.string.nav_prices, new Runnable() {
			@Override
			public void run() {
				if (!isStateSwitchAllowed()) {
					return;
				}

				onSideMenuItemSelected();
				ProjectSpecifics.switchToUISPriceList(UIDirection.Forward, getController(), "", getController()
						.getPriceListCategoriesForStandardSideMenu(), null, activeProject);
			}
		});
	}

	protected IOnClickRunnable getSideMenuItemInfo() {
		return new MenuItemIconText(R.drawable.global_icon_menu_info, R.string.nav_info, new Runnable() {
			@Override
			public void run() {
				if (!isStateSwitchAllowed()) {
					return;
				}

				onSideMenuItemSelected();
				setGoingForward(() -> new UIS_WebInfo(getController()));
			}
		});
	}

	protected IOnClickRunnable getSideMenuItemMyAccount() {
		// The blocking lookup starts on GCD as soon as the item is built, so by the time of a
		// click the result is often ready; the click waits for it behind a waiting dialog.
		final Future<String> target = GCD.submit("getMyAccountLink",
				() -> getMyAccountLink(getController().getCEWE().getModule(CWMXTCIService.class)
						.getXTCI()));

		return new MenuItemIconText(R.drawable.global_icon_menu_account, R.string.nav_account, new Runnable() {
			@Override
			public void run() {
				if (!isStateSwitchAllowed()) {
					return;
				}

				onSideMenuItemSelected();
				WaitingDialog.forRunnable(getContext(), true, null, new Runnable() {
					@Override
					public void run() {
						try {
							String url = target.get();
							// Without a link the in-app account state opens; with a link the
							// browser opens instead.
							if (url == null) {
								ProjectSpecifics.switchToUISMyAccount(UIDirection.Forward, getController());
							} else {
								UIController.openBrowser(getContext(), url);
							}
						} catch (InterruptedException e) {
							// do nothing
						} catch (ExecutionException e) {
							// ExecutionException is rethrown unchecked, although getMyAccountLink
							// already turns its own request failures into null.
							throw new RuntimeException(e);
						}
					}
				});
			}
		});
	}

	protected MenuItemIconText getSideMenuItemDeveloperView() {
		return new MenuItemIconText(R.drawable.global_icon_menu_info, "Developer View", new Runnable() {
			@Override
			public void run() {
				if (!isStateSwitchAllowed()) {
					return;
				}

				onSideMenuItemSelected();
				ProjectSpecifics.switchToUISDevelopment(UIDirection.Forward, getController());
			}
		});
	}

	protected MenuItemIconText getSideMenuItemDeveloperSettings() {
		return new MenuItemIconText(R.drawable.global_icon_menu_info, "Developer Settings", new Runnable() {
			@Override
			public void run() {
				// No lock check here: the item shows a dialog and does not switch states.
				onSideMenuItemSelected();
				ViewManagementConsole.showAsDialog(getController());
			}
		});
	}

	protected MenuItemIconText getSideMenuItemLeaveDeveloperMode(final boolean showHome) {
		return new MenuItemIconText(R.drawable.global_icon_menu_info, "Leave Developer Mode", new Runnable() {
			@Override
			public void run() {
				onSideMenuItemSelected();
				final CWMConfiguration configuration = getController().getCEWE().getModule(
						CWMConfiguration.class);
				// A failed commit is only printed, and the menu is rebuilt either way.
				configuration.getPhotoworldConfiguration().setDevelopmentMode(false);
				try {
					configuration.commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The rebuilt menu omits the developer items, because
				// getDevelopmentModeSideMenuItems now sees development mode switched off.
				getActionbarConfigurator().enableSideMenu(getStandardSideMenu(showHome)).apply();
			}
		});
	}

	protected List<IOnClickRunnable> getDevelopmentModeSideMenuItems(final boolean showHome) {
		List<IOnClickRunnable> mDebugActions = new ArrayList<>();
		final CWMConfiguration configuration = getController().getCEWE().getModule(
				CWMConfiguration.class);
		// Outside development mode the list is empty; inside it holds all three developer items.
		if (configuration.getPhotoworldConfiguration().isDevelopmentMode()) {
			mDebugActions.add(getSideMenuItemDeveloperView());
			mDebugActions.add(getSideMenuItemDeveloperSettings());
			mDebugActions.add(getSideMenuItemLeaveDeveloperMode(showHome));
		}
		return mDebugActions;
	}

	protected IOnClickRunnable getSideMenuItemAppSettings() {
		return new MenuItemIconText(R.drawable.ic_ico_menu_settings, R.string.app_settings_uis_title, new Runnable() {
			@Override
			public void run() {
				if (!isStateSwitchAllowed()) {
					return;
				}

				onSideMenuItemSelected();
				setGoingForward(() -> new UIS_AppSettings(getController()));
			}
		});
	}
	
	protected IOnClickRunnable getSideMenuItemOrderStatus() {
		return new MenuItemIconText(R.drawable.ic_ico_track_order, R.string.nav_order_status, new Runnable() {
			@Override
			public void run() {
				if (!isStateSwitchAllowed()) {
					return;
				}
				
				onSideMenuItemSelected();
				OrderInfoQueryActivity.start(mContext);
				getController().closeSidemenu();
			}
		});
	}

	protected IOnClickRunnable getSideMenuItemCustomerService() {
		return new MenuItemIconText(R.drawable.global_icon_menu_support, R.string.customer_service, new Runnable() {
			@Override
			public void run() {
				if (!isStateSwitchAllowed()) {
					return;
				}
				
				onSideMenuItemSelected();
				setGoingForward(() -> new UIS_CustomerService(getController()));
			}
		});
	}

	/**
	 * Let derived classes return an array of {@link IOnClickRunnable} which will be combined into the menu.
	 */
	@NotInMain
	protected List<IOnClickRunnable> getStandardSideMenuItems(boolean showHome,CWProject activeProject) {
		Resources resources = getContext().getResources();
		List<IOnClickRunnable> mActions = new ArrayList<IOnClickRunnable>();

		// The order of these adds is the order of the items in the menu.
		if (showHome && resources.getBoolean(R.bool.sidemenuitem_home_visible)) {
			mActions.add(getSideMenuItemHome());
		}

		if (resources.getBoolean(R.bool.sidemenuitem_projects_visible)) {
			mActions.add(getSideMenuItemProjects());
		}

		if (resources.getBoolean(R.bool.sidemenuitem_shopping_cart_visible)) {
			mActions.add(getSideMenuItemShoppingCart());
		}

		if (resources.getBoolean(R.bool.sidemenuitem_pricelist_visible)) {
			mActions.add(getSideMenuItemPricelist(activeProject));
		}

		if (resources.getBoolean(R.bool.sidemenuitem_info_visible)) {
			mActions.add(getSideMenuItemInfo());
		}

		if (resources.getBoolean(R.bool.sidemenuitem_customer_service_visible)) {
			mActions.add(getSideMenuItemCustomerService());
		}

		if (resources.getBoolean(R.bool.sidemenuitem_my_account_visible)) {
			mActions.add(getSideMenuItemMyAccount());
		}

		try {
			// If the push check is interrupted, the app-settings item is left out and the
			// remaining items are still added.
			if (TradingPartnerPushConfig.isPushEnabled(getContext())) {
				mActions.add(getSideMenuItemAppSettings());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Either the resource flag or the configuration switch alone is enough to show order
		// status.
		if (resources.getBoolean(R.bool.sidemenuitem_order_status_visible) || getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isOrderStatusQueryEnabled()) {
			mActions.add(getSideMenuItemOrderStatus());
		}

		IOnClickRunnable orderMenuItem;
		// Added only when StandardSideMenu supplies a non-null item for this context.
		if ( ( orderMenuItem = StandardSideMenu.getSideMenuItemOrderInfo(getContext())) != null ) {
			mActions.add(orderMenuItem);
		}

		return mActions;
	}

	@NotInMain
	public View getStandardSideMenu(boolean showHome) {
		return getStandardSideMenu(showHome, null);
	}
	
	@NotInMain
	public View getStandardSideMenu(boolean showHome,CWProject activeProject) {
		// Standard items come first and developer items follow at the bottom.
		List<IOnClickRunnable> actions = new ArrayList<>();
		actions.addAll(getStandardSideMenuItems(showHome,activeProject));
		actions.addAll(getDevelopmentModeSideMenuItems(showHome));
		return new ViewSideMenuModern(getContext(),
				getController().getSideMenuHeaderCloseButton(), actions);
	}

	public static int generateViewId() {
		return Compat.generateViewId();
	}

	public static void destroyRecursive(List<View> view) {
		// Walks the list from last to first, destroying each view recursively.
		for (int i = view.size() - 1; i >= 0; i--) {
			destroyRecursive(view.get(i));
		}
	}

	public static void destroyRecursive(View view) {
		if (view instanceof ViewGroup) {
			final ViewGroup group = ((ViewGroup) view);
			// Depth-first: children are handled last to first, then the group empties itself.
			// Views that are not groups are left untouched.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				destroyRecursive(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}

	@Override
	public void activityOnResume() {
		super.activityOnResume();
		// Restarts observation whenever the activity resumes, matching the stop in
		// activityOnPause.
		ThreadObserver2.getInstance().startObserving(getController());
	}

	@Override
	public void activityOnPause() {
		super.activityOnPause();
		ThreadObserver2.getInstance().stopObserving();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each tracked view gets the full bounds of this state, so they all overlap in the same
		// area.
		for (View v : mViews) {
			v.layout(l, t, r, b);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each tracked view is measured with the same unmodified specs this state received.
		for (View v : mViews) {
			v.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected boolean addView(View v, int index) {
		// A view is recorded only when the superclass accepts it, which keeps mViews in step with
		// the views actually added.
		if (super.addView(v, index)) {
			mViews.add(v);
			return true;
		}
		return false;
	}

	@Override
	protected boolean removeView(View v, boolean removeViewGroupChildren) {
		// A view is dropped from mViews only when the superclass confirms its removal.
		if (super.removeView(v, removeViewGroupChildren)) {
			mViews.remove(v);
			return true;
		}
		return false;
	}

	@Override
	protected boolean addView(View v) {
		if (super.addView(v)) {
			mViews.add(v);
			return true;
		}
		return false;
	}
}
