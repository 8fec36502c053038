/*
 * Supplies the drag-and-drop bar behaviour for print-creative editing, mapping each tool type to
 * the kind of selection a drop may target. Image and effect tools aim at image areas, text tools
 * at HTML areas, and layout and background tools at the group's plane types that are both CUT and
 * FULL. It also hands out a layout filter provider that adds a fixed 1:1 ratio filter to the base
 * filter list.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.print_creative;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterDataProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.Predicate;

public class BarControllerPrintCreative extends AbsBarController {

	public BarControllerPrintCreative(UIS_Editor mEditor, DnDViewLayer mDnDViewLayer, ViewBarTools mViewBarTools, DnDContext context,EditorSettings editorSettings) {
		super(mEditor, mDnDViewLayer, mViewBarTools,context,editorSettings);

	}

	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> toolType, final GroupId rawGroupId, Transferable content) {
		// Tool types are matched by exact class identity with ==, so a subclass of any listed tool
		// type falls through to the exception at the end.
		if (toolType == TT_FilePicker.class) {
			return new SelectionFilterArea(AreaType.Image);
		} else if (toolType == TT_Layouts.class) {
			return
			// only
			new SelectionFilterPlane(getData().getGroup(rawGroupId)
			// that are full page
			.filterPlaneTypes(new Predicate<PlaneType>() {
				@Override
				public boolean apply(PlaneType arg) {
					// A plane type passes only if it carries both categories; one with only CUT or
					// only FULL is excluded.
					return arg.is(PlaneCategory.CUT) && arg.is(PlaneCategory.FULL);
				}
			}).toArray(new PlaneType[] {}));
		} else if (toolType == TT_Backgrounds.class) {
			return
			// only
			new SelectionFilterPlane(getData().getGroup(rawGroupId)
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
			// Effects target the same image areas as the file picker, but an empty placeholder
			// area is not a valid target.
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		} else {
			// Any tool type not listed above has no selection filter and fails fast instead of
			// returning null.
			throw new UnsupportedOperationException();
		}
	}
    private float roundTwoDigits(float value) {
        return (float) Math.round(value * 100) / 100;
    }

    public LayoutFilterDataProvider createLayoutFilterDataProvider() {
        // The provider is given this controller so its base filter can read the editor state.
        return new LayoutFilterDataProviderPrintCreative(this);
    }
}
