/*
 * Configures the poster editor's drag-and-drop tool bar on top of AbsBarController. It maps each
 * tool type to the selection filter that decides which areas or planes that tool can target, and
 * starts the backgrounds adapter with an empty model. It also counts the image areas in a group's
 * user subgroup and passes layout filtering to LayoutFilterDataProviderPoster, which receives this
 * controller.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.poster;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterDataProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.cewefotowelt.R;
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

public class BarControllerPoster extends AbsBarController {

	public BarControllerPoster(UIS_Editor editor, DnDViewLayer mLayer, ViewBarTools toolbarLeft, DnDContext mDnDContext, EditorSettings editorSettings) {
		super(editor, mLayer, toolbarLeft, mDnDContext, editorSettings);

	}

	/**
	 * The tool class is matched by identity. File picker and effects select image areas, texts
	 * select HTML areas, and layouts and backgrounds select planes. Any other tool type ends in
	 * UnsupportedOperationException.
	 */
	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> toolType, final GroupId groupId, Transferable dragged) {
		if (toolType == TT_FilePicker.class) {
			return new SelectionFilterArea(AreaType.Image);
		} else if (toolType == TT_Layouts.class) {
			// The group's plane types are narrowed to those that are in both the CUT and FULL
			// categories, and the selection filter receives them as an array.
			return new SelectionFilterPlane(getData().getGroup(groupId).filterPlaneTypes(new Predicate<PlaneType>() {

				@Override
				public boolean apply(PlaneType planeType) {
					return planeType.is(PlaneCategory.CUT) && planeType.is(PlaneCategory.FULL);
				}
			}).toArray(new PlaneType[0]));
		} else if (toolType == TT_Backgrounds.class) {
			return new SelectionFilterPlane(getData().getGroup(groupId).filterPlaneTypes(new Predicate<PlaneType>() {

				@Override
				public boolean apply(PlaneType planeType) {
					return planeType.is(PlaneCategory.CUT) && planeType.is(PlaneCategory.FULL);
				}
			}).toArray(new PlaneType[0]));
		} else if (toolType == TT_Texts.class) {
			return new SelectionFilterArea(AreaType.Html);
		} else if (toolType == TT_Effects.class) {
			// This uses the same area type as the file picker, but empty image placeholders are
			// not allowed as targets.
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * This relies on the base class building an AdapterBackgrounds, since otherwise the cast
	 * throws ClassCastException. The adapter's model is then set to an empty list.
	 */
	@Override
	protected AbsAdapterBackgrounds createAdapterBackground() {
		AdapterBackgrounds result = (AdapterBackgrounds) super.createAdapterBackground();
		result.setModel(new ArrayList<>());

		return result;
	}

	/**
	 * Counts the areas in the group's USER subgroup that carry an AreaImage abstraction and
	 * returns the count as a one-element list. For example, three areas of which one is an image
	 * give [1]. If the subgroup returns no area list or has no image area, the base implementation
	 * supplies the result.
	 */
	@Override
	public List<Integer> getCountAreaImage(GroupId groupId) {
		List<Area> overlays = ((ProjectDocument) mEditor.getProject().getModel().get()).getGroup(groupId).getSubGroup(
				SubGroupId.USER()).getSortedAreas();
		if (overlays == null) {
			return super.getCountAreaImage(groupId);
		}
		int count = 0;
		for (Area overlay : overlays) {
			if (!overlay.hasAbstraction(AreaImage.class)) {
				continue;
			}
			count++;

		}
		if (count > 0) {
			List<Integer> result = new ArrayList<Integer>();
			result.add(count);
			return result;

		}
		return super.getCountAreaImage(groupId);
	}

	@Override
	public LayoutFilterDataProvider createLayoutFilterDataProvider() {
		// BarControllerPoster.this is the same object as this here, and the provider uses it to
		// reach the editor and the project document.
		return new LayoutFilterDataProviderPoster(BarControllerPoster.this);
	}

	@Override
	protected int getResIdTitleBackgrounds() {
		return R.string.pb_button_colorscheme;
	}

}
