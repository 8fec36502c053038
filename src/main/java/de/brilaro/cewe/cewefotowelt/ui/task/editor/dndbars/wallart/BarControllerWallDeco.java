/*
 * Supplies the drag-and-drop bar behaviour for wall-deco editing. Selection filters follow the
 * same tool-to-target mapping as the print-creative controller. The rest changes bar content: the
 * backgrounds adapter starts with an empty model, the image-area count is taken from the project's
 * user subgroup, and the backgrounds title uses a different string resource. Layout filtering is
 * handed to a wall-art provider keyed on the article's category.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.wallart;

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

public class BarControllerWallDeco extends AbsBarController {

	public BarControllerWallDeco(UIS_Editor mEditor, DnDViewLayer mDnDViewLayer, ViewBarTools mViewBarTools, DnDContext context, EditorSettings editorSettings) {
		super(mEditor, mDnDViewLayer, mViewBarTools, context, editorSettings);

	}

	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> toolType, final GroupId rawGroupId, Transferable content) {
		// Class identity decides the branch: the file picker and effects target image areas,
		// layouts and backgrounds target planes that are both CUT and FULL, and texts target HTML
		// areas.
		if (toolType == TT_FilePicker.class) {
			return new SelectionFilterArea(AreaType.Image);
		} else if (toolType == TT_Layouts.class) {
			return
					// only
					new SelectionFilterPlane(
							getData().getGroup(rawGroupId)
					// that are full page
					.filterPlaneTypes(new Predicate<PlaneType>() {
						@Override
						public boolean apply(PlaneType arg) {
							return arg.is(PlaneCategory.CUT) && arg.is(PlaneCategory.FULL);
						}
					}).toArray(new PlaneType[] {}));
		} else if (toolType == TT_Backgrounds.class) {
			return
					// only
					new SelectionFilterPlane(
							getData().getGroup(rawGroupId)
					// that are full page
					.filterPlaneTypes(new Predicate<PlaneType>() {
						@Override
						public boolean apply(PlaneType arg) {
							return arg.is(PlaneCategory.CUT) && arg.is(PlaneCategory.FULL);
						}
					}).toArray(new PlaneType[] {}));
		} else if (toolType == TT_Texts.class) {
			return new SelectionFilterArea(AreaType.Html);
		} else if (toolType == TT_Effects.class) {
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	protected String getOrientationString() {
		// The modulo picks the label: a rotation of 0 or 180 gives the first string, while 90 or
		// 270 gives the second.
		if(mEditor.getPrjEngineCtrl().getProjectOrientation().getRotationDegree() % 180 == 0 ) {
			return "Querformat";
		} else {
			return "Hochformat";
		}
	}

	@Override
	protected AbsAdapterBackgrounds createAdapterBackground() {
		// The cast assumes the base class builds an AdapterBackgrounds. Setting an empty list as
		// its model means the backgrounds bar starts with no entries.
		AdapterBackgrounds adapter = (AdapterBackgrounds)super.createAdapterBackground();
		adapter.setModel(new ArrayList<>());
		return adapter;
	}

	@Override
	public List<Integer> getCountAreaImage(GroupId gid) {
		// Only areas in the USER subgroup of group gid are counted, and of those only the ones
		// that have an AreaImage abstraction.
		List<Area> areas = ((ProjectDocument) mEditor.getProject().getModel().get()).getGroup(gid).getSubGroup(SubGroupId.USER()).getSortedAreas();
		int count = 0;
		// A null area list is treated like an empty one, which leaves count at 0.
		if(areas != null) {
			for(Area a: areas) {
				if(a.hasAbstraction(AreaImage.class)) {
					count++;
				}
			}
		}

		// With at least one image area, the result is a one-element list holding the count; for
		// example, three image areas give [3]. With none, the base class decides the counts.
		if(count > 0) {
			List<Integer> ret = new ArrayList<Integer>();
			ret.add(count);
			return ret;
		} 
		return super.getCountAreaImage(gid);
	}

	@Override
	public LayoutFilterDataProvider createLayoutFilterDataProvider() {
		return new LayoutFilterLayoutFilterDataProviderWallart(this);
	}

	@Override
	protected int getResIdTitleBackgrounds() {
		// The backgrounds bar in wall deco is titled with the color-scheme string resource.
		return R.string.pb_button_colorscheme;
	}
}
