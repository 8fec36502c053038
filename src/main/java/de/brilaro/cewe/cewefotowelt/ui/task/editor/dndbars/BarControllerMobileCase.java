/*
 * Maps the tool selected in the mobile-case editor bar to a selection filter that decides which
 * parts of the design a dragged item can target. The file picker targets image areas, and effects
 * target image areas but not empty placeholders. Texts target HTML areas. Layouts and backgrounds
 * target the group's plane types that are in both the CUT and the FULL category. Any other tool
 * throws UnsupportedOperationException.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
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

public class BarControllerMobileCase extends AbsBarController
{

    public BarControllerMobileCase(UIS_Editor parentState, DnDViewLayer dndLayer, ViewBarTools firstBar, DnDContext dndContext, EditorSettings editorSettings)
    {
        super(parentState, dndLayer, firstBar, dndContext, editorSettings);
    }

    @Override
    protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> selectedTool, GroupId id, Transferable transferable)
    {
        // Tools are matched by exact class identity with ==, so a subclass of one of these tool
        // types falls through to the exception.
        if (selectedTool == AbsBarController.TT_FilePicker.class)
        {
            return new SelectionFilterArea(AreaType.Image);
        }
        else if (selectedTool == AbsBarController.TT_Layouts.class)
        {
            // Keeps only those plane types of the group for this id that pass the predicate. For
            // example, a plane type that is CUT but not FULL is left out.
            return new SelectionFilterPlane(getData().getGroup(id).filterPlaneTypes(new Predicate<PlaneType>()
            {
                @Override
                public boolean apply(PlaneType subject)
                {
                    return subject.is(PlaneCategory.CUT) && subject.is(PlaneCategory.FULL);
                }
            }).toArray(new PlaneType[0]));
        }
        else if (selectedTool == AbsBarController.TT_Backgrounds.class)
        {
            // Backgrounds use the same CUT-and-FULL predicate as layouts, so both tools accept the
            // same planes.
            return new SelectionFilterPlane(getData().getGroup(id).filterPlaneTypes(new Predicate<PlaneType>()
            {
                @Override
                public boolean apply(PlaneType subject)
                {
                    return subject.is(PlaneCategory.CUT) && subject.is(PlaneCategory.FULL);
                }
            }).toArray(new PlaneType[0]));
        }
        else if (selectedTool == AbsBarController.TT_Texts.class)
        {
            return new SelectionFilterArea(AreaType.Html);
        }
        else if (selectedTool == AbsBarController.TT_Effects.class)
        {
            // Effects need an existing image, so empty image placeholders are rejected as targets.
            return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
        }
        else
        {
            // Reached for every tool class not listed above.
            throw new UnsupportedOperationException();
        }
    }
}
