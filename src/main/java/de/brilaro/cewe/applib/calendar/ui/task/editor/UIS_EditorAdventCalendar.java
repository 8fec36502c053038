/*
 * Edits an advent calendar project, which this editor treats as a single cover group that cannot
 * be removed or moved. The constructor opens an AdventCalendarEditor on the project document, and
 * that editor is later handed to the engine controller. The base editor then drives the bar
 * controller, configuration view, padding and measuring through the overrides here. Each measure
 * pass sets the project orientation from the view's aspect before the base measure runs. Release
 * destroys the configuration view captured earlier.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl.PrjEngineCtrlAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars.BarControllerAdventCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.List;

/**
 * Specific UI for the advent calendar project
 */
public class UIS_EditorAdventCalendar<Activity extends WDYActivity>
	extends UIS_Editor<UIController<?>, Activity, ProjectDocumentAdventCalendar, PrjEngineCtrlAdventCalendar>
{
	/**
	 * Captured in addSpecificsToConfigView so that release can destroy it; it stays null if the
	 * configuration view was never built.
	 */
	private ViewConfiguration viewConfiguration;
	private BarControllerAdventCalendar mBarController;
	/**
	 * Created once in the constructor from the resources factory and passed to the engine
	 * controller in createPrjEngineCtrl.
	 */
	private AdventCalendarEditor        mModelEditor;



	public UIS_EditorAdventCalendar(UIController controller, String productId, CWProject project, boolean initialBrowsing, View... transitionViews) throws SwitchingException
	{
		super(controller, productId, project, initialBrowsing, transitionViews);
		CWMResources wdyResources = controller.getCEWE().getModule(CWMResources.class);
		ProjectDocumentAdventCalendar projectDoc = getProjectData();
		mModelEditor = AdventCalendarEditor.edit(wdyResources.getFactory(), projectDoc);
	}

	@Override
	protected void addSpecificsToConfigView(ViewConfiguration viewConfiguration)
	{
		this.viewConfiguration = viewConfiguration;
	}

	@Override
	protected ArticleCategory getPriceListSelectedCategory()
	{
		return ArticleCategory.AdventCalendar;
	}

	@Override
	protected void onClickActionbarConfigProduct()
	{
		mDialogConfig = null; // force new allocation
		super.onClickActionbarConfigProduct();
	}

	@Override
	protected IProjectNavigation getPrjNavigation()
	{
		// the advent calendar consists of a single group, the cover
		return new IProjectNavigation()
		{
			@Override
			public int getGroupCount()
			{
				return 1;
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
				return GroupId.Cover;
			}

			@Override
			public GroupId getGroupIdCover()
			{
				return GroupId.Cover;
			}

			@Override
			public List<GroupId> getGroupIdsOrdered()
			{
				// Returns null until the engine controller exists, so callers must cope with a
				// missing list.
				if(getPrjEngineCtrl() == null)
				{
					return null;
				}
				return getPrjEngineCtrl().getGroupIdsOrdered();
			}

			@Override
			public String getFormattedPageNumber(int pos)
			{
				// No page labels are produced for this single-page project.
				return null;
			}


			@Override
			public GroupState getGroupState(GroupId groupId)
			{
				// Empty is tested before full, so a group the check reports as both is shown as
				// EMPTY; any other result counts as partially filled.
				UtilCheck.ResultCheckEmptyAreas resultEmptyAreas = UtilCheck.checkEmptyAreas(getProject().getModel().get().getGroup(groupId));
				if(resultEmptyAreas.isGroupEmpty())
				{
					return GroupState.EMPTY;
				}
				if(resultEmptyAreas.isGroupFull())
				{
					return GroupState.FULL;
				}
				return GroupState.PARTIALLY_FILLED;
			}

		};
	}

	@Override
	protected AbsBarController createBarController(String productId, UIS_Editor controller, DnDViewLayer viewLayer, ViewBarTools viewBarTools, DnDContext dndContext)
	{
		// Kept in mBarController as well as returned; the controller gets this editor and the
		// document's editor settings.
		mBarController = new BarControllerAdventCalendar(UIS_EditorAdventCalendar.this, viewLayer, viewBarTools, dndContext, (getProjectData()).getEditorSettings());
		return mBarController;
	}


	@Override
	protected PrjEngineCtrlAdventCalendar createPrjEngineCtrl(UIController controller)
	{
		return new PrjEngineCtrlAdventCalendar(controller, getImageController(), getProject(), mModelEditor);
	}

	@Override
	protected void onCheckSuccess(CWProject<ProjectDocumentAdventCalendar> prj)
	{
		// The project is added to the cart first; the shopping cart state is built only later,
		// when the forward transition calls the supplier.
		UtilProject.addProjectToCart(getContext(), prj);
		setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
	}

	@Override
	protected float getPaddingLeft(GroupId grpId)
	{
		// Sixteen dip converted to pixels; the other three sides reuse this value, so changing it
		// changes all padding alike.
		return UIProperties.dipToPix(16);
	}

	@Override
	protected float getPaddingTop(GroupId grpId)
	{
		return getPaddingLeft(grpId);
	}

	@Override
	protected float getPaddingRight(GroupId grpId)
	{
		return getPaddingLeft(grpId);
	}

	@Override
	protected float getPaddingBottom(GroupId grpId)
	{
		return getPaddingLeft(grpId);
	}

	@Override
	public void onMeasure(int sizeOfView, int sizeOfOtherView)
	{
		int w = View.MeasureSpec.getSize(sizeOfView);
		int h = View.MeasureSpec.getSize(sizeOfOtherView);
		// init the orientation
		if(getPrjEngineCtrl() != null)
		{
			// A portrait size gets a quarter turn: 1080 wide and 1920 high gives ROT_PLUS_90,
			// while a square or landscape size keeps DEFAULT. This step is skipped while no engine
			// controller exists, and it runs before the base measure.
			UtilWDYPPM.Orientation value = h > w ? UtilWDYPPM.Orientation.ROT_PLUS_90 : UtilWDYPPM.Orientation.DEFAULT;
			getPrjEngineCtrl().setProjectOrientation(value);
		}
		super.onMeasure(sizeOfView, sizeOfOtherView);
	}

	@Override
	protected boolean showActionbarConfigProduct()
	{
		return true;
	}

	@Override
	protected void release()
	{
		// The base release runs first; the null check covers editors whose configuration view was
		// never created.
		super.release();
		if(viewConfiguration != null)
		{
			viewConfiguration.destroy();
		}
	}
}
