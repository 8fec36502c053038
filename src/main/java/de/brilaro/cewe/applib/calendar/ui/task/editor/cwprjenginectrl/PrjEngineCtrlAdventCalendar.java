/*
 * Controls the project engines for an advent calendar. It gives the base controller
 * advent-calendar versions of the edit, touch and preview engines and of the artwork drawer, and
 * the edit engine, artwork drawer and preview engine all receive the same `AdventCalendarEditor`.
 * Groups are listed in the model editor's order. Moving or removing a group is rejected. After an
 * undo or redo, the model editor is pointed at the project's current model so that later edits and
 * drawing use it. Resizing and area recomputation are forwarded only to the cached edit engine.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit.PEE_CeweAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.ArtworkDrawerAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_CeweAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.touch.PTE_CeweAdventCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class PrjEngineCtrlAdventCalendar extends AbsPrjEngineCtrl<ProjectDocumentAdventCalendar> {

    private PEE_CeweAdventCalendar projectEditEngine;
    private final AdventCalendarEditor mModelEditor;

    /**
     * mModelEditor is assigned before initEngines runs, because the engine factory methods below
     * read it.
     */
    public PrjEngineCtrlAdventCalendar(UIController uiController, ImageController tmpImageCtrl, CWProject<ProjectDocumentAdventCalendar> project, AdventCalendarEditor modelEditor) {
        super(uiController, uiController.getGraphicsForEngines(), project, tmpImageCtrl, modelEditor);
        mModelEditor = modelEditor;
        initEngines();
    }

    /**
     * The edit engine is created once and cached. Later calls return the same instance, which is
     * also the one that resizeContentIfNeeded and computeAreaPositions work on.
     */
    @Override
    protected PEE_Cewe createProjectEditEngine(UIController uiController, ImageController tmpImageCtrl, int layer, float scale, SnapController snapController) {
        if (projectEditEngine == null) {
            projectEditEngine = new PEE_CeweAdventCalendar(uiController, tmpImageCtrl, layer, scale, mAreaHelper, mModelEditor, snapController, mImagePreviewsCallbacks);
        }
        return projectEditEngine;
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float scale) {
        // The resources module is looked up again on every call, and its factory is handed to the
        // drawer.
        CWMResources cwmResources = mController.getCEWE().getModule(CWMResources.class);
        return new ArtworkDrawerAdventCalendar(mGraphics, cwmResources.getFactory(), scale, mModelEditor);
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context context, ImageController tmpImageCtrl, int layer, float scale, SnapController snapController) {
        return new PTE_CeweAdventCalendar(context, layer, scale, mAreaHelper, snapController, mImagePreviewsCallbacks);
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(UIController mController, PRE_Cewe tmpPreviewEngine, CWProject<ProjectDocumentAdventCalendar> project) {
        return new PPE_CeweAdventCalendar<>(mController, tmpPreviewEngine, project, mModelEditor);
    }

    /**
     * Always throws, so callers must not offer moving groups for this product.
     */
    @Override
    public void movePrjGrp(GroupId prjGrpId, GroupId newPrjGrpId) {
        throw new RuntimeException("PosterGroups can't be moved!");
    }

    /**
     * Always throws, so removing a group is never allowed here either.
     */
    @Override
    public void removePrjGrp(GroupId grpId) {
        throw new RuntimeException("PosterGroups can't be removed!");
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        // The group order is taken directly from the model editor.
        return mModelEditor.getGroups();
    }

    /**
     * Does nothing until the edit engine exists. The engine receives true along with the previous
     * size.
     */
    public void resizeContentIfNeeded(float prevWidth, float prevHeight) {
        if (projectEditEngine != null) {
            projectEditEngine.resizeContentIfNeeded(prevWidth, prevHeight, true);
        }
    }

    /**
     * Does nothing until the edit engine exists. The matrices are saved right after the positions
     * are computed, so the stored state reflects the new layout.
     */
    public void computeAreaPositions(float prevWidth, float prevHeight) {
        if (projectEditEngine != null) {
            projectEditEngine.computeAreaPositions(prevWidth, prevHeight);
            projectEditEngine.saveMatrices();
        }
    }

    @Override
    protected void onRedone() {
        // The base class handles the redo first. The editor is then pointed at the project's
        // current model so that it edits the restored state.
        super.onRedone();
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    protected void onUndone() {
        // Same as for redo: the editor is re-pointed only after the base class has handled the
        // undo.
        super.onUndone();
        mModelEditor.setModel(getProject().getModel().get());
    }

    /**
     * Storyboard hints are never shown for advent calendars.
     */
    @Override
    public boolean shouldShowStoryboardHints() {
        return false;
    }
}
