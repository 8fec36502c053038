/*
 * Base screen state for showing and editing a print collection project. A subclass loads the
 * project from a saved bundle, then initState builds the list view and wires its callbacks to back
 * navigation, ordering, the price list and price calculation. It also creates the render and
 * preview engines that the editor base class uses when it saves previews. Saving, issue repair and
 * leaving the screen are driven by that base class through the overrides here. Backing out of a
 * project with no prints into a state whose name contains UIS_MainStart deletes the project in the
 * background. Going back while the last history state is the all-prints settings screen asks for
 * confirmation first.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.UIViewGroup;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelArticleSummary;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render.PPE_CewePrint;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.prints.model.PrintLowResolutionIssue;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.AccessIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.Money;
import de.brilaro.history.History;
import de.brilaro.property.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Path;

public abstract class AbsUIS_PrintList<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS_Editor<UICtrl, Activity, PrintCollection> {

	/**
	 * Null until initState runs, which is why layout, measure, back handling and
	 * setIconActionButton check it first.
	 */
	protected ViewPrintListAdvanced mView;
	/**
	 * Read by the base class through needsSave; it starts as true, so saving happens unless
	 * setNeedsSave(false) is called.
	 */
	private boolean mNeedsSave = true;


	public AbsUIS_PrintList(UICtrl controller) throws SwitchingException {
		super(controller, AbsUIS_PrintList.class.getName(), null, true, new View[0]);
	}

	/**
	 * Loads the project behind a waiting dialog, off the main thread, using the "projectId" key
	 * that onSaveInstanceState writes. The cast means the stored working project must be a print
	 * project. The consumer is always called on the main thread.
	 */
	protected final void loadProjectFromBundle(final Bundle bundle, final Consumer<CWProjectAbstractPrints> consumer) {
		WaitingDialog.forRunnable(getContext(), false, null, () -> {
			String projectId = bundle.getString("projectId");
			final CWProjectAbstractPrints project = (CWProjectAbstractPrints) AbsActivityCewe.getOrLoadWorkingProject(getContext(),
					projectId);
			main.runNow(() -> consumer.accept(project));
		});
	}

	/**
	 * Subclass hook that gets each article id property and may adjust it in place.
	 */
	protected abstract void fixArticleId(Property<String> articleId);

	/**
	 * Passes the default article id from the last used settings, then each print's article id, to
	 * fixArticleId. It does nothing when the project is null or has no model.
	 */
	protected void fixProject(final CWProjectAbstractPrints project) {
		if (project != null && project.getModel().isPresent()) {
			PrintCollection printcollection = project.getModel().get();
			fixArticleId(printcollection.lastUsedSettings().get().defaultArticleId());
			for (Print print : printcollection.prints()) {
				fixArticleId(print.articleId());
			}
		}
	}

	/**
	 * initWithProject must run first, because every later getProject call reads the project it
	 * sets.
	 */
	protected void initState(@NonNull CWProjectAbstractPrints model) {
		initWithProject(model);
		AbsActivityCewe.setWorkingProject(getContext(), getProject());


		CWProjectAbstractPrints pm = (CWProjectAbstractPrints) getProject();
		// A project without a model is given an empty one named after the project. Any checked
		// failure is rethrown unchecked, which aborts the setup.
		if (!getProject().getModel().isPresent()) {
			try {
				pm.initEmpty(getProject().getDisplayName(), new ArrayList<>(), null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		fixProject(pm);

		History history = pm.getHistoryProvider(pm);
		// A "LOAD" version is pushed only when the history has no current version, so reopening a
		// project does not stack a second baseline.
		if (history.getCurrent() == null) {
			history.pushVersion(pm.getModel().get(), "LOAD");
		}
		// goBack goes through goBackToPriorUIState, with its skipping and confirmation rules. The
		// next step orders the project, and the price list opens on the first photos category.
		// getPrintFormats is marked NotInMain, so the view has to call it off the main thread.
		mView = new ViewPrintListAdvanced(this, pm, new IPrintListUpdate() {
			@Override
			public void goBack() {
				goBackToPriorUIState();
			}

			@Override
			public void goToNextState() {
				order(getProject());
			}

			@Override
			public void goToPriceList() {
				ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, getController(), "",
						((UIController) mController).getPriceListCategoriesForStandardSideMenu(), PriceListCategories.PHOTOS.getArticleCategories()[0],
						pm);
			}

			@Override
			public Task<Money> getPrice(Collection<Print> prints) {
				return calculatePrice(prints);
			}
		}, this::getPrintFormats);
		mView.setDisclaimer(getDisclaimer());
		((UIController) mController).getActivity().invalidateOptionsMenu();

		setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);
		setActionbarTitle(mContext.getString(R.string.uis_printlist_title));
		addView(mView);
		// Previews are kept under the "previews" path of the project data. Images are read from
		// the project's data source pool merged with the controller's global pool.
		mImagePreviews = ImagePreviews.create(pm.getData(), Path.create("previews"));
		ImageController picloader = ImageController.create(((UIController) mController).getGraphicsForEngines(),
				DataSourcePool.merge(pm.getDSPool(), ((UIController) mController).getGlobalVFSPool()));
		mEngineRender = new PRE_Cewe((UIController) mController, picloader, AreaHelper.CreateWithoutProject(), mImagePreviews);
		mPreviewEngine = new PPE_CewePrint((UIController) mController, mEngineRender, pm);

		// The snackbar settings are applied only when the view finishes initialising. Values
		// passed to enableSnackBar before that point are the ones shown.
		mView.onInit(() -> {
			mView.enableSnackBar(mEnableSnackbar, mSnackbarText);
			checkCachedActions();
		});
	}

	/**
	 * Landscape mode gets the full price disclaimer and portrait gets the short one, both of the
	 * NORMAL type.
	 */
	protected String getDisclaimer() {
		if (UtilOrientation.isDeviceInLandscapeMode(getContext())) {
			return PriceDisclaimer.getPriceDisclaimer((UIController) mController, PriceDisclaimer.DisclaimerType.NORMAL, false);
		} else {

			return PriceDisclaimer.getShortDisclaimer(getContext(), PriceDisclaimer.DisclaimerType.NORMAL, false);
		}
	}

	@NotInMain
	protected abstract List<PrintType> getPrintFormats() throws Exception;

	protected abstract boolean showPriceDisclaimer();

	protected abstract Task<Money> calculatePrice(Collection<Print> prints);

	/**
	 * Records the project as the working project and stores its id under "projectId" so
	 * loadProjectFromBundle can reload it.
	 */
	@Override
	public Bundle onSaveInstanceState() {
		AbsActivityCewe.setWorkingProject(getContext(), getProject());
		return new UtilBundle.BundleBuilder(super.onSaveInstanceState()).putString("projectId",
				getProject().getId()).getBundle();
	}

	@Override
	protected void onAppear() {
		super.onAppear();
	}


	/**
	 * Forwards layout to the list view and is a no-op before initState.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mView != null) {
			mView.layout(left, top, right, bottom);
		}
	}

	/**
	 * Forwards measuring to the list view and is a no-op before initState.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mView != null) {
			mView.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void release() {
		super.release();
	}

	/**
	 * Always reports the press as handled. The view gets the first chance to consume it; otherwise
	 * the state navigates back.
	 */
	@Override
	public boolean dispatchBackButtonClick() {
		if (mView != null && mView.onBackButtonPress()) {
			return true;
		} else {
			goBackToPriorUIState();
			return true;
		}
	}


	/**
	 * Logs the title, then installs the main menu with two actions. One opens the settings for all
	 * prints. The other opens photo selection with the project's default article id, without
	 * updating the project on its back action.
	 */
	private void setActionbarTitle(String title) {
		LoggerFactory.getLogger(AbsUIS_PrintList.class).info("============================");
		LoggerFactory.getLogger(AbsUIS_PrintList.class).info("Setting ActionBarCustomViewTitle from AbsUISShoppingcart! (Title: " + title + ")");
		StandardActionbarConfigurator configurator = getActionbarConfigurator().setActionbarMenu(R.menu.menu_main);
		configurator.addAction(R.id.action_settings_all_prints, item -> UIStates.setGoing(UIStates.UIDirection.Forward, getController(),
				() -> new UIS_SettingsForAllPrints(getController(), (CWProjectAbstractPrints) getProject())));
		configurator.addAction(R.id.action_add_photo, item -> UIStates.setGoing(UIStates.UIDirection.Forward, getController(),
				() -> {
					UIS_Photoselection<?, ?> photoselection = new UIS_Photoselection<>(getController(), "adding photos", getClass(), (CWProjectAbstractPrints) getProject(),
							((CWProjectAbstractPrints) getProject()).getModel().get().lastUsedSettings().get().defaultArticleId().get());
					photoselection.setUpdateProjectOnBackAction(false);
					return photoselection;
				}));
		configurator.setTitle(title);
		configurator.enableSideMenu(getStandardSideMenu(true, getProject()));
		configurator.apply();
	}

	@Override
	protected boolean needsSave() {
		return mNeedsSave;
	}

	public void setNeedsSave(boolean needsSave) {
		mNeedsSave = needsSave;
	}


	/**
	 * Callbacks the list view uses to reach navigation and pricing on this state.
	 */
	interface IPrintListUpdate {
		void goBack();

		void goToNextState();

		void goToPriceList();

		Task<Money> getPrice(Collection<Print> prints);
	}

	/**
	 * The render engine, preview engine and previews are created in initState; before that,
	 * getProductPreviewEngine returns null.
	 */
	private PRE_Cewe mEngineRender;
	private PPE_Cewe mPreviewEngine;
	private ImagePreviews mImagePreviews;

	@Override
	protected boolean shouldSaveNewPreview() {
		return true;
	}

	@Override
	protected IProductPreviewEngine getProductPreviewEngine() {
		return mPreviewEngine;
	}

	@Override
	protected CWProject getProjectManager() {
		return (CWProject) getProject();
	}

	@Override
	@NotInMain
	protected Result<None, DSErr> doSave(CWProject.SafeKind kind) throws InterruptedException {
		if (getProject() != null) {
			return getProject().save(kind);
		} else {
			return Result.none();
		}
	}

	/**
	 * Gathers the distinct data source ids of the access issues into a sorted set, so each source
	 * is logged in at most once, in sorted order. Each login is awaited before the next one
	 * starts.
	 */
	@NotInMain
	protected void fixAccessIssues(List<Issue> issues) {
		final Set<String> sources = new TreeSet<>();
		for (Issue issue : issues) {
			if (issue instanceof AccessIssue) {
				String dataSourceId = ((AccessIssue) issue).getDataSourceId().getDataSourceId();
				if (!sources.contains(dataSourceId)) {
					sources.add(dataSourceId);
				}
			}
		}
		for (String dataSourceId : sources) {
			Optional<ISourceManager.ISource> sourceO = SourceManager.get().guessSourceByDataSourceId(dataSourceId);
			// stop at the first source that is unknown or whose login fails
			if (!sourceO.isPresent() || sourceO.get().login(getController()).await().hasErr()) {
				break;
			}
		}
	}

	@Override
	protected void onIssuesAction(final List<Issue> issues) {

		// Low resolution issues take priority. The view scrolls to the first such print and
		// nothing is repaired.
		if (Collections.any(issues, UtilPrintInfo::isPrintResolutionIssue)) {
			PrintLowResolutionIssue lowResolutionIssue = (PrintLowResolutionIssue) Collections.first(issues, UtilPrintInfo::isPrintResolutionIssue);
			mView.scrollToPrint(lowResolutionIssue.getPrint());
			return;
		}

		// Repair runs behind a waiting dialog, away from the main thread. The view is refreshed on
		// the main thread only if no interruption occurred.
		WaitingDialog.forRunnable(getContext(), false, null, () -> {
			try {
				// request access to the data sources before repairing
				fixAccessIssues(issues);
				getProject().repair(issues);
				main.runNow(() -> mView.updateView());
			} catch (InterruptedException e) {
				// can happen, its ok
			}
		});
	}

	/**
	 * Blocks until the workspace has removed the project.
	 */
	protected void removeProject() {
		getController().getWorkspace().remove(getProject().getId()).get();
	}


	public StoreLocation getCurrentStore() {
		return UtilStoreLocation.getStoreLocation(getProject());
	}

	/**
	 * A missing project is a programming error here.
	 */
	@Override
	protected boolean releasePriorStateChange(final Runnable finishAsynchronousRelease) {
		if (getProject() == null) {
			throw new IllegalStateException();
		}
		// Because && binds tighter than ||, the default release is kept when the model has prints,
		// when navigating forward, or when the last history state's name does not contain
		// UIS_MainStart. Only backing out of an empty project into that state falls through to
		// deleting it.
		if (getProject().getModel().isPresent() && !getProject().getModel().get().prints().isEmpty() || ((UIController) mController).isGoingForward() ||
				!getController().getLastStateFromHistory().getName().contains("UIS_MainStart")) {
			return super.releasePriorStateChange(finishAsynchronousRelease);
		}
		// Deletion failures are printed and turned into false. onFinished then calls
		// finishAsynchronousRelease whatever the outcome, and returning true tells the caller the
		// release finishes asynchronously.
		ListenableFuture<Boolean> future = Globals.MiscExecutor.submit(() -> {
			try {
				removeProject();
				return true;
			} catch (Throwable th) {
				th.printStackTrace();
				return false;
			}
		});
		((UIController) mController).handleFuture(future).addCallback(new PostFutureCallback<Boolean>() {
			@Override
			public void onFinished() {
				super.onFinished();
				finishAsynchronousRelease.run();
			}
		});
		return true;
	}

	/**
	 * Only stores the values; the view receives them in the onInit callback set up in initState.
	 */
	public void enableSnackBar(final boolean enable, String message) {
		mEnableSnackbar = enable;
		mSnackbarText = message;
	}

	private boolean mEnableSnackbar;
	private String mSnackbarText;

	/**
	 * Ignored until initState has created the view.
	 */
	protected void setIconActionButton(int resId) {
		if (mView != null) {
			mView.setIconActionButton(resId);
		}
	}

	/**
	 * The default returns an empty list; subclasses may override it to supply part prices.
	 */
	protected List<ModelArticleSummary> getPartPrices(Collection<Print> prints) throws InterruptedException {
		return Collections.emptyList();
	}

	@Override
	protected void goBackToPriorUIState() {
		// If the top two back stack entries are photo selection over this same state class, both
		// are popped. Going back then skips the add-photos round trip instead of returning to
		// photo selection.
		List backStack = getController().getBackStack();
		if (backStack.size() >= 2 && ((UIViewGroup.StackEntry) backStack.get(backStack.size() - 1)).getStateClass().equals(UIS_Photoselection.class)
				&& ((UIViewGroup.StackEntry) backStack.get(backStack.size() - 2)).getStateClass().equals(getClass())) {
			getController().getBackStack().pop();
			getController().getBackStack().pop();
		}

		// isAssignableFrom also matches subclasses of the settings screen. In that case the user
		// must confirm before the base navigation runs.
		if (UIS_SettingsForAllPrints.class.isAssignableFrom(((UIController) mController).getLastStateFromHistory())) {
			final ConditionalBoolean goBack = new ConditionalBoolean();
			DialogMessage dialog = Dlg
					.buildMessage(getContext()).setMessage(R.string.uis_printlist_go_back_to_settings_question)
					.addButton(R.string.cancel, dialog1 -> {
						goBack.set(false);
						dialog1.dismiss();
					})
					.addButton(R.string.button_ok, dialog1 -> {
						goBack.set(true);
						dialog1.dismiss();
					})
					.create();
			dialog.show();
			dialog.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {
				@Override
				public void onDismiss(DialogMessage dialog, boolean cancelled) {
					// A dialog closed without pressing either button leaves goBack unset, so the
					// screen stays. The isSet check also keeps getUninterruptibly from waiting on
					// a value that was never set.
					if (!goBack.isSet() || !goBack.getUninterruptibly()) {
						return;
					}
					AbsUIS_PrintList.super.goBackToPriorUIState();
				}
			});
		} else {
			super.goBackToPriorUIState();
		}
	}

	private final String DFM_FLAG_KEY = "dfm_flag_set";
}
