/*
 * Configures the editor's drag-and-drop tool bars for calendar projects. The constructor builds a
 * hidden drop-target view and registers it with the editor. When that view is shown, its listener
 * offers either "this page" only or "this page" and "all pages", depending on whether the cover is
 * active. Selection filters, the text and colour-scheme adapters, and the layout filter provider
 * all draw on the calendar document's settings, mainly its design id. Drops from the layouts bar
 * go through a dedicated layout import handler, and direct import into the project editor is
 * turned off for the layouts and backgrounds bars.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarColorSchemes;
import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterDataProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.DropTargetBg;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

public class BarControllerCalendar extends AbsBarController {

	private ViewDragTargets mViewDragTargetsLayouts;
	private GroupId mLastLoadedLayoutGrpId;

	public BarControllerCalendar(UIS_Editor mEditor, DnDViewLayer viewLayer, ViewBarTools viewBarTools,
			DnDContext dndBackgrounds, EditorSettings editorSettings) {
		super(mEditor, viewLayer, viewBarTools, dndBackgrounds, editorSettings);


		// The drop-target view starts out invisible with both sections. Its listener rebuilds the
		// sections each time it is shown, so the initial pair is not final. The view is added to
		// the editor so it can be drawn over the page.
		mViewDragTargetsLayouts = new ViewDragTargets(
				mEditor.getContext(),
				new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE, createDrawableThisPage(mEditor.getContext()))
			,new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES, createDrawableAllPages(mEditor.getContext()))
		);
		mViewDragTargetsLayouts.setVisibility(View.INVISIBLE);
		mViewDragTargetsLayouts.setListener(new MyDragTargetsListener(mViewDragTargetsLayouts));

		mEditor.addExtraView(mViewDragTargetsLayouts);

	}

	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> toolType, GroupId grpId, Transferable tag) {
		if (toolType == TT_FilePicker.class) {
			return new SelectionFilterArea(AreaType.Image);
		}
		if (toolType == TT_Layouts.class) {
			// Layouts only match plane types of the group that are in both the CUT and FULL
			// categories.
			return new SelectionFilterPlane(getData().getGroup(grpId).filterPlaneTypes(planeType -> planeType.is(PlaneCategory.CUT) && planeType.is(PlaneCategory.FULL)).toArray(new PlaneType[0]));
		}
		if (toolType == TT_Backgrounds.class) {
			// Unlike layouts, backgrounds use a plane filter built with no plane types.
			return new SelectionFilterPlane();
		}
		if (toolType == TT_Texts.class) {
			return new SelectionFilterArea(AreaType.Html);
		}
		if (toolType == TT_Effects.class) {
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		}
		throw new UnsupportedOperationException();
	}

	@Override
	protected AdapterTextboxes createAdapterTextboxes() {
		// Assumes the project model is present and is a calendar document. The adapter gets the
		// current design id so it can show text boxes for that design.
		return new AdapterCalendarTextboxes(mEditor, ((ProjectDocumentCalendar) mEditor.getProject().getModel().get()).getSettings().getDesignId());
	}

	@Override
	protected AbsAdapterBackgrounds createAdapterBackground() {
		Plane iPlane;

		// Reuses the layouts filter for the current group to find the plane type whose shape sizes
		// the colour-scheme tiles. It needs at least one matching plane type, or index 0 below is
		// out of range.
		SelectionFilterPlane s = ((SelectionFilterPlane) getSelectionFilter(TT_Layouts.class, mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(), null));

		Plane p = getData().getPlane(mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(), s.getPlaneTypes()[0]);
		iPlane = p;
		// Each tile's width is derived from the plane's width divided by its height, so the tiles
		// follow the plane's proportions at the bar height.
		float sectionWidth = iPlane.getWidth()/iPlane.getHeight();
		CalendariumSettings settings = ((ProjectDocumentCalendar) mEditor.getProject().getModel().get()).getSettings();
		return new AdapterCalendarColorSchemes(mEditor.getController(), sectionWidth, mBarHeight, settings.getDesignId());
	}

	@Override
	protected boolean canImportIntoPrjEditor() {
		// Importing into the project editor is blocked while the backgrounds or layouts bar is
		// open or opening. Layout drops are handled by the import registered in setupDnD instead.
		if (getLastOpenedOrOpeningBarType()==TT_Backgrounds.class){
			return false;
		}
		if (getLastOpenedOrOpeningBarType()==TT_Layouts.class){
			return false;
		}
		return super.canImportIntoPrjEditor();
	}


	@Override
	protected int getResIdTitleBackgrounds() {
		return R.string.pb_button_colorscheme;
	}

	String getRString(int id){
		// Needs the controller's context to be a WDYActivity, or the cast throws.
		return ((WDYActivity)mEditor.getController().getContext()).getString(id);
	}

	private Drawable createDrawableThisPage(Context context) {
		final DropTargetBg targetBg = new DropTargetBg(context, R.drawable.uis_editor_calendar_color_scheme_current);
		// The inner text "1" marks that a drop here affects a single page.
		targetBg.setInnerText("1");
		targetBg.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_thispage));
		return targetBg;
	}

	private Drawable createDrawableAllPages(Context context) {
		final DropTargetBg targetBg = new DropTargetBg(context, R.drawable.uis_editor_calendar_color_scheme_all);
		Optional doc = mEditor.getProject().getModel();
		if (doc.isPresent()) {
			// The label is the group count minus one; for example, 13 groups show "12". If the
			// model is absent, no inner text is set.
			targetBg.setInnerText("" + (((ProjectDocument) doc.get()).getGroups().size() -1));
		}
		targetBg.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_allpages));
		return targetBg;
	}
	@Override
	public boolean onBackButtonPress() {
		// An open drop-target view handles the back press first, and the other bar handling only
		// runs if it does not consume it.
		if (mViewDragTargetsLayouts.onBackButtonPress()) {
			return true;
		}

		return super.onBackButtonPress();
	}

	protected class MyDragTargetsListener implements ViewDragTargets.ListenerViewDragTargets {
		ViewDragTargets myView;

		public MyDragTargetsListener(ViewDragTargets myView) {
			this.myView = myView;
		}

		@Override
		public void onShow(DnDEvent dndEvent) {
			mEditor.getPrjEngineCtrl().getEngineEdit().clearPlaneMark();
			List<ViewDragTargets.Section> sections = new ArrayList<ViewDragTargets.Section>(2);
			if (BarControllerCalendar.this.getPrjGrpId().equals(GroupId.Cover)) {
				sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE, createDrawableThisPage(mEditor.getContext())));
			} else {
				sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE, createDrawableThisPage(mEditor.getContext())));
				sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES, createDrawableAllPages(mEditor.getContext())));
			}
			myView.setSections(sections);
			myView.bringToFront();
			myView.requestLayout();
		}


		@Override
		public void onHide() {
		}
	}

	@Override
	protected void setupDnD(View ui) {
		// Besides the default drag-and-drop, a layout import handler is registered. Its condition
		// lets it act only while the layouts bar is the last opened or opening bar.
		setupDefaultDnd(ui);
		initDnDImport(ui, new DnDIHandlerLayouts(mEditor.getPrjEngineCtrl()), ()->getLastOpenedOrOpeningBarType()==TT_Layouts.class);

	}

	@Override
	public LayoutFilterDataProvider createLayoutFilterDataProvider() {
		return new LayoutFilterDataProviderCalendar(this);
	}
}
