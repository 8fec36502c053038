/*
 * Configures the editor's drag-and-drop tool bars for advent calendar projects. getSelectionFilter
 * maps each tool type to the kind of area or plane a drop may target. getCountAreaImage reports
 * the number of image areas in the current group's user subgroup. The background adapter starts
 * with an empty model. The layout and background bar initializers do nothing.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.Bitmap;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.lang.Predicate;

import java.util.ArrayList;
import java.util.List;

public class BarControllerAdventCalendar extends AbsBarController {


	public BarControllerAdventCalendar(UIS_Editor mEditor, DnDViewLayer viewLayer, ViewBarTools viewBarTools,
			DnDContext dndBackgrounds, EditorSettings editorSettings) {
		super(mEditor, viewLayer, viewBarTools, dndBackgrounds, editorSettings);

	}
	/**
	 * Picks the selection filter for the tool bar the user opened. Image tools match image areas
	 * and text tools match HTML areas. Layouts and backgrounds share one plane filter, and any
	 * other tool type throws UnsupportedOperationException.
	 */
	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> toolType, GroupId grpId, Transferable tag) {
		if (toolType == TT_FilePicker.class) {
			return new SelectionFilterArea(AreaType.Image);
		}
		if (toolType == TT_Layouts.class) {
			// Only plane types of the group that are in both the CUT and FULL categories are kept;
			// a type in just one of them is dropped.
			return new SelectionFilterPlane(getData().getGroup(grpId).filterPlaneTypes(new Predicate<PlaneType>() {
				@Override
				public boolean apply(PlaneType planeType) {
					return planeType.is(PlaneCategory.CUT)&&planeType.is(PlaneCategory.FULL);
				}
			}).toArray(new PlaneType[]{}));
		}
		if (toolType == TT_Backgrounds.class) {
			return new SelectionFilterPlane(getData().getGroup(grpId).filterPlaneTypes(new Predicate<PlaneType>() {
				@Override
				public boolean apply(PlaneType planeType) {
					return planeType.is(PlaneCategory.CUT)&&planeType.is(PlaneCategory.FULL);
				}
			}).toArray(new PlaneType[]{}));
		}
		if (toolType == TT_Texts.class) {
			return new SelectionFilterArea(AreaType.Html);
		}
		if (toolType == TT_Effects.class) {
			// Effects match image areas like the file picker, but empty image placeholders are
			// excluded because there is nothing to apply an effect to.
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		}
		throw new UnsupportedOperationException();
	}

	@Override
	protected AbsAdapterBackgrounds createAdapterBackground() {
		// The cast needs the inherited factory to return an AdapterBackgrounds, or it throws
		// ClassCastException. Setting an empty list as its model leaves the background bar with no
		// entries.
		AdapterBackgrounds adapter = (AdapterBackgrounds) super.createAdapterBackground();
		adapter.setModel(new ArrayList<>());
		return adapter;
	}

	@Override
	public List<Integer> getCountAreaImage(GroupId grpId) {
		// Reads only the USER subgroup of the given group, so areas in its other subgroups are not
		// counted.
		List<Area> userAreas = ((ProjectDocument) mEditor.getProject().getModel().get()).getGroup(grpId).getSubGroup(SubGroupId.USER()).getSortedAreas();
		if (userAreas == null) {
			return super.getCountAreaImage(grpId);
		}
		int countAreaImage = 0;
		for (Area a : userAreas) {
			if (!a.hasAbstraction(AreaImage.class)) {
				continue;
			}
			countAreaImage++;
		}
		// The result is a one-element list holding the count; for example, three image areas give
		// [3]. If no areas are found, or none are images, the inherited count is used.
		if (countAreaImage > 0) {
			List<Integer> countAreaImageList = new ArrayList<Integer>();
			countAreaImageList.add(countAreaImage);
			return countAreaImageList;
		} else {
			return super.getCountAreaImage(grpId);
		}
	}


	@Override
	protected void initLayoutDnDBar(Context context, UIS_Editor mEditor, Bitmap bmp_1page, Bitmap bmpfullpage) {
	}

	@Override
	protected int getResIdTitleBackgrounds() {
		return R.string.pb_button_colorscheme;
	}

	@Override
	protected void initBackgroundDnDBar(Context context) {

	}
}
