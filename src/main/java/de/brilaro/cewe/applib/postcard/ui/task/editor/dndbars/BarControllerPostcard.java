/*
 * Configures the drag-and-drop tool bars of the postcard editor. For the tool type being dragged
 * it picks a selection filter that decides which areas or planes can take the drop, and on the
 * address side backgrounds target a different plane type. Drag start and drag end toggle the
 * project engine's keep-out zones: they are off only while a layout is dragged onto the address
 * side and are switched back on at every drag end. It also supplies the postcard text box adapter,
 * the layout filter data provider, a group's aspect ratio taken from its full bleed plane, and a
 * count of image areas in a group's user subgroup.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.dndbars;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterDataProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.postcard.ui.task.editor.adapter.AdapterPostcardTextboxes;
import de.brilaro.cewe.applib.postcard.ui.task.editor.dndbars.layouts.LayoutFilterLayoutFilterDataProviderPostcard;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.lang.Predicate;

import java.util.ArrayList;
import java.util.List;

public class BarControllerPostcard extends AbsBarController {

    public BarControllerPostcard(UIS_Editor editor, DnDViewLayer vps, ViewBarTools vt, DnDContext context, EditorSettings es2) {
        super(editor, vps, vt, context, es2);
    }

    @Override
    protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> tt, GroupId grp, Transferable transferable) {
        ISelectionFilter selectionFilter;
        // Tool classes are compared by identity. File picker drops may land on any image area.
        if (tt == TT_FilePicker.class) {
            selectionFilter = new SelectionFilterArea(AreaType.Image);
        } else {
            if (tt == TT_Layouts.class) {
                // Layouts are dropped onto single-page cut planes.
                selectionFilter = new SelectionFilterPlane(PlaneType.SinglePageCut);

            } else {
                if (tt == TT_Backgrounds.class) {

                    // On the address side a background goes onto the left-page cut plane, and in
                    // every other group it goes onto the single-page bleed plane.
                    selectionFilter = new SelectionFilterPlane(grp == GroupId.AddressSide ? PlaneType.LeftPageCut : PlaneType.SinglePageBleed);

                } else {
                    if (tt == TT_Texts.class) {

                        selectionFilter = new SelectionFilterArea(AreaType.Html);
                    } else {
                        if (tt == TT_Effects.class) {
                            // Effects need an image area that holds a picture, so empty
                            // placeholder image areas are excluded.
                            selectionFilter = new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
                        } else {
                            // Any other tool type throws, so a new tool type needs its own branch
                            // here.
                            throw new UnsupportedOperationException();
                        }
                    }
                }
            }

        }
        return selectionFilter;
    }


    @Override
    protected AdapterTextboxes createAdapterTextboxes() {
        // Text boxes use the postcard adapter, which fixes the font color.
        AdapterTextboxes adapterTextboxes = new AdapterPostcardTextboxes(mEditor);
        return adapterTextboxes;
    }

    @Override
    public LayoutFilterDataProvider createLayoutFilterDataProvider() {
        LayoutFilterDataProvider layoutFilterDataProvider = new LayoutFilterLayoutFilterDataProviderPostcard(this);
        return layoutFilterDataProvider;
    }

    @Override
    protected float getAspectRatio(GroupId grp) {
        // Keeps only planes whose type is both BLEED and FULL. The first match defines the ratio
        // and is read without a check, so the group must contain at least one such plane.
        List<Plane> planes = getData().getGroup(grp).filterPlanes(new Predicate<PlaneType>() {
            @Override
            public boolean apply(PlaneType plType) {
                return plType.is(PlaneCategory.BLEED) && plType.is(PlaneCategory.FULL);
            }
        });

        float aspect;
        // If the project orientation swaps width and height, height is divided by width, so the
        // ratio matches the rotated plane.
        if (UtilWDYPPM.Orientation.isWidthHeightSwapped(mEditor.getPrjEngineCtrl().getProjectOrientation())) {
            aspect = planes.get(0).getHeight() / planes.get(0).getWidth();
        } else {
            aspect = planes.get(0).getWidth() / planes.get(0).getHeight();
        }
        return aspect;
    }

    @Override
    protected void onDragStart(Class<? extends ViewBarTools.ToolType> tt, GroupId grp, boolean moveStoryBoard) {
        super.onDragStart(tt, grp, moveStoryBoard);
        // layouts dragged onto the address side ignore the keep-out zones
        if (tt == TT_Layouts.class && grp == GroupId.AddressSide) {
            mEditor.getPrjEngineCtrl().setKeepOutZonesEnabled(false);
        } else {
            // Every other drag switches the zones on explicitly, so the state from an earlier
            // layout drag is not carried over.
            mEditor.getPrjEngineCtrl().setKeepOutZonesEnabled(true);
        }
    }

    @Override
    protected void onDragEnd(Class<? extends ViewBarTools.ToolType> tt, GroupId grp, boolean moveStoryBoard) {
        super.onDragEnd(tt, grp, moveStoryBoard);
        // Re-enabled after the base handling at the end of every drag, whatever tool was dragged.
        mEditor.getPrjEngineCtrl().setKeepOutZonesEnabled(true);
    }

    @Override
    public List<Integer> getCountAreaImage(GroupId asideOthers) {
        List<Integer> count = new ArrayList<>();
        // Reads the sorted areas of the user subgroup from the current model; if that list is
        // null, the base count is used instead.
        List<Area> allareas = ((ProjectDocument) mEditor.getProject().getModel().get()).getGroup(asideOthers).getSubGroup(SubGroupId.USER()).getSortedAreas();
        if (allareas == null) {
            return super.getCountAreaImage(asideOthers);
        }
        int c = 0;
        // Counts only areas that have an image abstraction. For example, three areas of which two
        // hold images give c = 2 and the result [2].
        for (Area area : allareas) {
            if (!area.hasAbstraction(AreaImage.class))
                continue;
            c++;
        }
        // A count of zero also falls back to the base result, so a list built here holds exactly
        // one positive number.
        if (c > 0)
            count.add(c);
        else
            return super.getCountAreaImage(asideOthers);
        return count;
    }
}
