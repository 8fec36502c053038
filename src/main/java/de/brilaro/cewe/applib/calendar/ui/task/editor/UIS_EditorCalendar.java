package de.brilaro.cewe.applib.calendar.ui.task.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl.PrjEngineCtrlCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.dnd.DnDIBackground;
import de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars.BarControllerCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.settings.EditorSettingsCalendar;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.DropTargetBg;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import std.Optional;
import std.Result;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * Specific UI for the project calendar
 */
public class UIS_EditorCalendar<Activity extends WDYActivity>
	extends UIS_Editor<UIController<?>, Activity, ProjectDocumentCalendar, PrjEngineCtrlCalendar>
{
	/**
	 * An anonymous subclass built in initConfig; it supplies the start-date controls and returns
	 * the chosen month and year in onChangedConfigurations.
	 */
	private EditorSettingsCalendar mEditorSettings;
	/**
	 * Opened in the constructor on the project document; updateCalendar rebuilds the months
	 * through it, and it is also passed to the engine controller.
	 */
	private final CalendarEditor           mCalendarEditor;

	/**
	 * Filled lazily by getValuesMonths; keys 0 to 11 map to the twelve month strings in order.
	 */
	private Map<Integer, String> mMonths;
	private boolean addCopyrightToCalendars       = true; // adds a copyright hint to the calendar
	/**
	 * Supplied by the caller; it builds the shopping cart state once the project check succeeds.
	 */
	private final ListenerOnCreateUIS_Shoppingcart mListenerOnCreateUIS_Shoppingcart;

	/**
	 * This view is only used when a color scheme is dragged over it
	 */
	private ViewDragTargets mViewMultiSingleBackground;


	public UIS_EditorCalendar(UIController controller,
	                          String productId,
	                          CWProject project,
	                          boolean initialBrowsing,
	                          ListenerOnCreateUIS_Shoppingcart listenerOnCreateUIS_Shoppingcart,
	                          View... transitionViews) throws SwitchingException
	{
		super(controller, productId, project, initialBrowsing, transitionViews);
		mListenerOnCreateUIS_Shoppingcart = listenerOnCreateUIS_Shoppingcart;

		CWMResources wdyResources = controller.getCEWE().getModule(CWMResources.class);
		mCalendarEditor = CalendarEditor.edit(wdyResources.getFactory(), getProjectData());

		initConfig();

		Drawable currentPageDrawable = createDrawableCurrentPage(controller.getContext());
		ViewDragTargets.Section sectionCurrentPage = new ViewDragTargets.Section(ViewDragTargets.DropSection.BACKGROUND_FOR_ONE, currentPageDrawable);

		Drawable allPagesDrawable = createDrawableAllPages(controller.getContext());
		ViewDragTargets.Section sectionAllPages = new ViewDragTargets.Section(ViewDragTargets.DropSection.BACKGROUND_FOR_ALL, allPagesDrawable);

		// Both sections share one overlay view; the current-page section shows "1" and the
		// all-pages section shows the document's group count.
		mViewMultiSingleBackground = new ViewDragTargets(mContext, sectionCurrentPage, sectionAllPages);

		// Added as INVISIBLE rather than GONE, so onMeasure and onLayout still size and place it
		// over the editor.
		mViewMultiSingleBackground.setVisibility(View.INVISIBLE);
		addView(mViewMultiSingleBackground);
		mViewMultiSingleBackground.setListener(new ViewDragTargets.ListenerViewDragTargets()
		{
			@Override
			public void onHide()
			{
				// Hiding the overlay also clears the engine controller's selection; showing it
				// does nothing extra.
				getPrjEngineCtrl().clearSelection();
			}

			@Override
			public void onShow(DnDEvent dndEvent)
			{
			}
		});

		CWMCustomization cewmCustomization = controller.getCEWE().getModule(CWMCustomization.class);
		// False for the two customizations tested here and true otherwise; updateCalendar passes
		// this flag on every rebuild.
		addCopyrightToCalendars = !cewmCustomization.isCustPixum() && !cewmCustomization.isCustKruidvat();

	}

	private Drawable createDrawableCurrentPage(Context context)
	{
		DropTargetBg currentPageDrawable = new DropTargetBg(context, R.drawable.uis_editor_calendar_color_scheme_current);
		currentPageDrawable.setInnerText("1");
		currentPageDrawable.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_thispage));
		return currentPageDrawable;
	}

	private Drawable createDrawableAllPages(Context context)
	{
		DropTargetBg allPagesDrawable = new DropTargetBg(context, R.drawable.uis_editor_calendar_color_scheme_all);
		Optional<? extends ProjectDocument> projectDoc = getProject().getModel();
		// Without a model the inner text stays unset; with one it shows the number of groups.
		if(projectDoc.isPresent())
		{
			allPagesDrawable.setInnerText(projectDoc.get().getGroups().size() + "");
		}
		allPagesDrawable.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_allpages));
		return allPagesDrawable;
	}

	@Override
	protected void onAppear()
	{
		super.onAppear();

		// Built on each appearance from the current engine controller; the same instance is passed
		// as both DnD arguments.
		DnDIBackground dndAcceptConditionBackground = new DnDIBackground(getPrjEngineCtrl());

		mViewMultiSingleBackground.initDnD(getDnDContext(), dndAcceptConditionBackground, dndAcceptConditionBackground);
	}

	private void initConfig()
	{
		// getViewConfiguration returns null; the start-date controls are instead added to the
		// shared configuration view in addSpecificsToConfigView.
		mEditorSettings = new EditorSettingsCalendar((UIController) mController)
		{
			@Override
			public View getViewConfiguration()
			{
				return null;
			}
		};
	}

	@Override
	protected void onClickActionbarConfigProduct()
	{
		mDialogConfig = null; // force new allocation
		super.onClickActionbarConfigProduct();
	}

	@Override
	protected void addSpecificsToConfigView(ViewConfiguration viewConfiguration)
	{
		// Calls get() on the model, so a project model must be present; the controls are added
		// first and then seeded with the stored start month id and year.
		ProjectDocumentCalendar projectDoc = getProject().getModel().get();
		CalendariumSettings calendariumSettings = projectDoc.getSettings();
		mEditorSettings.addViewStartDate(viewConfiguration);
		mEditorSettings.setMonthValue(calendariumSettings.getStartMonth().getId());
		mEditorSettings.setYearValue(calendariumSettings.getStartYear());
	}

	@Override
	protected String getConfigTitle()
	{
		return mContext.getString(R.string.productgroup_calendar);
	}

	private ArticleCategory getSpecificArticleCategory(List<ArticleCategory> articleCategories)
	{
		// Returns Calendar for any list passed in, including an empty or null one.
		return ArticleCategory.Calendar;
	}

	@Override
	protected ArticleCategory getPriceListSelectedCategory()
	{
		ArticleCategory articleCategory;
		try
		{
			ProjectDocumentCalendar projectDoc = getProjectData();
			// Any exception while reading the article id or its categories is printed and replaced
			// by the first article category of the first price-list category group.
			int articleId = projectDoc.getArticleIdAsInt();
			CWMResources cwmRes = mController.getCEWE().getModule(CWMResources.class);
			List<ArticleCategory> articleCategories = cwmRes.getFactory().getArticleProvider().getArticleCategories(articleId);
			articleCategory = getSpecificArticleCategory(articleCategories);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			PriceListCategories categories = PriceListCategories.allCategories().get(0);
			articleCategory = categories.getArticleCategories()[0];
		}
		return articleCategory;
	}

	protected final ListenableFuture<Void> updateCalendar(final CalendariumSettings settings)
	{

		// Runs as a GCD background task named "updating"; the returned future completes with null
		// once the transaction callback has returned.
		final ListenableFuture<Void> task = GCD.submit("updating", new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				getProject()
					.getData()
					.execute(DataSource.IsolationLevel.Best,
						(DataSourceTransaction txn) -> {
							mCalendarEditor.updateCalendar(txn, settings, addCopyrightToCalendars);
							return Result.none();
						});
				return null;
			}
		});
		return task;
	}

	@Override
	protected void onChangedConfigurations()
	{

		// The settings object is changed in place before the task starts, so updateCalendar
		// rebuilds from the newly chosen month and year.
		CalendariumSettings calendariumSettings = (getProjectData()).getSettings();
		calendariumSettings.setStartMonth(mEditorSettings.getStartMonth());
		calendariumSettings.setStartYear(mEditorSettings.getStartYear());

		mDnDBarController.getAdapterBackground(); // keep

		// The future is registered with the controller, and super.onChangedConfigurations runs
		// right away without waiting for the rebuild.
		ListenableFuture task = mController.handleFuture(updateCalendar(calendariumSettings));
		task.addCallback(new PostFutureCallback<Void>()
		{
			@Override
			protected void onCompleted(Void value)
			{

				// the mCalendarEditor now made the changes, so we need to update the project in cewe

				AbsCWMWorkspace workspaceModule = getCEWE().getModule(AbsCWMWorkspace.class);
				// The reload, the undo snapshot and the invalidate run only after the rebuild
				// completes, in this order.
				workspaceModule.getWorkspace().load(getProject().getId());

				getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.PROJECT_SETTINGS_CHANGED);
				getPrjEngineCtrl().invalidate();
			}
		});

		super.onChangedConfigurations();
	}

	private Map<Integer, String> getValuesMonths()
	{
		if(mMonths == null)
		{
			// Casts the controller's context to WDYActivity; the strings are read once and cached
			// for later calls.
			Resources resources = ((WDYActivity) mController.getContext()).getResources();
			mMonths = new LinkedHashMap<>();
			mMonths.put(0, resources.getString(R.string.calendar_month_1));
			mMonths.put(1, resources.getString(R.string.calendar_month_2));
			mMonths.put(2, resources.getString(R.string.calendar_month_3));
			mMonths.put(3, resources.getString(R.string.calendar_month_4));
			mMonths.put(4, resources.getString(R.string.calendar_month_5));
			mMonths.put(5, resources.getString(R.string.calendar_month_6));
			mMonths.put(6, resources.getString(R.string.calendar_month_7));
			mMonths.put(7, resources.getString(R.string.calendar_month_8));
			mMonths.put(8, resources.getString(R.string.calendar_month_9));
			mMonths.put(9, resources.getString(R.string.calendar_month_10));
			mMonths.put(10, resources.getString(R.string.calendar_month_11));
			mMonths.put(11, resources.getString(R.string.calendar_month_12));
		}
		return mMonths;
	}

	@Override
	protected IProjectNavigation getPrjNavigation()
	{
		return new IProjectNavigation()
		{
			@Override
			public int getGroupCount()
			{
				// Counts every group of the document, including index 0, which
				// getFormattedPageNumber labels as the cover.
				return getProjectData().getGroups().size();
			}

			@Override
			public boolean isGroupRemovable(GroupId groupId)
			{
				return false;
			}

			@Override
			public boolean isGroupMovable(GroupId groupId)
			{
				return false;
			}

			@Override
			public GroupId getCurrentGrpId()
			{
				// Null until the engine controller exists.
				if(getPrjEngineCtrl() == null)
				{
					return null;
				}
				return getPrjEngineCtrl().getCurrentPrjGrpId();
			}

			@Override
			public GroupId getGroupIdCover()
			{
				return GroupId.Cover;
			}

			@Override
			public List<GroupId> getGroupIdsOrdered()
			{
				if(getPrjEngineCtrl() == null)
				{
					return null;
				}
				return getPrjEngineCtrl().getGroupIdsOrdered();
			}

			@Override
			public String getFormattedPageNumber(int groupIndex)
			{
				// Index 0 is always the cover, so month pages start at index 1.
				if(groupIndex == 0)
				{
					return getContext().getResources().getString(R.string.calendar_cover);
				}
				CalendariumSettings.Month[] months = CalendariumSettings.Month.values();
				CalendariumSettings settings = getProjectData().getSettings();
				CalendariumSettings.Month startDate = settings.getStartMonth();
				int startIndex = 0;
				// find the index of the start month
				for(int i = 0; startDate != null; i++)
				{
					if(startDate == months[i])
					{
						startIndex = i;
						break;
					}
				}
				// Wraps around the year: with 12 months, a start index of 10 and a group index of
				// 3 give (10 + 3 - 1) % 12 = 0, which selects the first month string.
				int monthCounter = (startIndex + groupIndex - 1) % months.length;
				String stringMonth = getValuesMonths().get(monthCounter);
				return stringMonth + "";
			}

			@Override
			public GroupState getGroupState(GroupId groupId)
			{
				// EMPTY is checked before FULL; any other result counts as partially filled.
				UtilCheck.ResultCheckEmptyAreas result = UtilCheck.checkEmptyAreas(getProjectData().getGroup(groupId));
				if(result.isGroupEmpty())
				{
					return GroupState.EMPTY;
				}
				if(result.isGroupFull())
				{
					return GroupState.FULL;
				}
				return GroupState.PARTIALLY_FILLED;
			}

		};
	}

	@Override
	protected AbsBarController createBarController(String productId, UIS_Editor editor,
		DnDViewLayer viewLayer,
		ViewBarTools viewBarTools,
		DnDContext dndContext)
	{
		return new BarControllerCalendar(editor, viewLayer, viewBarTools, dndContext, (getProjectData()).getEditorSettings());
	}

	@Override
	protected void onCheckSuccess(CWProject<ProjectDocumentCalendar> prj)
	{
		UtilProject.addProjectToCart(getContext(), prj);
		// The project goes into the cart first; the listener builds the shopping cart state only
		// when the forward transition runs the supplier.
		setGoingForward(() -> {return mListenerOnCreateUIS_Shoppingcart.createUIS_Shoppingcart(getProject());});
	}

	@Override
	protected PrjEngineCtrlCalendar createPrjEngineCtrl(UIController controller)
	{
		// The engine controller gets the same CalendarEditor and a callback into updateCalendar,
		// so settings changes made through it run the same background rebuild.
		return new PrjEngineCtrlCalendar(controller, getImageController(), getProject(), mCalendarEditor, settings -> updateCalendar(settings));
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Base measuring runs first; then the overlay is measured EXACTLY at this view's full
		// width and height, and a GONE overlay is skipped.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int visibleTabsWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int visibleTabsHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		int widthMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(visibleTabsWidth, View.MeasureSpec.EXACTLY);
		int heightMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(visibleTabsHeight, View.MeasureSpec.EXACTLY);

		if(mViewMultiSingleBackground != null)
		{
			if(mViewMultiSingleBackground.getVisibility() == View.VISIBLE || mViewMultiSingleBackground.getVisibility() == View.INVISIBLE)
			{
				mViewMultiSingleBackground.measure(widthMeasureSpec2, heightMeasureSpec2);
			}
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		if(mViewMultiSingleBackground != null)
		{
			if(mViewMultiSingleBackground.getVisibility() == View.VISIBLE || mViewMultiSingleBackground.getVisibility() == View.INVISIBLE)
			{
				// over whole view
				mViewMultiSingleBackground.layout(0, t, mViewMultiSingleBackground.getMeasuredWidth(), mViewMultiSingleBackground.getMeasuredHeight() + t);
			}
		}
	}

	@Override
	protected void onBroughtToFrontHelpInfos()
	{
		super.onBroughtToFrontHelpInfos();
		// After the base raises its help infos, the overlay is raised again so that it ends on
		// top.
		mViewMultiSingleBackground.bringToFront();
	}

	@Override
	public boolean dispatchBackButtonClick()
	{
		// The overlay gets the back press first; the base editor handles it only if the overlay
		// does not consume it.
		if(mViewMultiSingleBackground.onBackButtonPress())
		{
			return true;
		}
		return super.dispatchBackButtonClick();
	}

	@Override
	protected void onGrpIdChanged(GroupId newId)
	{
		super.onGrpIdChanged(newId);
		// Refreshes the open bars after the page changes; skipped while no bar controller exists.
		if(mDnDBarController != null)
		{
			mDnDBarController.refreshOpenBars();
		}
	}

	@Override
	protected boolean showActionbarConfigProduct()
	{
		return true;
	}




	/**
	 * Update the months of the calendar
	 */
	public interface UpdateCalendarInterface
	{
		/**
		 * Updates the calendar months from the given settings.
		 *
		 * @param calendariumSettings, the given settings
		 */
		public void updateCalendarMonths(CalendariumSettings calendariumSettings);
	}



	/**
	 * Creates the shopping cart state for the given project
	 */
	public interface ListenerOnCreateUIS_Shoppingcart
	{
		/**
		 * Called from the forward supplier set in onCheckSuccess with this editor's project; it
		 * may throw SwitchingException.
		 */
		public AbsUserInterfaceState createUIS_Shoppingcart(CWProject<ProjectDocumentCalendar> project) throws SwitchingException;
	}
}
