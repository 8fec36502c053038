/*
 * Builds and runs the editor screen for a project. The constructor creates the tool bar, loading
 * bar, drag-and-drop layer, drag-and-drop bars, menu bars, page navigation, tool overlay and draw
 * controller, and wires the action bar buttons to the project engine controller. The engine
 * controller and its view are created only later, in onAppear through initViewEditor, which
 * registers the listeners that route engine events (render progress, selection, tool mode,
 * history, area edits) back to the bars and navigation. onMeasure and onLayout stack the children
 * under the tool bar, and resetOrderOfViews sets their z-order through the sequence of
 * bringToFront calls. Saving stores the active page and writes the project's article ids and
 * dependencies, and a nested drag listener routes content-swap drags between the engine view and
 * the navigation strip.
 */
package de.brilaro.cewe.applib.core.ui.task.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSourceAdapter;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.analytics.actions.StoryboardAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.help.IDynamicHelp;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.IViewProjectEngineCewe;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerPrjEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDTransferableArea;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.IBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.MenuBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.IViewNavigation;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarLoading;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewHelpInformation;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewNavigation;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation.ViewFlowNavigation;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.applib.core.utils.UtilFaceDetection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import std.Lang;
import std.None;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * UIState for the editor
 */
public abstract class UIS_Editor<UICtrl extends UIController<?>, Activity extends WDYActivity, PrjDoc extends ProjectDocument, PrjEngineCtrl extends AbsPrjEngineCtrl<PrjDoc>>
		extends AbsUIS_Editor<UICtrl, Activity, PrjDoc> {
	public static final int PHOTOBAR_HEIGHT_DIP = 96;
	/**
	 * DEBUG ONLY
	 */
	private static boolean DEBUG_TOUCH_EVENTS = false;
	/**
	 * DEBUG ONLY
	 */
	public static boolean DEBUG_DYNAMIC_HELP = false;
	/**
	 * Created in initViewEditor, which onAppear calls, not in the constructor. Lambdas registered
	 * in the constructor dereference it when they fire, so they need onAppear to have run first.
	 * Code that can run earlier checks it for null.
	 */
	private PrjEngineCtrl mProjectEngineController;

	private ViewTools mViewTools;
	/**
	 * Tool types whose bar still shows the help overlay when it opens. It is filled from the tool
	 * bar only when help info was requested. A type is removed as soon as a drag starts from its
	 * bar, so help for a bar appears until the user first drags from it.
	 */
	private Set<Class<? extends ViewBarTools.ToolType>> mShowHelpInfoPerBarType;
	private ViewHelpInformation mHelpInfo;
	private DrawController mDrawController;
	protected IViewNavigation mViewNavigation;
	protected AbsBarController mDnDBarController;
	/**
	 * Whether the storyboard is brought in front of the tool bars (true) or behind them (false).
	 */
	private boolean mStoryboardIsInForeground = false;
	/**
	 * True while all-out mode hides the action bar and tool bar. doAllOut toggles it; onLayout,
	 * the back button handler and the fullscreen listener read it.
	 */
	protected boolean mDoAllOutEnabled = false;
	/**
	 * Storyboard preview engine, created 3 s after onAppear and only when the fancy storyboard is
	 * enabled. It stays null otherwise, so the history handlers check it before invalidating group
	 * previews.
	 */
	private IGroupPreviewEngine mPrevEngine;
	protected Destroyables mDestroyables = new Destroyables();
	private ViewConfiguration mViewConfig;
	protected Dialog mDialogConfig;
	/**
	 * Time of the last back press that showed the leave hint. It starts at 0, so the first press
	 * always falls outside the 3500 ms window and shows the hint.
	 */
	private long mTimeFirstBackButtonClick = 0;
	private LayoutProvider.LayoutFilterRef mLayoutFilterRef;
	private IDynamicHelp mDynamicHelp;
	private MenuBarController mMenuBarController;
	/**
	 * Menu bar visibility captured at ACTION_DOWN on the engine view. The object-click listener
	 * passes it to the menu bar's edit call, so that call sees the state from before the gesture
	 * started.
	 */
	private boolean mMenuBarVisibleOnTouchDown;

	/**
	 * Close icon shown in the top right corner while all-out mode is on. Clicking it calls
	 * doAllOut(false), which also removes the button in a posted runnable.
	 */
	private class LeaveFullscreenButton extends AppCompatImageView implements View.OnClickListener {


		public LeaveFullscreenButton(Context context) {
			super(context);
			setOnClickListener(this);
			setImageResource(R.drawable.icon_close);
			setBackgroundColor(Color.TRANSPARENT);
			setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		@Override
		public void onClick(View view) {
			doAllOut(false);
		}
	}

	/**
	 * Non-null only while all-out mode is on. It is created and removed inside posted runnables,
	 * so the measure, layout and z-order code null-checks it.
	 */
	private LeaveFullscreenButton mLeaveFullscreenButton;
	/**
	 * Indicates if help information need to be shown
	 */
	protected boolean mShowHelpInfo;
	private final AreaHelper mAreaHelper;
	private RecentColorController mRecentColorController;
	private RecentColorController mRecentBackgroundColorController;
	private final CWProject mPrjManager;
	private ViewBarLoading mViewBarLoading;
	/**
	 * Fixed tool bar height, 40 dip converted to pixels. onMeasure uses it as the exact height
	 * spec for the tool bar.
	 */
	private int mViewBarToolsHeight;
	private final ImageController mImageController;
	private ViewBarTools mViewBarTools;
	private DnDViewLayer mViewDnDLayer;
	private DnDContext mDnDContext;
	private View mViewProjectEngine;

	/**
	 * The steps run in a fixed order. The action bar is configured and applied before any view is
	 * added. The bar controller is created before the navigation listener and the help views that
	 * use it. A missing project or model aborts construction with a NullPointerException. The
	 * engine controller is not created here.
	 */
	protected UIS_Editor(UICtrl controller, String title, CWProject<PrjDoc> project, boolean showHelpInfo, View... extraViews) throws SwitchingException {
		super(controller, title, project, extraViews);
		
		controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(),
				controller.getActivity());

		// creates a throwaway view with the structured background
		new View(UIS_Editor.this.getContext()).setBackgroundDrawable(((WDYActivity) controller.getContext()).getResources().getDrawable(R.drawable.default_structured_background));

		//load template filters
		mLayoutFilterRef = controller.getCEWE().getModule(CWMResources.class).getFactory().getLayoutProvider().loadLayoutFilters();

		((UIController) mController).getActivity().getWindow().getDecorView().setBackgroundDrawable(((WDYActivity) controller.getContext()).getResources().getDrawable(R.drawable.default_structured_background));
		// The project and its model are dereferenced throughout the rest of construction: in the
		// video check, the area helper and the color controllers.
		if (getProject() == null || getProject().getModel() == null) {
			throw new NullPointerException();
		}
		enableOrDisableVideo(controller);

		mShowHelpInfo = showHelpInfo;

		mAreaHelper = AreaHelper.CreateWithProject(getProject());

		// Recent foreground and background colors are kept in two separate files in the project's
		// data store, so each color picker has its own history.
		Path path = Path.create("recent_color.json");
		mRecentColorController = new RecentColorController(getProject().getData(), path);
		mRecentBackgroundColorController = new RecentColorController(getProject().getData(), Path.create("recent_bg_color.json"));
		mPrjManager = project;
		mViewBarToolsHeight = UIProperties.dipToPix(40);

		// Images are resolved from the project's data sources merged with the controller's global
		// VFS pool.
		mImageController = ImageController.create(controller.getGraphicsForEngines(), DataSourcePool.merge(getProject().getDSPool(), ((UIController) mController)
				.getGlobalVFSPool()));

		UIController.CWActionbarConfigurator config = getActionbarConfigurator();
		Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_Editor! (Title: " + getRString(R.string.nav_editor) + ")");
		config.setTitle(R.string.nav_editor);
		config.setRespectInLayout(true);
		config.setActionbarMenu(getActionBarMenu());
		// Ordering is ignored while state switches are disallowed; doAllOut disallows them for as
		// long as all-out mode is on.
		config.addAction(R.id.action_cart, item -> {
			if (!isStateSwitchAllowed()) {
				return;
			}
			UIS_Editor.this.order(getProject());
		});
		// Face detection runs on a pool built only from the global VFS pool, with the VFS cache
		// attached, for the engine's current group. When it is done, the engine is invalidated on
		// the main thread so the result is redrawn.
		config.addAction(R.id.action_center_faces, item -> {
			DataSourcePool pool = DataSourcePool.merge(((UIController) mController).getGlobalVFSPool());
			pool.setCache(VFS.getCache());
			UtilFaceDetection.runFaceDetection(UIS_Editor.this.mContext, pool, UIS_Editor.this.getProjectData(), UIS_Editor.this.getPrjEngineCtrl().getCurrentPrjGrpId())
					.whenDone(Exec.inMain(), result -> {
						mProjectEngineController.invalidate();
						return Result.none();
					});
		});
		config.addAction(R.id.action_reset_matrix, item -> {
					mProjectEngineController.resetViewMatrix(true);
					((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventEditorAction(EditorAction.RESET_VIEW);
				}
		);
		// Enters all-out mode. doAllOut returns false and changes nothing if the mode is already
		// on.
		config.addAction(R.id.action_all_out, item -> doAllOut(true));
		config.addAction(R.id.action_undo, item -> mProjectEngineController.undo());
		config.addAction(R.id.action_redo, item -> mProjectEngineController.redo());
		// Logs SNAP_OFF when snapping is currently on and SNAP_ON otherwise, then flips snapping
		// and reapplies the action bar configuration.
		config.addAction(R.id.action_switch_helpline, item -> {
			if (mProjectEngineController.isSnappingEnabled()) {
				((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventEditorAction(EditorAction.SNAP_OFF);
			} else {
				((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventEditorAction(EditorAction.SNAP_ON);
			}
			mProjectEngineController.setSnappingEnabled(!mProjectEngineController.isSnappingEnabled());
			getActionbarConfigurator().apply();
		});
		// The config action is registered only when the subclass opts in. onCreateOptionsMenu uses
		// the same flag to show or hide the item.
		if (showActionbarConfigProduct()) {
			config.addAction(R.id.action_config, item -> onClickActionbarConfigProduct());
		}

		addSpecificActions(config);

		config.setListenerOnCreateOptionsMenu(this::onCreateOptionsMenu);
		config.enableSideMenu(getStandardSideMenu(true, getProject()));


		config.apply();
		mViewBarTools = createViewBarTools();
		addView(mViewBarTools);
		// Tapping the tool bar, or the toolbar, clears the engine selection. The toolbar listener
		// is attached in a posted runnable, so it is set after the current message completes.
		mViewBarTools.setOnClickListener(v -> mProjectEngineController.clearSelection());
		((UIController) mController).post(() -> getToolBar().setOnClickListener(v -> mProjectEngineController.clearSelection()));

		mViewBarLoading = new ViewBarLoading(mContext);
		addView(mViewBarLoading);

		mViewDnDLayer = new DnDViewLayer(mContext);
		addView(mViewDnDLayer);
		mDnDContext = new DnDContext();
		long start = PerfCtr.startMeasure();
		// PerfCtr measures how long creating the bar controller takes.
		mDnDBarController = createBarController(getProject().getProjectModelKind(), this, mViewDnDLayer, mViewBarTools, mDnDContext);
		PerfCtr.stopMeasure("barController", start);

		// Bar open and close events drive the help overlay. A drag start updates the set of bar
		// types that still show help. Opened and closed events are forwarded to the subclass
		// hooks.
		mDnDBarController.setListenerBar(new AbsBarController.ListenerBar() {

			@Override
			public void onBarClose(IBarDnD bar) {
				if (mHelpInfo != null) {
					mHelpInfo.hide();
				}
			}

			@Override
			public void onBarOpen(IBarDnD bar) {
				if (mHelpInfo != null) {
					// Help is shown only for bar types still in the set; the drag-start handler
					// below removes types from it.
					if (mShowHelpInfoPerBarType != null && mShowHelpInfoPerBarType.contains(bar.getBarType())) {
						mHelpInfo.show();
					}
				}
			}

			@Override
			public void onDropEffect() {
				// explicitly nothing to do here
			}

			@Override
			public void onDragStart(Class<? extends ViewBarTools.ToolType> barType, GroupId group, boolean dropOnOtherGroup) {
				// Removing the type stops help from appearing again for this bar on later opens.
				if (mShowHelpInfoPerBarType != null) {
					mShowHelpInfoPerBarType.remove(barType);
				}
			}

			@Override
			public void onDragEnd(Class<? extends ViewBarTools.ToolType> barType, GroupId group, boolean dropOnOtherGroup) {
				// explicitly nothing to do here
			}

			@Override
			public void onBarOpened(IBarDnD bar) {
				UIS_Editor.this.onDnDBarOpened(bar);
			}

			@Override
			public void onBarClosed(IBarDnD bar) {
				UIS_Editor.this.onDnDBarClosed(bar);
			}
		});

		// Each drag-and-drop bar view and the expanded image view become children of the editor.
		// They are measured and laid out through the bar controller and ordered in
		// resetOrderOfViews.
		for (IBarDnD bar : mDnDBarController.getBarViews()) {
			this.addView(bar.getView());
		}
		addView(mDnDBarController.getExpandedImageView());

		mMenuBarController = createMenuBarController(this, getProject());
		for (View view : mMenuBarController.getViews()) {
			this.addView(view);
		}

		// The customization flag selects the storyboard. The flow variant gets callbacks into the
		// engine controller plus a callback that moves the storyboard above or below the tool
		// bars. The plain variant only needs the navigation data.
		CWMCustomization customizations = controller.getCEWE().getModule(CWMCustomization.class);
		if (customizations.getConfiguration().isFancyStoryboardEnabled()) {
			IProjectNavigation navigation = getPrjNavigation();
			mViewNavigation = new ViewFlowNavigation(controller, navigation, new ViewFlowNavigation.ViewFlowNavigationProvider() {
				@Override
				public boolean isTouchEventHandledByViewEngine(MotionEvent e, int pointerId) {
					return UIS_Editor.this.mProjectEngineController.isTouchOnSelected(e, pointerId);
				}

				@Override
				public boolean isEmptyDoublePageAppendedAfterPageDelete() {
					return UIS_Editor.this.mProjectEngineController.isEmptyDoublePageAppendedAfterPageDelete();
				}

				@Override
				public boolean shouldShowStoryboardHints() {
					return UIS_Editor.this.mProjectEngineController.shouldShowStoryboardHints();
				}

			}, foreground -> moveStoryboardToForeground(foreground));
		} else {
			mViewNavigation = new ViewNavigation(getContext(), getPrjNavigation());
		}
		mViewNavigation.setListener(new IViewNavigation.ListenerNavBar() {

			@Override
			public void onPrev() {
				mProjectEngineController.gotoPrevPrjGrpId();
			}

			@Override
			public void onNext() {
				mProjectEngineController.gotoNextPrjGrpId();
			}

			@Override
			public boolean trySwitchToNextSubgroup(boolean withAnim, boolean autoScroll) {
				return mProjectEngineController.trySwitchToNextSubgroup(withAnim, autoScroll);
			}

			@Override
			public boolean trySwitchToPrevSubgroup(boolean withAnim, boolean autoScroll) {
				return mProjectEngineController.trySwitchToPrevSubgroup(withAnim, autoScroll);
			}

			@Override
			public void switchToMainSubgroup(boolean withAnim) {
				mProjectEngineController.resetViewMatrix(withAnim, true);
			}

			@Override
			public void onGroupIndexChange(GroupId groupId) {
				// If the chosen group is already current, only a redraw is requested. Otherwise
				// the engine moves to that group, with false as the second argument.
				if (mProjectEngineController != null) {
					if (groupId == mProjectEngineController.getCurrentPrjGrpId()) {
						mProjectEngineController.invalidate();
						return;
					}

					mProjectEngineController.gotoPrjGrpId(groupId, false);
				}
			}

			// Analytics events for moves and deletes are sent only for the flow storyboard. A move
			// is logged after it is applied; a delete is logged before the group is removed.
			@Override
			public void onSwapGroup(GroupId g1, GroupId g2) {
				mProjectEngineController.movePrjGrp(g1, g2);
				if (mViewNavigation instanceof ViewFlowNavigation) {
					getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventStoryBoard(StoryboardAction.PAGE_MOVE);
				}
			}

			@Override
			public void onRemoveGroup(GroupId g) {
				if (mViewNavigation instanceof ViewFlowNavigation) {
					getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventStoryBoard(StoryboardAction.PAGE_DELETE);
				}
				mProjectEngineController.removePrjGrp(g);
			}
		});
		// The listener never consumes a touch, so events still reach the navigation view's own
		// handling.
		mViewNavigation.setOnTouchListener((v, event) -> {
			return false;
		});
		addView(mViewNavigation.getView());
		// A single-page project starts with the navigation hidden. updateNavigation shows it once
		// there are at least two groups.
		if (getPrjNavigation().getGroupCount() < 2) {
			mViewNavigation.hide();
		}

		// The overlay draws tools through the engine controller. Until that controller exists, the
		// callback returns false and draws nothing.
		mViewTools = new ViewTools(mContext, canvas -> mProjectEngineController != null && mProjectEngineController.drawTools(canvas));

		addView(mViewTools);

		// The help set, and therefore mHelpInfo, exist only when help info was requested. Every
		// other use of mHelpInfo null-checks it.
		if (mShowHelpInfo) {
			mShowHelpInfoPerBarType = mViewBarTools.getToolTypeSet();
		}

		if (mShowHelpInfoPerBarType != null) {
			mHelpInfo = new ViewHelpInformation(mContext);
			mHelpInfo.setVisibility(View.GONE);
			addView(mHelpInfo);
		}

		mDrawController = new DrawController(UIS_Editor.this);
		// While draw mode is on, the engine view is GONE, so onLayout skips it, and high
		// resolution render jobs are delayed. Turning draw mode off makes the view visible again,
		// refreshes the navigation states if the navigation is shown, and resumes those jobs.
		mDrawController.setListener(new DrawController.ListenerDrawController() {

			@Override
			public void onDrawModeEnabled() {
				UIS_Editor.this.mViewProjectEngine.setVisibility(View.GONE);
				UIS_Editor.this.getPrjEngineCtrl().getEngineRender().setDelayHighResJobs(true);

			}

			@Override
			public void onDrawModeDisabled() {
				UIS_Editor.this.mViewProjectEngine.setVisibility(View.VISIBLE);
				if (mViewNavigation != null && mViewNavigation.isVisible()) {
					mViewNavigation.updateAllGroupStates();
				}
				UIS_Editor.this.getPrjEngineCtrl().getEngineRender().setDelayHighResJobs(false);
			}
		});

		// Runs the document through AreaHelper.fixDrawingAreas once when the editor opens. The
		// color profile tracking queue is cleared before onFileAdd starts queuing images.
		AreaHelper.fixDrawingAreas(getProjectData());
		((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().clearColorProfileTrackingQueue();

		((UIController) mController).postDelayed(() -> {
			// Half a second after construction, tool bar items are unselected. The bar controller
			// is null-checked because this runs later on the controller's queue.
			if (mDnDBarController != null) {
				mDnDBarController.unselectViewBarToolsItems();
			}
		}, 500);

		// The file picker selection is forcibly refreshed on the same 500 ms delay.
		getController().postDelayed(() -> UIS_Editor.this.updateFilepickerSelection(true), 500);
	}

	/**
	 * Stores the storyboard layer first, because resetOrderOfViews reads the flag when it reorders
	 * all children.
	 */
	private void moveStoryboardToForeground(boolean foreground) {
		mStoryboardIsInForeground = foreground;
		resetOrderOfViews();
	}

	/**
	 * Removes a child through the base class, passing false as the second argument.
	 */
	private void removeView(View view) {
		super.removeView(view, false);
	}

	/**
	 * Hides everything except the current project, or shows it again. Returns false if the state is unchanged.
	 */
	public boolean doAllOut(boolean enabled) {
		// Worked case: calling doAllOut(true) while the mode is already on returns false and does
		// nothing. Enabling applies and hides the action bar, hides the tool bar, blocks state
		// switches and then calls the subclass hook. Disabling reverses each step and also ends
		// any running action mode.
		if (enabled == mDoAllOutEnabled) {
			return false;
		}

		if (enabled) {
			UIController.CWActionbarConfigurator actionBar = getActionbarConfigurator();
			actionBar.apply();
			actionBar.hide();

			mViewBarTools.hide();

			mDoAllOutEnabled = true;
			((UIController) mController).post(() -> {
				// The view reset and the creation of the close button run later on the
				// controller's queue, not inside this call.
				mProjectEngineController.resetViewMatrix(true);
				mLeaveFullscreenButton = new LeaveFullscreenButton(mContext);
				addView(mLeaveFullscreenButton);
			});
			setStateSwitchAllowed(false);
			onAllOutEnabled();
		} else {
			UIController.CWActionbarConfigurator actionBar = getActionbarConfigurator();
			actionBar.apply();
			actionBar.show();


			mViewBarTools.show();

			mDoAllOutEnabled = false;
			// Ends any action mode still running on the restored action bar.
			actionBar.finishActionMode();
			((UIController) mController).post(() -> {
				// Removal is posted like the creation was. The field is nulled so that layout,
				// measure and z-ordering skip the button afterwards.
				removeView(mLeaveFullscreenButton);
				mLeaveFullscreenButton = null;
				mProjectEngineController.resetViewMatrix(true);
			});

			setStateSwitchAllowed(true);
			onAllOutDisabled();
		}

		return true;
	}

	/**
	 * Returns whether all out is enabled.
	 */
	private boolean isAllOutEnabled() {
		return mDoAllOutEnabled;
	}

	/**
	 * Video is enabled when the article has at least one addon category for the video storage
	 * addon; an article that cannot be found disables it. Afterwards, any model kind other than
	 * the two listed disables it regardless. For example, a non-empty addon set on a third model
	 * kind still ends up disabled.
	 */
	protected void enableOrDisableVideo(UICtrl controller) {
		CWResourcesFactory factory = controller.getCEWE().getModule(CWMResources.class).getFactory();
		try {
			Set<AddonCategory> articlesAddons = factory.getArticleProvider().getAddonCategories(getProject().getModel().get().getArticleIdAsInt(),
					PEE_Cewe.ADDONS_VIDEO_STORAGE);

			if (articlesAddons.size() > 0) {
				controller.setVideoEnabled(true);
			} else {
				controller.setVideoEnabled(false);
			}
		} catch (EntityNotFoundException e) {
			controller.setVideoEnabled(false);
			Log.d(getClass(), "Article not found: " + getProject().getModel().get().getArticleIdAsInt() + " " + e.getStackTrace());
		}

		// Video is only available for postcards and books
		if (!getProject().getProjectModelKind().equals("cwpostcard")
				&& !(getProject().getProjectModelKind().equals("cwbook"))) {
			controller.setVideoEnabled(false);
		}

	}

	public RecentColorController getRecentColorController() {
		return mRecentColorController;
	}

	public RecentColorController getRecentBackgroundColorController() {
		return mRecentBackgroundColorController;
	}

	public IBitmap createScreenshotFromEngine() {
		return createScreenshotFromEngine(null, null);
	}

	/**
	 * Renders the current engine state into a new bitmap the size of the engine view. The omit and
	 * on-top id lists apply only to this draw; both are reset to null afterwards, so the on-screen
	 * rendering is unaffected. The engine view must exist, so onAppear must have run.
	 */
	public IBitmap createScreenshotFromEngine(Collection<String> idsToOmit, Collection<String> idsToDrawOnTop) {
		IViewProjectEngineCewe viewProject = (IViewProjectEngineCewe) mViewProjectEngine;
		PRE_Cewe engineRender = viewProject.getProjectRenderEngine();

		engineRender.setElementsToDrawOnTop(idsToDrawOnTop);
		engineRender.setElementsToLeaveOut(idsToOmit);

		AndroidBitmap bitmap = AndroidGraphics.getInstance().createBitmap(mViewProjectEngine.getWidth(), mViewProjectEngine.getHeight());

		engineRender.draw(AndroidGraphics.getInstance().createCanvas(bitmap));

		engineRender.setElementsToLeaveOut(null);
		engineRender.setElementsToDrawOnTop(null);

		return bitmap;
	}

	protected ImageController getImageController() {
		return mImageController;
	}

	protected DnDContext getDnDContext() {
		return mDnDContext;
	}

	/**
	 * Menu resource for the action bar; subclasses can return a different one.
	 */
	protected int getActionBarMenu() {
		return R.menu.editor;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// If the reset item is missing, the method returns false before touching anything else.
		// When the reset item is present, the undo, redo and config items are assumed to be in the
		// same menu.
		if (menu.findItem(R.id.action_reset_matrix) == null) {
			return false;
		}
		// disable the reset view matrix item in fullscreen mode
		if (mProjectEngineController != null && mProjectEngineController.getEngineTouch() != null) {

			if (mProjectEngineController.getEngineTouch().isViewFullscreen()) {
				menu.findItem(R.id.action_reset_matrix).setEnabled(false);
			} else {
				menu.findItem(R.id.action_reset_matrix).setEnabled(true);
			}
		}

		CWProject<PrjDoc> project = getProject();

		MenuItem face = menu.findItem(R.id.action_center_faces);
		if (face != null) {
			face.setEnabled(true);
			// The face item is always enabled but visible only when the management console enables
			// the face detector.
			if (ViewManagementConsole.facedetectorEnabled()) {
				face.setVisible(true);
			} else {
				face.setVisible(false);
			}
		}

		// Undo and redo enablement is read from the project's history provider every time the menu
		// is built.
		menu.findItem(R.id.action_undo).setEnabled(project.getHistoryProvider(getProject()).canUndo());

		menu.findItem(R.id.action_redo).setEnabled(project.getHistoryProvider(getProject()).canRedo());

		menu.findItem(R.id.action_config).setVisible(showActionbarConfigProduct());

		MenuItem hlMenuItem = menu.findItem(R.id.action_switch_helpline);

		// The magnet icon reflects the current snapping state, once the engine controller exists.
		if (hlMenuItem != null && mProjectEngineController != null) {
			hlMenuItem.setIcon(mProjectEngineController.isSnappingEnabled() ? R.drawable.uis_editor_ic_action_magnet_on : R.drawable.uis_editor_ic_action_magnet_off);
		}
		return true;
	}

	protected MenuBarController createMenuBarController(UIS_Editor editor, CWProject<PrjDoc> project) {
		return new MenuBarController(this, getProject(), getImageController());
	}

	protected int getArticleIdForConfigView() {
		return getProject().getModel().get().getArticleIdAsInt();
	}

	/**
	 * Destroys any previous configuration view and builds a new one with the subclass additions.
	 * The dialog size rule depends on orientation. On Next, a changed project name is saved before
	 * onChangedConfigurations runs and the product name is refreshed.
	 */
	protected void onClickActionbarConfigProduct() {
		if (mViewConfig != null) {
			mViewConfig.destroy();
		}

		mViewConfig = new ViewConfiguration((UIController) mController, getArticleIdForConfigView(), getProject(), isProductNameEditable());
		addSpecificsToConfigView(mViewConfig);
		View content = mViewConfig.getContentView();
		// The shipping notice closes the dialog and switches forward to the price list, using
		// getPriceListSelectedCategory. The base implementation of that method throws
		// NotYetImplementedException.
		mViewConfig.setOnShippingNoticeListener(v -> {
			mDialogConfig.dismiss();
			ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, (UIController) mController, "", ((UIController) mController).getPriceListCategoriesForStandardSideMenu(),
					getPriceListSelectedCategory(), getProject());
		});

		String overridenTitle = getConfigTitle();
		if (overridenTitle == null) {
			overridenTitle = mContext.getString(R.string.actionbar_configurations);
		}

		boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// In portrait the content gets a minimum height of half the controller height; in
		// landscape a minimum width of two thirds of its width. Integer math multiplies first, so
		// a width of 1200 px gives 800 px and a height of 1600 px gives 800 px.
		de.brilaro.android.core.ui.dialogs.DialogBuilderContent.SizeSpecDlg spec = !landscape ? DialogBuilderContent.SizeSpecDlg
				.contentMinHeight(((UIController) mController).getHeight() * 1 / 2) : DialogBuilderContent.SizeSpecDlg.contentMinWidth(((UIController) mController).getWidth()
				* 2 / 3);

		mDialogConfig = UtilDialog.createOptionalFullscreenWrapped(UIController.getInstance(getContext()), content, overridenTitle, 0.80f, spec)
				.setBackButtonListener(dlg -> {
					mDialogConfig.dismiss();
				}).setNextButtonListener(dlg -> {

					String prjName = mViewConfig.getProjectName();
					// The name is saved only when it is non-empty and differs from the display
					// name. Clearing the field leaves the stored name unchanged.
					if (prjName.length() > 0 && !prjName.equals(getProject().getDisplayName())) {
						getProject().save(CWProject.SafeKind.Maintenance, transaction -> Scrapers.writeProjectName(transaction, prjName));
					}

					UIS_Editor.this.onChangedConfigurations();

					mViewConfig.updateProductName(getArticleIdForConfigView());

					mDialogConfig.dismiss();
				}).create();
		mDialogConfig.show();
	}

	/**
	 * The editor saves its project whenever the activity pauses while a project is open.
	 */
	@Override
	protected boolean needsSave() {
		return getProject() != null;
	}

	/**
	 * Runs the video check again against the project's current article and model kind.
	 */
	protected void onChangedConfigurations() {
		UIS_Editor.this.enableOrDisableVideo(mController);
	}

	protected ArticleCategory getPriceListSelectedCategory() {
		throw new NotYetImplementedException();
	}

	private ViewBarTools createViewBarTools() {
		return new ViewBarTools((UIController) mController);
	}

	@Override
	protected void onIssuesAction(List<Issue> issues) {
		// Only the first issue is acted on, and an empty list does nothing. The picker is
		// refreshed and tag removal is suppressed for the next page change before the issue's
		// group is selected. The area id is passed only for area issues and is null otherwise. An
		// issue without a group id selects nothing.
		if (issues.isEmpty()) {
			return;
		}

		Issue item = issues.get(0);

		updateFilepickerSelection(true);

		mProjectEngineController.dontRemoveTagsDuringNextPageChange();

		if (item.getGroupId() != null) {
			String areaId = null;
			if (item instanceof AreaIssue) {
				areaId = ((AreaIssue) item).getAreaId();
			}

			mProjectEngineController.select(item.getGroupId(), areaId);
		}
	}

	@Override
	protected IProductPreviewEngine getProductPreviewEngine() {
		// Returns null until onAppear has created the engine controller.
		return mProjectEngineController == null ? null : mProjectEngineController.getProductPreviewEngine();
	}

	@Override
	protected CWProject getProjectManager() {
		return mPrjManager;
	}

	/**
	 * Builds the article descriptor from the project's article ids, turning each id into a string
	 * by concatenation. For example, ids 123 and 456 become "123" and "456".
	 */
	DTArticles getDTArticles() {
		List<?> articleIds = getProject().getArticleIds();
		String[] articleIdsAsStrings = new String[articleIds.size()];
		for (int i = 0; i < articleIdsAsStrings.length; i++) {
			articleIdsAsStrings[i] = "" + articleIds.get(i);
		}
		return new DTArticles(DTArticles.CWArticles.create(articleIdsAsStrings));
	}

	/**
	 * Runs off the main thread. The bar controller saves its own state first, and the editor
	 * settings record the current group when the engine exists. Then, while holding the document's
	 * monitor, dependencies are gathered and the transaction writes the articles and, only if that
	 * succeeds, the dependencies. The save result is returned.
	 */
	@NotInMain
	@Override
	protected Result<None, DSErr> doSave(CWProject.SafeKind safeKind) throws InterruptedException {
		mDnDBarController.onSave();

		if (mProjectEngineController != null) {
			getProject().getModel().get().getEditorSettings().setActiveGroup(UIS_Editor.this.mProjectEngineController.getCurrentPrjGrpId());
		}

		synchronized (getProjectData()) {
			DTDependencies.CCWDependencies dependencies = new DTDependencies.CCWDependencies();
			getProjectData().gatherDependencies(dependencies);

			return getProject().save(safeKind, transaction ->
					CWProjectIndex.writeProjectArticles(transaction, getDTArticles()).ifOk(
							none -> CWProjectIndex.writeProjectDependencies(transaction, new DTDependencies(dependencies))));
		}
	}

	/**
	 * After the base order handling, cached images are cleared, the selection is dropped and any
	 * open bar is closed. All three controllers must already exist.
	 */
	@Override
	protected void onOrder(CWProject<PrjDoc> project) {
		super.onOrder(project);
		mImageController.clear();
		mProjectEngineController.clearSelection();
		mDnDBarController.close();
	}

	@Override
	public void activityOnResume() {
		super.activityOnResume();
		// On resume, error tags are removed from the active group, and the engine redraws only if
		// that removal changed something.
		if (mProjectEngineController != null) {
			if (mProjectEngineController.removeErrorTagsFromActiveGroup()) {
				// if there were changes, tell the engine to render updates
				mProjectEngineController.invalidate();
			}
		}
	}

	/**
	 * Copies the active page and the visibility of the current help onto the new one before
	 * swapping them. The first help starts at page 0 with its own visibility. dyn must be
	 * non-null, because its view is added without a check.
	 */
	public void addDynamicHelp(IDynamicHelp dyn) {
		int page = 0;
		if (mDynamicHelp != null) {
			page = mDynamicHelp.getActivePage();
			dyn.getView().setVisibility(mDynamicHelp.getView().getVisibility());
		}
		removeDynamicHelp();
		mDynamicHelp = dyn;
		if (mDynamicHelp != null) {
			mDynamicHelp.setActivePage(page);
		}
		addView(dyn.getView());
	}

	/**
	 * Any exception while removing the old view is swallowed, and the field is cleared in every
	 * case.
	 */
	public void removeDynamicHelp() {
		if (mDynamicHelp != null) {
			try {
				removeView(mDynamicHelp.getView());
			} catch (Exception e) {
				//ignore
			}
		}
		mDynamicHelp = null;
	}

	public IDynamicHelp getDynamicHelp() {
		return mDynamicHelp;
	}

	/**
	 * initViewEditor runs first, because everything after it uses the engine controller. With the
	 * fancy storyboard, a 60x60 dip preview engine is attached to the navigation after 3 s. If
	 * help exists, the photos bar opens and the help shows. After 2 s, edit tool drawing is
	 * enabled and a redraw is posted.
	 */
	@Override
	protected void onAppear() {
		super.onAppear();
		initViewEditor();
		final int size = UIProperties.dipToPix(60);

		CWMCustomization customizations = ((UIController)mController).getCEWE().getModule(CWMCustomization.class);
		if (customizations.getConfiguration().isFancyStoryboardEnabled()) {
			((UIController) mController).postDelayed(() -> {
				mPrevEngine = mProjectEngineController.createPreviewEngine(size, size);
				mViewNavigation.setPreviewEngine(mPrevEngine);
			}, 3000);
		}
		if (mHelpInfo != null) {
			openDndBarPhotos();
			mHelpInfo.show();
		}

		((UIController) mController).postDelayed(() -> {
			mProjectEngineController.getEngineEdit().setDrawViewToolsActive(true);
			mProjectEngineController.postInvalidateView();
		}, 2000);

		if (mProjectEngineController != null) {
			mProjectEngineController.setupDesignStyles();
		}
	}

	/**
	 * Each bringToFront lifts a child above all others, so the last call ends on top. Order from
	 * bottom: engine view, draw view, menu preview, loading bar, then tools, bars, tool bar and
	 * navigation. Navigation sits above the bars only when the storyboard is in the foreground.
	 * After that come the other menu views, close button, help, extra views, DnD layer, dynamic
	 * help, and the expanded image view on top.
	 */
	public void resetOrderOfViews() {
		mViewProjectEngine.bringToFront();
		if (mDrawController.isDrawModeEnabled()) {
			mDrawController.getView().bringToFront();
		}
		onBroughtToFrontPrjEngine();

		// bring the engine menu above prj engine
		View menuBarPreview = mMenuBarController.getViewPreview();
		menuBarPreview.bringToFront();


		mViewBarLoading.bringToFront();
		if (mStoryboardIsInForeground) {
			mViewTools.bringToFront();
			mDnDBarController.bringToFront();
			mViewBarTools.bringToFront();
			bringToolBarToFront();
			mViewNavigation.getView().bringToFront();
		} else {
			mViewNavigation.getView().bringToFront();
			mViewTools.bringToFront();
			mDnDBarController.bringToFront();
			mViewBarTools.bringToFront();
			bringToolBarToFront();
		}


		onBroughtToFrontNavigation();

		// now bring the other menu views to front
		for (View view : mMenuBarController.getViews()) {
			if (view == menuBarPreview) { // the menuBarPreview was already brought to front above
				continue;
			}
			view.bringToFront();
		}

		if (mLeaveFullscreenButton != null) {
			mLeaveFullscreenButton.bringToFront();
		}
		if (mHelpInfo != null) {
			mHelpInfo.bringToFront();
		}

		onBroughtToFrontHelpInfos();

		for (View view : mExtraViews) {
			view.bringToFront();
		}

		mViewDnDLayer.bringToFront();

		if (mDynamicHelp != null) {
			mDynamicHelp.getView().bringToFront();
		}

		mDnDBarController.getExpandedImageView().bringToFront();
	}

	/**
	 * Creates the engine controller and registers all its listeners. It then dispatches the
	 * current group, takes the engine view, adds it and the draw view, wires the DnD bars and
	 * content swapping, and starts lazy init. Finally it reorders the views, sets the project on
	 * the bars and opens the file picker bar.
	 */
	private final void initViewEditor() {
		mProjectEngineController = createPrjEngineCtrl(getController());
		mProjectEngineController.setListenerTools(new ViewTools.ListenerTools() {
			@Override
			public void drawTools() {
				if (mViewTools != null) {
					mViewTools.invalidate();
				}
			}
		});

		mProjectEngineController.setListenerRender(new AbsProjectEngineController.ListenerOnRender<GroupId>() {

			// Per-listener flag. The first completed render updates the navigation and, for
			// multi-page projects, requests layout, sets padding and resets the view matrix. This
			// happens only once.
			boolean mRenderedFirstTime = false;

			@Override
			public void onRender(float progress) {
				mViewBarLoading.setProgress(progress);

			}

			@Override
			public void onRendered(GroupId e) {
				mViewBarLoading.setProgress(1f);
				if (!mRenderedFirstTime) {

					mRenderedFirstTime = true;

					updateNavigation(getPrjNavigation().getCurrentGrpId());

					if (getPrjNavigation().getGroupCount() > 1) {
						((UIController) mController).requestLayout();
						setPrjEnginePadding(e);
						mProjectEngineController.resetViewMatrix(true);
					}
				}
			}

			@Override
			public void onRenderFailed(Throwable cause) {

			}

			@Override
			public void onRender() {
				mViewBarLoading.setProgress(0f);
			}
		});

		mProjectEngineController.setListenerOnSelectObject(new AbsProjectEngineController.ListenerOnSelectObject() {
			@Override
			public void onSelectObject(String o) {
				mMenuBarController.open(o);
			}

			@Override
			public void onClearSelection() {
				mMenuBarController.close();
			}
		});

		mProjectEngineController.setListenerOnToolModeChanged(new PTE_Cewe.ListenerOnToolModeChanged() {

			// Remembers the previous mode so that returning to NONE straight after content swap
			// does not show the menu bar again after swap mode toggled it. Trace: SWAP toggles;
			// NONE after SWAP does nothing; NONE after any other mode shows; every other mode
			// hides.
			ToolMode lastToolMode = ToolMode.NONE;

			@Override
			public void onToolModeChanged(ToolMode toolMode) {
				if (toolMode == ToolMode.NONE || toolMode == ToolMode.SEL_AREA_SWAP_CONTENT) {
					if (toolMode == ToolMode.SEL_AREA_SWAP_CONTENT) {
						mMenuBarController.toggle();
					} else {
						if (lastToolMode != ToolMode.SEL_AREA_SWAP_CONTENT) {
							mMenuBarController.show();
						}
					}
				} else {
					mMenuBarController.hide();
				}
				lastToolMode = toolMode;
			}
		});

		mProjectEngineController.setListenerViewMatrix(new IProjectTouchEngine.ListenerViewMatrix() {

			@Override
			public void onViewMatrixStart() {
				mMenuBarController.hide();
			}

			@Override
			public void onViewMatrixChanged(IMatrix matrix) {

			}

			@Override
			public void onViewMatrixEnd() {
				mMenuBarController.show();
			}
		});

		// If an ACTION_DOWN closes an open DnD bar or cancels the effects preview, the whole
		// gesture is consumed: handled stays true until ACTION_UP or ACTION_CANCEL resets it.
		// Otherwise the listener returns false so the engine handles the touch. Once the engine
		// reports content swapping, later events are also forwarded to the DnD context.
		mProjectEngineController.getView(mContext).setOnTouchListener(new View.OnTouchListener() {
			private boolean handled = false;
			private boolean isSwapping = false;

			@TargetApi(19)
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				if (DEBUG_TOUCH_EVENTS) {
					if (API.SDK_CURRENT >= 19) {
						Log.d(getClass(), "### ViewPrjEngineCewe: " + MotionEvent.actionToString(event.getAction()));
					}
				}

				if (action == MotionEvent.ACTION_DOWN) {
					isSwapping = false;
					// Captured before either branch below can close anything.
					mMenuBarVisibleOnTouchDown = mMenuBarController.isMenuBarVisible();
					handled = false;
					if (mDnDBarController.isOpen()) {
						mDnDBarController.close();
						handled = true;
						return true;
					}
					if (mMenuBarController.isEffectsPreviewVisible()) {
						mMenuBarController.cancelEffectsPreview();
						handled = true;
						return true;
					}
				}

				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					isSwapping = false;
					if (handled == true) {
						handled = false;
						return true;
					}
				}

				if (handled == true) {
					return true;
				}

				// isSwapping latches: once it is true, it stays true until the gesture ends, even
				// if the engine stops reporting swapping.
				if (!isSwapping) {
					isSwapping = mProjectEngineController.isSwappingContent();
				}
				if (isSwapping) {
					mDnDContext.onTouch(event);
				}

				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					isSwapping = false;
				}

				return false;
			}

		});

		mProjectEngineController.setListenerOnModifyArea(new AbsPrjEngineCtrl.ListenerOnModifyArea() {
			@Override
			public void onModifyStart(String areaId, AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType modifyType) {
				// Tool info bars are shown at the start of an edit only when an area is selected.
				Area area = mProjectEngineController.getSelArea();
				if (area == null) {
					return;
				}
				if (modifyType == AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType.INNER_MATRIX && area.hasAbstraction(AreaHtml.class)) {
					// do not show any information bars for html texts moving in an area
					return;
				}
				mDnDBarController.showToolInfos(modifyType);
			}

			@Override
			public void onModify(String areaId, AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType modifyType) {
				// Each modify step refreshes the info bar with the current area geometry.
				updateInfoBar();
			}

			@Override
			public void onModifyEnd(String areaId, AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType modifyType) {
				mDnDBarController.hideToolInfos();
			}
		});

		// An object click disables the engine view for 500 ms while the menu bar enters edit mode,
		// using the visibility captured at touch down.
		mProjectEngineController.setListenerOnClickObjSel((newSel) -> {
			mViewProjectEngine.setEnabled(false);
			mMenuBarController.edit(mMenuBarVisibleOnTouchDown);
			((UIController) mController).postDelayed(() -> mViewProjectEngine.setEnabled(true), 500);
		});
		mProjectEngineController.setListenerOnChangeGroupId(grpId -> dispatchChangeGrpId(grpId));
		mProjectEngineController.setListenerOnInvalidate(grpId -> onInvalidate(grpId));
		// A viewport change recomputes the engine padding for the current group.
		mProjectEngineController.setListenerOnSetViewport((w, h) -> setPrjEnginePadding(mProjectEngineController.getCurrentPrjGrpId()));
		mProjectEngineController.setListenerOnImage(new PEE_Cewe.ListenerOnFile() {

			// A removed image leaves the picker selection. An added image gets colour profile
			// tracking and joins the selection.
			@Override
			public void onFileRemove(Id imageId) {
				mDnDBarController.remImageToSelection(imageId);
			}

			@Override
			public void onFileAdd(Id imageId) {
				((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().trackNextColorProfile(imageId);
				mDnDBarController.addImageToSelection(imageId);
				// queue a preview update for the added image
				UIS_Editor.this.getPrjEngineCtrl().getImagePreviews().queuePreviewUpdate(getProject().getDSPool(), imageId);
			}
		});

		mProjectEngineController.setListenerOnVideo((imageId, videoId, isPoster) -> {
			mMenuBarController.configureTranscoding(videoId);
			mMenuBarController.onAreaEditVideo(imageId, videoId, isPoster);
		});

		// A snapshot updates the undo and redo buttons, triggers auto save and refreshes the
		// navigation states. Undo and redo run the same steps. Both reset the view after a page
		// resize or settings change and invalidate every group preview after page add, remove or
		// swap or a multiple background change. Both show a toast when the action text is
		// non-empty.
		mProjectEngineController.setListenerHistory(new AbsProjectEngineController.ListenerHistory() {

			@Override
			public void onUndoSnapshot() {
				updateUndoRedoButtons();
				autoSaveIfNeeded();
				if (mViewNavigation.isVisible()) {
					mViewNavigation.updateAllGroupStates();
				}
			}

			@Override
			public void onUndo(HistoryAction action) {
				updateUndoRedoButtons();
				mDnDBarController.updateFilePickerSelection(false);

				onUndoneRedone(action);
				mDnDBarController.close();

				if (action == HistoryAction.RESIZE_PAGE || action == HistoryAction.PROJECT_SETTINGS_CHANGED) {
					mProjectEngineController.resetViewMatrix(true);
				}
				if ((action == HistoryAction.ADD_PAGES
						|| action == HistoryAction.REMOVE_PAGES
						|| action == HistoryAction.SWAP_PAGES
						|| action == HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED) && mPrevEngine != null) {
					// Previews of all groups are invalidated, not only the current one, because
					// these actions affect several pages.
					for (Group g : getProjectData().getGroups()) {
						mPrevEngine.invalidateGroupPreview(g.getId());
					}
				}
				if (mViewNavigation != null && mViewNavigation.isVisible()) {
					mViewNavigation.updateAllGroupStates();
				}

				if (!action.getDisplayedText(mContext).isEmpty()) {
					Toast.makeText(mContext, mContext.getString(R.string.actionbar_undo) + ": " + action.getDisplayedText(mContext), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onRedo(HistoryAction action) {
				updateUndoRedoButtons();
				mDnDBarController.updateFilePickerSelection(false);

				onUndoneRedone(action);
				mDnDBarController.close();

				if (action == HistoryAction.RESIZE_PAGE || action == HistoryAction.PROJECT_SETTINGS_CHANGED) {
					mProjectEngineController.resetViewMatrix(true);
				}
				if ((action == HistoryAction.ADD_PAGES
						|| action == HistoryAction.REMOVE_PAGES
						|| action == HistoryAction.SWAP_PAGES
						|| action == HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED) && mPrevEngine != null) {
					for (Group g : getProjectData().getGroups()) {
						mPrevEngine.invalidateGroupPreview(g.getId());
					}
				}
				if (mViewNavigation != null && mViewNavigation.isVisible()) {
					mViewNavigation.updateAllGroupStates();
				}

				if (!action.getDisplayedText(mContext).isEmpty()) {
					Toast.makeText(mContext, mContext.getString(R.string.actionbar_redo) + ": " + action.getDisplayedText(mContext), Toast.LENGTH_SHORT).show();
				}
			}
		});

		mProjectEngineController.setListenerOnPrjOrientationChanged((orientation, preview) -> {
			mMenuBarController.notifyOrientationChanged(orientation);
			mDnDBarController.notifyOrientationChanged(orientation, preview);
		});

		mProjectEngineController.setListenerOnTemplate(new PEE_Cewe.ListenerOnTemplate() {

			@Override
			public void onTemplateSet(Template template) {
			}

			@Override
			public void onTemplate(Template t) {
			}
		});
		// Returns the navigation rectangle of the area's group, shifted into engine view
		// coordinates by subtracting the engine top and adding the navigation top. A rectangle
		// narrower or shorter than 0.001 is widened to 1 unit; for example, left = right = 50
		// becomes right = 51.
		mProjectEngineController.setSwapDiffGroupProvider((area) -> {
			RectF rect = mViewNavigation.getViewRectOfNavElement(area.getParentGroup().getId());
			rect.offset(0, -mViewProjectEngine.getTop() + mViewNavigation.getView().getTop());
			if (rect.width() < 0.001) {
				rect.right = rect.left + 1;
			}
			if (rect.height() < 0.001) {
				rect.bottom = rect.top + 1;
			}
			return rect;
		});

		// The effects preview is hidden when the effect list is null or has exactly one entry. Any
		// other count, including zero or two, shows it.
		mProjectEngineController.setListenerOnContent(image -> {
			List<FilterSettings> imageEffects = image.getImageEffects();

			boolean hasNoEffectsNonDefaultFilter = false;
			if (imageEffects == null || imageEffects.size() == 1) {
				hasNoEffectsNonDefaultFilter = true;
			}

			if (hasNoEffectsNonDefaultFilter) {
				mMenuBarController.showEffectsPreview(false);
			} else {
				mMenuBarController.showEffectsPreview(true);
			}

		});
		// A fullscreen change reapplies the action bar. In all-out mode the bar is hidden again in
		// a posted call, so it stays hidden.
		mProjectEngineController.getEngineTouch().setListenerOnFullscreenChanged((isFullscreen) -> {
			getActionbarConfigurator().apply();
			if (mDoAllOutEnabled) {
				this.getController().post(() -> getActionbarConfigurator().hide());
			}
		});

		// The initial dispatch updates the navigation, the bar group and the padding before the
		// engine view is added.
		dispatchChangeGrpId(mProjectEngineController.getCurrentPrjGrpId());

		mViewProjectEngine = mProjectEngineController.getView(mContext);

		addView(mViewProjectEngine);
		addView(mDrawController.getView());

		mDnDBarController.setViewProjectEngine(mViewProjectEngine);

		// Swap wiring needs the engine controller. Afterwards the lazyInit future is handed to the
		// controller, and the rest of setup does not wait for it.
		initDnDSwapContent();

		((UIController) mController).handleFuture(mProjectEngineController.lazyInit());

		resetOrderOfViews();
		updateUndoRedoButtons();

		mDnDBarController.setProject((CWProject) getProject());

		checkCachedActions();

		// The file picker bar opens every time onAppear runs.
		mDnDBarController.open(AbsBarController.TT_FilePicker.class);

		if (mViewNavigation != null && mViewNavigation.isVisible()) {
			mViewNavigation.updateAllGroupStates();
		}
	}

	/**
	 * Starts authorization for the image's source. Whether that completes or fails, all areas of
	 * that data source are checked again. Returns NIL immediately, before the future finishes.
	 */
	None resolveAreaImageDoingAuth(Area area, AreaImage areaImage) {
		revolveDoAuth(areaImage.getImage(), mContext.getResources().getQuantityString(R.plurals.pb_check_files_could_not_access, 1))
				.addCallback(new PostFutureCallback<DTO>() {
					@Override
					protected void onCompleted(DTO result) {
						super.onCompleted(result);
						checkAreaAuthentication(areaImage.getImage().getDataSourceId());
					}

					@Override
					protected void onFailed(Throwable t) {
						super.onFailed(t);
						checkAreaAuthentication(areaImage.getImage().getDataSourceId());
					}
				});

		return None.NIL;
	}

	/**
	 * Checks each non-empty image area on the given data source. If its stored exception traces to
	 * an AuthenticationDenied DSErr, the area's issue flags are cleared, it is marked ALL_OK and
	 * the exception is dropped. Other exceptions go to the unmatched branch and are left as they
	 * are. Afterwards the picker is refreshed and the engine redrawn.
	 */
	private void checkAreaAuthentication(String dsId) {
		for (Group g : getProjectData().getGroups()) {
			for (Area a : g.getSortedAreas()) {
				if (a.hasAbstraction(AreaImage.class)) {
					AreaImage ai = a.getAbstraction(AreaImage.class);
					if (!ai.isEmpty() && ai.getImage().getDataSourceId().equals(dsId)) {
						Throwable e = getProjectData().getException(a.getId());
						if (e != null) {
							Lang.matchTrace(e, Lang.unmatched(e2 -> std.Result.none()), Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, dErr -> {
								mAreaHelper.clearAllIssueFlags(a);
								a.getMarkerHelper().changeStateTo(Markers.AreaState.ALL_OK);
								getProjectData().removeException(a.getId());
								return std.Result.none();
							}));
						}
					}
				}
			}
		}
		updateFilepickerSelection(true);
		mProjectEngineController.invalidate();
	}

	/**
	 * Marks every non-empty image area from the data source with a missing-resource issue that
	 * carries AuthenticationDenied, then refreshes the picker and redraws the engine.
	 */
	private void setMissingAreaAuthentication(String dsId) {
		for (Group g : getProjectData().getGroups()) {
			for (Area a : g.getSortedAreas()) {
				if (a.hasAbstraction(AreaImage.class)) {
					AreaImage ai = a.getAbstraction(AreaImage.class);
					if (!ai.isEmpty() && ai.getImage().getDataSourceId().equals(dsId)) {
						AreaHelper.setIssueResMissing(ai, new DSErr(DSErr.DSErrType.AuthenticationDenied).asException());
					}
				}
			}
		}
		updateFilepickerSelection(true);
		mProjectEngineController.invalidate();
	}

	/**
	 * With no selection nothing is updated. Image areas also report DPI, truncated by the int cast
	 * so 299.7 shows as 299, plus a resolution-quality warning. Other areas report only geometry
	 * and snapping.
	 */
	private void updateInfoBar() {
		Area area = mProjectEngineController.getSelArea();
		if (area != null) {
			if (area.getType() == AreaType.Image) {
				AreaImage areaImage = area.getAbstraction(AreaImage.class);
				AreaHelper.ResQuality rq = mAreaHelper.checkResQuality(areaImage);
				int dpi = (int) areaImage.getDPI();

				mDnDBarController.getInfoBar().setInfoAreaImage(area.getLeft(), area.getTop(), area.getWidth(), area.getHeight(), area.getRotation(), dpi, mProjectEngineController
						.isSnappingEnabled());
				mDnDBarController.getInfoBar().setWarningResState(rq);
			} else {
				mDnDBarController.getInfoBar().setInfoArea(area.getLeft(), area.getTop(), area.getWidth(), area.getHeight(), area.getRotation(), mProjectEngineController
						.isSnappingEnabled());
			}
		}
	}

	/**
	 * Touch bounds are invalidated before the view matrix is reset, so the reset uses the bounds
	 * of the resized page.
	 */
	protected void onUndoneRedone(HistoryAction action) {
		if (action == HistoryAction.RESIZE_PAGE || action == HistoryAction.PROJECT_SETTINGS_CHANGED) {
			mProjectEngineController.getEngineTouch().invalidateBounds();
			mProjectEngineController.resetViewMatrix(true);
		}
	}

	/**
	 * Trace: visible with fewer than two groups hides; visible otherwise follows the group; hidden
	 * with more than one group follows the group and shows. Hidden with one group stays hidden.
	 */
	private void updateNavigation(GroupId currentPrjGrpId) {
		long start = PerfCtr.startMeasure();
		if (mViewNavigation.isVisible()) {
			if (getPrjNavigation().getGroupCount() < 2) {
				mViewNavigation.hide();
			} else {
				mViewNavigation.setGroupId(currentPrjGrpId);
			}
		} else {
			if (getPrjNavigation().getGroupCount() > 1) {
				mViewNavigation.setGroupId(currentPrjGrpId);
				mViewNavigation.show();
			}
		}
		PerfCtr.stopMeasure("updateNavigation", start);
	}

	protected void onInvalidate(GroupId grpId) {
		updateNavigation(grpId);
	}

	/**
	 * The navigation is updated first, because bottom padding depends on whether it is visible.
	 * Then come the bar group, the padding and the subclass hook.
	 */
	private void dispatchChangeGrpId(GroupId grpId) {
		updateNavigation(grpId);
		mDnDBarController.setProjectGroupId(grpId);
		setPrjEnginePadding(grpId);
		onGrpIdChanged(grpId);
	}

	/**
	 * All four padding values come from overridable getters that receive the group id.
	 */
	protected void setPrjEnginePadding(GroupId grpId) {
		mProjectEngineController.setPadding(getPaddingLeft(grpId), getPaddingTop(grpId), getPaddingRight(grpId), getPaddingBottom(grpId));
	}

	protected float getPaddingLeft(GroupId grpId) {
		return UIProperties.dipToPix(12);
	}

	protected float getPaddingTop(GroupId grpId) {
		return UIProperties.dipToPix(8);
	}

	protected float getPaddingRight(GroupId grpId) {
		return UIProperties.dipToPix(12);
	}

	protected float getPaddingBottom(GroupId grpId) {
		// When the navigation is visible and respected in layout, the engine leaves its solid
		// height free at the bottom. For example, a 150 px solid height gives 150 px padding.
		// Otherwise the padding is 8 dip.
		return mViewNavigation.isVisible() && mViewNavigation.getRespectInLayout() ? mViewNavigation.getSolidHeight() : UIProperties.dipToPix(8);
	}

	private void updateUndoRedoButtons() {
		getActionbarConfigurator().apply();
	}

	/**
	 * Wraps the engine view as an export-only drag source. Content dragged out uses
	 * DnDEHandlerPrjEngine, nothing can be dropped on the engine view, and drag progress goes to
	 * DnDListenerSwapContent.
	 */
	private void initDnDSwapContent() {
		final IViewProjectEngineCewe viewPrj = (IViewProjectEngineCewe) mProjectEngineController.getView(mContext);

		new DnDViewWrapper((View) viewPrj, mDnDContext, false, 0) {

			DnDEHandlerPrjEngine mDndExporter = new DnDEHandlerPrjEngine(mContext, viewPrj, mProjectEngineController);

			@Override
			public ImportHandler getImportHandler() {
				return null;
			}

			@Override
			public ExportHandler getExportHandler() {
				return mDndExporter;
			}

			@Override
			public boolean canExport() {
				return true;
			}

			@Override
			public boolean canImport() {
				return false;
			}
		}.setDragSourceListener(new DnDListenerSwapContent());
	}

	/**
	 * Stacks children from top t: the tool bar when visible, then the engine, tools and draw view,
	 * all starting just below it. The bar controller lays out its bars and returns the top for the
	 * loading bar. The DnD layer covers the area from t.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		int topLayout = t;

		if (mViewBarTools.getVisibility() == View.VISIBLE) {
			mViewBarTools.layout(0, t, mViewBarTools.getMeasuredWidth(), t + mViewBarTools.getMeasuredHeight());
			topLayout += mViewBarTools.getMeasuredHeight();
		}
		if (mViewProjectEngine != null && mViewProjectEngine.getVisibility() != View.GONE) {
			mViewProjectEngine.layout(0, topLayout, mViewProjectEngine.getMeasuredWidth(), topLayout + mViewProjectEngine.getMeasuredHeight());
		}

		if (mViewTools != null && mViewTools.getVisibility() != View.GONE) {
			mViewTools.layout(0, topLayout, mViewTools.getMeasuredWidth(), topLayout + mViewTools.getMeasuredHeight());
		}

		if (mDrawController.isDrawModeEnabled()) {
			mDrawController.getView().layout(0, topLayout, mDrawController.getView().getMeasuredWidth(), topLayout + mDrawController.getView().getMeasuredHeight());
		}
		int top1 = mDnDBarController.onLayout(topLayout);

		mViewBarLoading.layout(0, top1, mViewBarLoading.getMeasuredWidth(), top1 + mViewBarLoading.getMeasuredHeight());

		// When the bar controller needs another pass, a layout request is posted instead of being
		// issued during this layout.
		if (mDnDBarController.needMoreLayout()) {
			((UIController) mController).postRequestLayout();
		}

		mViewDnDLayer.layout(0, t, mViewDnDLayer.getMeasuredWidth(), t + mViewDnDLayer.getMeasuredHeight());

		final int w = ((UIController) mController).getWidth();
		final int h = ((UIController) mController).getHeight();

		// The menu bars start below the tool bar, or at 0 while all-out mode hides it.
		final int menuBarTop = isAllOutEnabled() ? 0 : mViewBarTools.getBottom();
		mMenuBarController.onLayout(0, menuBarTop, w, h, mDnDBarController.getBarHeightCurrent());

		if (mViewNavigation.isVisible()) {
			// The navigation view is laid out at the screen bottom, from h minus its measured height to h.
			int navHeight = h;
			navHeight -= mViewNavigation.getView().getMeasuredHeight();
			mViewNavigation.getView().layout(0, navHeight, 0 + mViewNavigation.getView().getMeasuredWidth(), navHeight + mViewNavigation.getView().getMeasuredHeight());
			// The navigation is told where the tools area starts, so it knows the tool bar offset.
			mViewNavigation.setStartOfViewTools(topLayout);
		}

		if (mLeaveFullscreenButton != null) {
			final int margin = UIProperties.GetMarginMin();
			// The close button sits at the right edge: left is w minus its width minus the margin,
			// top is 0, bottom is the margin plus its height.
			mLeaveFullscreenButton.layout(w - mLeaveFullscreenButton.getMeasuredWidth() - margin, 0, w, margin + mLeaveFullscreenButton.getMeasuredHeight());
			mLeaveFullscreenButton.bringToFront();
		}

		if (mHelpInfo != null) {
			mHelpInfo.layout(0, t, mHelpInfo.getMeasuredWidth(), mHelpInfo.getMeasuredHeight());
		}

		if (mDynamicHelp != null) {
			// Dynamic help covers the whole controller area. Its top padding equals the tool bar
			// height plus t, so its content starts below the tool bar.
			mDynamicHelp.getView().setPadding(0, mViewBarTools.getMeasuredHeight() + t, 0, 0);
			mDynamicHelp.getView().layout(l, 0, w, h);
			mDynamicHelp.getView().bringToFront();
		}

		for (View view : mExtraViews) {
			view.layout(l, t, r, b);
		}
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The engine, tools and draw view get the full width and the height minus the visible tool
		// bar. For example, hsize 1000 with an 80 px tool bar gives 920. The tool bar is measured
		// even when hidden, so its height is known.
		int wsize = View.MeasureSpec.getSize(widthMeasureSpec);
		int hsize = View.MeasureSpec.getSize(heightMeasureSpec);

		int additionalHeight = 0;

		int toolsMeasureSpecWidth = View.MeasureSpec.makeMeasureSpec(wsize, View.MeasureSpec.EXACTLY);
		int toolsMeasureSpecHeight = View.MeasureSpec.makeMeasureSpec(mViewBarToolsHeight, View.MeasureSpec.EXACTLY);
		mViewBarTools.measure(toolsMeasureSpecWidth, toolsMeasureSpecHeight);
		if (mViewBarTools.getVisibility() == View.VISIBLE) {
			additionalHeight += mViewBarTools.getMeasuredHeight();
		}

		mViewBarLoading.measure(toolsMeasureSpecWidth, heightMeasureSpec);

		mDnDBarController.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mViewProjectEngine != null) {
			int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(wsize, View.MeasureSpec.EXACTLY);
			int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(hsize - additionalHeight, View.MeasureSpec.EXACTLY);
			mViewProjectEngine.measure(wMeasureSpec, hMeasureSpec);
		}

		if (mViewTools != null) {
			int tmpWidth = View.MeasureSpec.makeMeasureSpec(wsize, View.MeasureSpec.EXACTLY);
			int tmpHeight = View.MeasureSpec.makeMeasureSpec(hsize - additionalHeight, View.MeasureSpec.EXACTLY);
			mViewTools.measure(tmpWidth, tmpHeight);
		}

		if (mDrawController.isDrawModeEnabled()) {
			int tmpWidth = View.MeasureSpec.makeMeasureSpec(wsize, View.MeasureSpec.EXACTLY);
			int tmpHeight = View.MeasureSpec.makeMeasureSpec(hsize - additionalHeight, View.MeasureSpec.EXACTLY);
			mDrawController.getView().measure(tmpWidth, tmpHeight);
		}

		mMenuBarController.onMeasure(wsize, hsize - additionalHeight, mDnDBarController.getBarHeightCurrent());

		{
			final int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(wsize, View.MeasureSpec.EXACTLY);
			final int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(hsize, View.MeasureSpec.EXACTLY);
			mViewDnDLayer.measure(wMeasureSpec, hMeasureSpec);
		}

		int hsizeWithToolBar = hsize;
		if (getToolBar().isRespectInLayout() && getToolBar().getVisibility() == View.VISIBLE) {
			// The toolbar isn't part of this view, but its height is needed.
			hsizeWithToolBar = hsize + getToolBar().getMeasuredHeight();
		}
		// The navigation and dynamic help may use up to the height including the toolbar when the
		// toolbar is visible and respected in layout.
		if (mViewNavigation.getView().getVisibility() == View.VISIBLE) {
			final int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(wsize, View.MeasureSpec.EXACTLY);
			final int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(hsizeWithToolBar, View.MeasureSpec.AT_MOST);
			mViewNavigation.getView().measure(wMeasureSpec, hMeasureSpec);
		}

		if (mDynamicHelp != null) {
			final int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(wsize, View.MeasureSpec.AT_MOST);
			final int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(hsizeWithToolBar, View.MeasureSpec.AT_MOST);
			mDynamicHelp.getView().measure(wMeasureSpec, hMeasureSpec);
		}

		if (mHelpInfo != null) {
			final int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(wsize, View.MeasureSpec.AT_MOST);
			final int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(hsize, View.MeasureSpec.AT_MOST);
			mHelpInfo.measure(wMeasureSpec, hMeasureSpec);
		}

		if (mLeaveFullscreenButton != null) {
			// The close button is measured as a square whose side is half of
			// UIProperties.GetMinSize().
			final int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(UIProperties.GetMinSize() / 2, View.MeasureSpec.EXACTLY);
			final int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(UIProperties.GetMinSize() / 2, View.MeasureSpec.EXACTLY);
			mLeaveFullscreenButton.measure(wMeasureSpec, hMeasureSpec);
		}

		for (View view : mExtraViews) {
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public String getName() {
		return UIS_Editor.class.getName();
	}

	@Override
	protected void release() {
		// Destroys the engine controller, the bars and the registered destroyables before the tool
		// bar subtree and the base state. The engine controller is dereferenced here, so onAppear
		// must have run.
		mProjectEngineController.destroy();

		mDnDBarController.destroy();
		mDestroyables.destroy();

		destroyRecursive(mViewBarTools);

		super.release();
	}

	@Override
	protected final boolean releasePriorStateChange(Runnable afterStateChange) {
		if (mPrevEngine != null) {
			mPrevEngine.destroy();
		}
		if (mViewConfig != null) {
			mViewConfig.destroy();
			mViewConfig = null;
		}
		if (mViewNavigation != null) {
			mViewNavigation.destroy();
		}
		return super.releasePriorStateChange(afterStateChange);
	}

	@Override
	public boolean dispatchBackButtonClick() {
		if (mDnDBarController.getExpandedImageView().onBackButtonPress()) {
			return true;
		}
		if (mDnDBarController.onBackButtonPress()) {
			return true;
		}

		if (mDynamicHelp != null && mDynamicHelp.getView().getVisibility() == View.VISIBLE) {
			mDynamicHelp.getView().setVisibility(View.GONE);
			return true;
		}

		if (isAllOutEnabled()) {
			doAllOut(false);
			return true;
		}

		if (System.currentTimeMillis() - mTimeFirstBackButtonClick < 3500) {
			goBackToPriorUIState();
		} else {
			mTimeFirstBackButtonClick = System.currentTimeMillis();
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.editor_note_leave_editor), Toast.LENGTH_SHORT).show();
		}

		return true;
	}

	public ViewBarTools getViewToolsBar() {
		return mViewBarTools;
	}

	public PrjEngineCtrl getPrjEngineCtrl() {
		return mProjectEngineController;
	}

	public int getBottomOfLoadingBar() {
		return mViewBarLoading.getBottom();
	}

	protected final PrjDoc getProjectData() {
		return getProject().getModel().get();
	}

	@Override
	protected void onCheckCancel(CWProject<PrjDoc> project) {
		// After a cancelled check, the picker selection is refreshed, a redraw is posted and the
		// shared DSStateChecker is cleared.
		super.onCheckCancel(project);
		mDnDBarController.updateFilePickerSelection(false);
		((UIController) mController).post(() -> getPrjEngineCtrl().invalidate());
		DSStateChecker.get().clear();
	}

	/**
	 * Called from initViewEditor when the editor appears; the result is kept as the engine
	 * controller from then on.
	 */
	protected abstract PrjEngineCtrl createPrjEngineCtrl(UICtrl controller);

	/**
	 * Called from the constructor, when getPrjEngineCtrl still returns null, and again for group
	 * counts during navigation updates.
	 */
	protected abstract IProjectNavigation getPrjNavigation();

	/**
	 * Called once in the constructor, before the navigation and help views exist. modelKind2
	 * receives the project's model kind.
	 */
	protected abstract AbsBarController createBarController(String modelKind2, UIS_Editor uisEditor, DnDViewLayer viewDnDLayer, ViewBarTools barTools, DnDContext dndContext);

	protected boolean isProductNameEditable() {
		return true;
	}

	protected boolean showActionbarConfigProduct() {
		return false;
	}

	protected String getConfigTitle() {
		return null;
	}

	protected void addSpecificsToConfigView(ViewConfiguration viewConfig) {
	}

	protected void onGrpIdChanged(GroupId grpId) {
	}

	protected void onAllOutDisabled() {
	}

	protected void onAllOutEnabled() {
	}

	protected void onBroughtToFrontHelpInfos() {
	}

	protected void onBroughtToFrontNavigation() {
	}

	protected void onBroughtToFrontPrjEngine() {
	}

	public void closeDnDBar() {
		this.mDnDBarController.close();
	}

	protected void onDnDBarOpened(IBarDnD bar) {
	}

	protected void onDnDBarClosed(IBarDnD bar) {
	}

	/**
	 * Empty here. onAppear calls it before showing help info.
	 */
	public void openDndBarPhotos() {
	}

	public DrawController getDrawController() {
		return mDrawController;
	}

	/**
	 * Shows the navigation only when the project has at least two groups; see updateNavigation.
	 */
	public void showNavigation() {
		updateNavigation(mProjectEngineController.getCurrentPrjGrpId());
	}

	public void hideNavigation() {
		mViewNavigation.hide();
	}

	/**
	 * Selects the area in the engine, then opens the menu bar for it in edit mode, passing true as
	 * the visibility.
	 */
	public void select(String areaId) {
		mProjectEngineController.select(areaId);
		mMenuBarController.open(areaId);
		mMenuBarController.edit(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		((UIController) mController).postDelayed(new Runnable() {
			@Override
			public void run() {
				// After 100 ms the view matrix is reset, or the runnable retries every 100 ms
				// until the engine controller exists. createDynamicHelp runs on every pass,
				// including the passes that reschedule.
				if (mProjectEngineController != null) {
					mProjectEngineController.resetViewMatrix(false, true);
				} else {
					((UIController) mController).postDelayed(this, 100);
				}
				createDynamicHelp(mShowHelpInfo);
			}
		}, 100);

	}

	/**
	 * Empty hook; the configuration change handler calls it with the stored help flag.
	 */
	protected void createDynamicHelp(boolean showHelpInformation) {

	}

	public void updateFilepickerSelection(boolean force) {
		if (mDnDBarController != null) {

			mDnDBarController.updateFilePickerSelection(force);
		}
	}

	/**
	 * A new project forces a picker refresh so the selection matches its images.
	 */
	@Override
	protected void setProject(CWProject<PrjDoc> prj) {
		super.setProject(prj);
		updateFilepickerSelection(true);
	}

	/**
	 * A rotatable configuration follows the sensor; otherwise the screen stays in landscape,
	 * either way up.
	 */
	@Override
	public int getScreenOrientation() {
		CWMCustomization customization = getCEWE().getModule(CWMCustomization.class);
		if (customization.getConfiguration().isScreenRotatable()) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
	}

	protected void addSpecificActions(UIController.CWActionbarConfigurator config) {
		// hook for subclasses
	}

	/**
	 * Tracks a content-swap drag that starts in the engine view. mInTarget records whether the
	 * drag counts as over the editor, and mInNavBar whether it is over the navigation strip.
	 * Entering or leaving the strip is turned into synthetic DOWN and UP events for the navigation
	 * view.
	 */
	private class DnDListenerSwapContent extends DragSourceAdapter {

		private boolean mInTarget;
		private boolean mInNavBar;

		@Override
		public void dragStart(DnDEvent e) {
			// The DnD layer starts at the editor top while drag events use engine view
			// coordinates, so the layer is offset by the tool bar height.
			mViewDnDLayer.setOffset(0, mViewBarTools.getMeasuredHeight());
			mViewDnDLayer.dragStart(e);

			if (e.getTransferable() instanceof DnDTransferableArea) {
				try {
					DnDTransferableArea transferData = (DnDTransferableArea) e.getTransferable();
					String areaId = transferData.getTransferData(DnDTransferableArea.AREA_FLAVOR);
					Area a = getProjectData().getArea(areaId);
					// Dragging an area limits the engine's DnD mode to areas of the same type. Any
					// failure is logged and the drag continues.
					getPrjEngineCtrl().enableDnDMode(new SelectionFilterArea(a.getType()));
				} catch (Exception e4) {
					Log.e(getClass(), e4);
				}
			}
			final MotionEvent motionEvent = e.getMotionEvent();
			mInTarget = isOutsideDnDBar(motionEvent);
			if (mInTarget) {
				mViewDnDLayer.dragEnter(e);
			}

			mViewNavigation.enableDnDMode();
			if (isInsideNavigationBar(motionEvent)) {
				mInNavBar = true;
				mViewNavigation.getView().dispatchTouchEvent(motionEvent);
			} else {
				mInNavBar = false;
			}
		}

		private boolean isInsideNavigationBar(MotionEvent motionEvent) {
			// Compares the engine-relative y with the top of the navigation's solid part,
			// converted to engine coordinates. For example, nav bottom 1200, solid height 150 and
			// engine top 100 give a threshold of 950.
			return motionEvent.getY() > (mViewNavigation.getView().getBottom() - mViewNavigation.getSolidHeight() - mViewProjectEngine.getTop());
		}

		private boolean isOutsideDnDBar(MotionEvent motionEvent) {
			return true;
		}

		private boolean isOutsideEditor(MotionEvent motionEvent) {
			return !isOutsideDnDBar(motionEvent);
		}

		@Override
		public void onDrag(DnDEvent e) {
			final MotionEvent motionEvent = e.getMotionEvent();
			mViewDnDLayer.onDrag(e);
			if (!mInTarget) {
				mInTarget = isOutsideDnDBar(motionEvent);
				if (mInTarget) {
					mViewDnDLayer.dragEnter(e);
				}
			}

			if (mInTarget) {
				if (isOutsideEditor(motionEvent)) {
					mInTarget = false;
					getPrjEngineCtrl().remMark();
					mViewDnDLayer.dragExit(e);
				} else {
					final boolean newInsideNavBar = isInsideNavigationBar(motionEvent);
					// On crossing the strip edge, a synthetic DOWN is sent when entering and an UP
					// when leaving. y is shifted by the engine top into navigation coordinates.
					// Action and location are restored afterwards, because the same event object
					// belongs to the drag event.
					if (mInNavBar != newInsideNavBar) {
						mInNavBar = newInsideNavBar;
						int action = motionEvent.getAction();
						if (newInsideNavBar) {
							motionEvent.setAction(MotionEvent.ACTION_DOWN);
						} else {
							motionEvent.setAction(MotionEvent.ACTION_UP);
						}
						final float x = motionEvent.getX();
						final float y = motionEvent.getY();
						motionEvent.setLocation(x, mViewProjectEngine.getTop() + y);
						mViewNavigation.getView().dispatchTouchEvent(motionEvent);
						motionEvent.setAction(action);
						motionEvent.setLocation(x, y);
					} else {
						if (mInNavBar) {
							mViewNavigation.getView().dispatchTouchEvent(motionEvent);
						}
					}
				}

			}
		}

		@Override
		public void dragDropEnd(DnDEvent e) {
			final MotionEvent motionEvent = e.getMotionEvent();

			// First ends the layer drag and both DnD modes. If the drop lands over the strip, the
			// event is forwarded in navigation coordinates and then restored. Finally swapping
			// ends.
			mViewDnDLayer.dragDropEnd(e);
			mInTarget = false;
			getPrjEngineCtrl().disableDnDMode();
			mViewNavigation.disableDnDMode();

			if (isInsideNavigationBar(motionEvent)) {
				final float x = motionEvent.getX();
				final float y = motionEvent.getY();
				motionEvent.setLocation(x, mViewProjectEngine.getTop() + y);
				mViewNavigation.getView().dispatchTouchEvent(motionEvent);
				motionEvent.setLocation(x, y);
			}

			getPrjEngineCtrl().endDnDSwapping();
			if (mViewNavigation != null && mViewNavigation.isVisible()) {
				mViewNavigation.updateAllGroupStates();
				// After a drop the storyboard is always returned behind the tool bars.
				moveStoryboardToForeground(false);
			}
		}

	}

	/**
	 * Data the navigation views read: the current and ordered group ids, the group count, each
	 * group's fill state, whether a group can be moved or removed, the cover group and page
	 * labels.
	 */
	public interface IProjectNavigation {
		/**
		 * Fill state of a group, used by the navigation views: empty, full or partially filled.
		 */
		enum GroupState {
			EMPTY, FULL, PARTIALLY_FILLED
		}

		;

		GroupId getCurrentGrpId();

		int getGroupCount();

		List<GroupId> getGroupIdsOrdered();

		GroupState getGroupState(GroupId id);

		boolean isGroupRemovable(GroupId id);

		boolean isGroupMovable(GroupId id);

		GroupId getGroupIdCover();

		String getFormattedPageNumber(int index);
	}
}
