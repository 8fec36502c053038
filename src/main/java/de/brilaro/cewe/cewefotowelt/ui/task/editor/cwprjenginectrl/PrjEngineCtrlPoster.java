/*
 * Connects poster-specific edit, touch and preview engines to the shared project engine
 * controller, with one PosterEditor serving as the model editor throughout. The editor is stored
 * after the superclass constructor returns and before initEngines, so any engine built inside
 * initEngines receives a non-null editor. The edit engine is cached, so the public resize and
 * layout calls reach that same instance. Poster groups cannot be moved or removed, and after undo
 * or redo the editor is pointed back at the project's current model.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePoster;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.poster.ProjectDocumentPoster;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class PrjEngineCtrlPoster extends AbsPrjEngineCtrl<ProjectDocumentPoster> {

    /* ======================== */
    /*    members              */
    /* ======================== */

    private PEE_CewePoster projectEditEngine;
    /**
     * The editor given to the superclass, kept here to pass to the edit and preview engines and to
     * supply the group order.
     */
    private PosterEditor mModelEditor;

    /* ======================== */
    /*    constructor          */
    /* ======================== */

    public PrjEngineCtrlPoster(UIController uiController,
                               ImageController imageController,
                               CWProject<ProjectDocumentPoster> project,
                               PosterEditor editor) {
        super(uiController, uiController.getGraphicsForEngines(), project, imageController, editor);
        this.mModelEditor = editor;
        // Runs last, once mModelEditor is set; moving it above the assignment would give engines a
        // null editor.
        initEngines();
    }

    /* ======================== */
    /*    overrides            */
    /* ======================== */

    @Override
    protected PEE_Cewe createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiController, ImageController imageController, int areaIndex, float screenDensityFactor, SnapController snapController) {
        // Only the first call builds the engine. Every later call returns that same instance and
        // ignores its arguments, including a different areaIndex.
        if (projectEditEngine == null) {
            projectEditEngine = new PEE_CewePoster(uiController, imageController, areaIndex, screenDensityFactor, mAreaHelper, mModelEditor, snapController, mImagePreviewsCallbacks);
        }
        return projectEditEngine;
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float screenPPI) {
        // The drawer takes its resource factory from the CWMResources module of the controller's
        // CEWE object.
        return new ArtworkDrawer(mGraphics, mController.getCEWE().getModule(CWMResources.class).getFactory(), screenPPI);
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context context, ImageController imageController, int areaIndex, float screenDensityFactor, SnapController snapController) {
        // Unlike the edit engine, a new touch engine is built on each call.
        return new PTE_CewePoster(context, areaIndex, screenDensityFactor, mAreaHelper, snapController, mImagePreviewsCallbacks);
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController uiController, PRE_Cewe projectRenderEngine, CWProject<ProjectDocumentPoster> project) {
        return new PPE_CewePoster<ProjectDocumentPoster>(uiController, projectRenderEngine, project, mModelEditor);
    }

    @Override
    public void movePrjGrp(GroupId oldIndex, GroupId newIndex) {
        // Throws on every call, whatever the ids, so callers must not offer group reordering for
        // posters.
        throw new RuntimeException("PosterGroups can't be moved!");
    }

    @Override
    public void removePrjGrp(GroupId index) {
        throw new RuntimeException("PosterGroups can't be removed!");
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        // The group order is whatever list the poster editor returns.
        return mModelEditor.getGroups();
    }

    @Override
    public boolean shouldShowStoryboardHints() {
        return false;
    }

    /* ======================== */
    /*    public methods       */
    /* ======================== */

    public void resizeContentIfNeeded(float widthStep, float heightStep) {
        // Does nothing until createProjectEditEngine has built the edit engine.
        if (projectEditEngine != null) {
            projectEditEngine.resizeContentIfNeeded(widthStep, heightStep, true);
        }
    }

    public void computeAreaPositions(float widthStep, float heightStep) {
        if (projectEditEngine != null) {
            projectEditEngine.computeAreaPositions(widthStep, heightStep);
            // The matrices are saved only after the new area positions are computed, so the saved
            // state matches the new layout.
            projectEditEngine.saveMatrices();
        }
    }

    @Override
    protected void onRedone() {
        super.onRedone();
        // The base undo and redo handling runs first, then the editor is switched to the project's
        // current model so later edits do not act on the replaced one.
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    protected void onUndone() {
        super.onUndone();
        mModelEditor.setModel(getProject().getModel().get());
    }
}
